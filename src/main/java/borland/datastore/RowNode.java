package borland.datastore;

import borland.jbcl.dataset.DataSetException;

class RowNode extends BlobInputStream {
    private BlobColumn column;
    long address;
    int slot;

    final void init(BlobColumn col, long address, int slot, int recordSize) throws DataSetException {
        super.init(col, recordSize);
        this.address = address;
        this.slot = slot;
        column = col;
    }

    /**
     * Tries the current column first, then moves once to the next column of the chain and retries
     * there; false when neither column accepts the entry.
     */
    final boolean loadChunk(int chunk) throws DataSetException {
        if (column.attachEntry(this, chunk)) {
            return true;
        }
        // Continue with the next column of the chain
        if (column.next != null) {
            table = column = column.next;
            return column.attachEntry(this, chunk);
        }
        return false;
    }
}
