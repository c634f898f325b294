/*
 * Serves as the row index over a StreamStore's btree, where row numbers are btree positions, and
 * locate searches the btree by key, using a prefix lookup when the leading search columns are in
 * ordinal order.
 */
package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;

class StreamRowIndex extends DirectRowIndex {
  StreamRowIndex(StreamStore streamStore) {
    super(streamStore, 0, 0);
    // Keeps the btree's key object so that locate can encode search values into it.
    super.key = super.btree.getKey();
  }

  public final int lastRow() {
    return super.btree.getRowCount() - 1;
  }

  public final long internalRow(int row) {
    return row;
  }

  public final int findClosest(long rowIndex, int options) {
    return findClosest(rowIndex);
  }

  /**
   * Only records the requested position; no search is done.
   */
  public final int findClosest(long closestIndex) {
    super.internalRow = closestIndex;
    return (int) super.internalRow;
  }

  public final void loadSearchValues(Column[] columns, RowVariant[] rowVariants) {
    bindColumns(columns, rowVariants);
    sortColumns();
  }

  public int locate(int startRow, int searchOptions) throws DataSetException {
    boolean caseInsensitive = (searchOptions & 8) != 0;
    int lastColumnOrdinal = -1;

    // last position of the leading run where ordinals match their index
    for (int i = 0; i < super.ordinals.length; i++) {
      // With ordinals {0,1,3} the result is 1; with {0,1,2} the loop ends without a break and it
      // stays -1, as it also does when ordinal 0 is not first.
      if (i != super.ordinals[i]) {
        lastColumnOrdinal = i - 1;
        break;
      }
    }

    int partialOrdinal = super.ordinals[super.ordinals.length - 1];
    int locateIndex = -1;

    if (super.locatePartialIndex > -1) {
      locateIndex = super.locateColumns[super.locatePartialIndex].getOrdinal();
    }

    // A partial-value locate uses the prefix only when exactly that many leading columns are being
    // located.
    if (super.locatePartialIndex != -1
        && super.locateColumnCount != lastColumnOrdinal + 1) {
      lastColumnOrdinal = -1;
    }

    super.key.setSortOrder(searchOptions, locateIndex);
    int rowIndex = -1;

    // Flags 2 and 4 always take the full-key path.
    if ((searchOptions & 2) != 0) {
      rowIndex = locateWithKey(startRow, searchOptions, lastColumnOrdinal);
    } else if ((searchOptions & 4) != 0) {
      rowIndex = locateWithKey(startRow, searchOptions, lastColumnOrdinal);
    } else {
      // Flag 64 turns keepInRange off unless flag 32 is also set; when it is off, the key is
      // marked modified during the lookup, and the finally block resets that mark even if the
      // lookup throws.
      boolean keepInRange = (searchOptions & 64) == 0;

      if ((searchOptions & 32) != 0) {
        keepInRange = true;
      }

      if (lastColumnOrdinal == -1) {
        rowIndex = locateWithKey(startRow, searchOptions, lastColumnOrdinal);
      } else {
        super.key.encodeColumns(super.ordinals, super.variants, lastColumnOrdinal + 1, false);
        int status;

        if (keepInRange) {
          status = super.btree.findKeyPosition(false);
        } else {
          try {
            super.key.modified = true;
            status = super.btree.findKeyPosition(false);
          } finally {
            super.key.modified = false;
          }
        }

        // When the located columns are exactly the prefix, the btree's cursor row is the answer;
        // otherwise the full-key search continues from that row. A result of -1 means no row
        // matched.
        if (super.locateColumnCount == lastColumnOrdinal + 1) {
          if (status == 513 || (status & 768) == 768) {
            rowIndex = super.btree.cursorRow;
          }
        } else if (status == 513 || (status & 768) == 768) {
          rowIndex = locateWithKey(super.btree.cursorRow, searchOptions, lastColumnOrdinal);
        }
      }
    }

    return rowIndex;
  }

  private final int locateWithKey(int startRow, int searchOptions, int partialOrdinal)
      throws DataSetException {
    super.key.resetCompare();
    super.key.encodeColumns(super.ordinals, super.variants, super.ordinals.length, false);
    return super.btree.locate(super.key, startRow, searchOptions, this);
  }

  int locateRow(KeyPageCursor keyCursor) throws DataSetException {
    // Compares the index's key with the expanded bytes of the cursor's key page, from 0 up to
    // readPos.
    return super.key.validateKey(keyCursor.expandBytes(), 0, keyCursor.readPos);
  }
}
