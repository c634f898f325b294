package borland.datastore;

import borland.jbcl.dataset.DataSetException;

class RowNode extends BlobInputStream {
    private BlobColumn block;
    long address;
    int slot;

    final void init(BlobColumn col, long address, int slot, int recordSize) throws DataSetException {
        super.init(col, recordSize);
        this.address = address;
        this.slot = slot;
        block = col;
    }

    /**
     * Tries the current block first, then moves once to the next block of the chain and retries
     * there; false when neither block accepts the entry.
     */
    final boolean loadChunk(int newRecordSize) throws DataSetException {
        if (block.attachEntry(this, newRecordSize)) {
            return true;
        }
        // Continue with the next block of the chain
        if (block.next != null) {
            table = block = block.next;
            return block.attachEntry(this, newRecordSize);
        }
        return false;
    }
}
