/*
 * A row index over a TableDataStore btree that positions its cursor by position or bookmark, reads
 * and writes each row's status short, and locates rows by key. Every cursor-moving method except
 * locate synchronizes on the owning store. A search is two steps: loadSearchValues encodes the
 * search values into rowKey, then locate hands rowKey to the btree together with this view.
 */
package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;

class IndexView extends DirectRowIndex {
    TableDataStore owner;
    Object lock;
    private int cachedPosition;
    private int cachedOffset;
    private long cachedInternalRow;
    private int lastFound;

    IndexView(TableDataStore owner, int role, int loadColumns) throws DataSetException {
        super(owner, role, loadColumns);
        // Each view locks on its owner rather than on itself, so all views of one store share one
        // monitor.
        this.lock = owner;
        this.owner = owner;
        this.cachedPosition = -1;
        this.lastFound = -1;
    }

    public final long internalRow(int position) throws DataSetException {
                synchronized (lock) {
            btree.findPosition(position);
                    internalRow = btree.cursorRowId;
            return internalRow;
				}
    }

    /**
     * An empty btree reports status 0 without moving the cursor. Otherwise the short at the row's
     * key position is returned.
     */
    public int getStatus(long row) throws DataSetException {
        synchronized (lock) {
            if (btree.getRowCount() >= 1) {
                btree.goToInternalRow(row);
                return key.readPageShort();
            }
            return 0;
	}
    }

    /**
     * Does nothing on an empty btree.
     */
    public final void setStatus(long row, int status) throws DataSetException {
        synchronized (lock) {
            if (btree.getRowCount() > 0) {
                btree.goToInternalRow(row);
                key.writePageShort((short)status);
            }
        }
    }

    public final int findClosest(long bookmark, int startSearch) throws DataSetException {
        synchronized (lock) {
            btree.findClosest(bookmark, startSearch);
            internalRow = btree.cursorRowId;
            return btree.cursorRow;
        }
    }

    /**
     * The search starts from the cursor's current row, so the result can depend on where earlier
     * calls left the cursor.
     */
    public final int findClosest(long bookmark) throws DataSetException {
        synchronized (lock) {
            findClosest(bookmark, btree.cursorRow);
            return btree.cursorRow;
        }
    }

    /**
     * Returns -1 when the btree is empty.
     */
    public final int lastRow() {
        return btree.getRowCount() - 1;
    }

    public final void loadSearchValues(Column[] columns, RowVariant[] variants) throws DataSetException {

        // Values arrive in the caller's column layout. While a restructure is pending they are
        // mapped to the stored layout first, so the encoded key matches stored rows.
        if (owner.pendingRestructure != null) {
            variants = owner.applyRestructure(variants);
        }
        bindColumns(columns, variants);
        sortColumns();
        rowKey.encodeColumns(ordinals, this.variants, ordinals.length, false);
    }

    public final int locate(int start, int options) throws DataSetException {
        int ordinal = -1;
        // Option 0x10 matches the last locate column as a prefix.
        locatePartialIndex = (options & 0x10) != 0 ? locateColumnCount - 1 : -1;
        if (locatePartialIndex > -1) {
            // The ordinal is mapped the same way before setSortOrder uses it.
            ordinal = owner.mapOrdinal(locateColumns[locatePartialIndex].getOrdinal());
        }
        rowKey.setSortOrder(options, ordinal);
        return btree.locate(rowKey, start, options, this);
    }

    int locateRow(KeyPageCursor leaf) throws DataSetException {
        return rowKey.validateKey(leaf.pageData, leaf.dataStart, leaf.readPos);
    }

    public boolean isMaintained() {
        return false;
    }

    public void close() throws DataSetException {
        if (btree != null)
            btree.close();
    }

}
