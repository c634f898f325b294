package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DirectIndex;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.SortDescriptor;

/**
 * Base of the indexes over a store btree. Keeps the btree and its key, a search key sharing the
 * btree's page, and the locate values bound by loadSearchValues.
 */
abstract class DirectRowIndex extends DirectIndex {
  StreamDataSet btree;
  KeyRow key;
  /** The btree's current key: locate values are encoded here, where findRowByInternal checks. */
  KeyRow rowKey;
  long internalRow;
  /** Stored ordinals of the locate columns and their values, sorted by ordinal. */
  int[] ordinals;
  RowVariant[] variants;
  Column[] locateColumns;
  /** Position in locateColumns of the column matched as a prefix; -1 for none. */
  int locatePartialIndex = -1;
  int locateColumnCount;
  RowFilterListener rowFilterListener;
  SortDescriptor descriptor;
  private final StoreMatrixData data;

  /**
   * role and loadColumns identify the index to its owner (see StoreMatrixData.addIndex); the base
   * keeps neither. Subclasses over another btree replace btree and key afterwards.
   */
  DirectRowIndex(StoreMatrixData data, int role, int loadColumns) {
    this.data = data;
    btree = data.btree;
    if (btree != null) {
      key = btree.getKey();
      rowKey = btree.getCurrentKeyRow();
    }
  }

  /**
   * values is a whole row indexed by column ordinal. Ordinals are mapped through a pending
   * restructure of the owner, as the values have been.
   */
  void bindColumns(Column[] columns, RowVariant[] values) {
    locateColumns = columns;
    locateColumnCount = columns.length;
    locatePartialIndex = -1;
    ordinals = new int[columns.length];
    variants = new RowVariant[columns.length];
    for (int i = 0; i < columns.length; i++) {
      int ordinal = columns[i].getOrdinal();
      if (data.pendingRestructure != null)
        ordinal = data.pendingRestructure.getMapping(ordinal);
      ordinals[i] = ordinal;
      variants[i] = values[ordinal];
    }
  }

  /**
   * Orders ordinals ascending, moving each value with its ordinal; key encoding and validateKey
   * walk the columns in that order.
   */
  void sortColumns() {
    for (int i = 1; i < ordinals.length; i++) {
      int ordinal = ordinals[i];
      RowVariant value = variants[i];
      int j = i;
      for (; j > 0 && ordinals[j - 1] > ordinal; j--) {
        ordinals[j] = ordinals[j - 1];
        variants[j] = variants[j - 1];
      }
      ordinals[j] = ordinal;
      variants[j] = value;
    }
  }

  /**
   * Checks the key at the cursor during StreamDataSet.locate: 0 for a match, -2 to stop the
   * search, anything else to go on.
   */
  abstract int locateRow(KeyPageCursor cursor) throws DataSetException;
}
