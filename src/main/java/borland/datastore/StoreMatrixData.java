package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ReadRow;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.util.Variant;

import java.util.Arrays;
import java.util.Locale;

/**
 * Rows of one store stream, read through its btree. Keeps the indexes maintained on every row
 * change: the sorted ones in indexes, and the insert, update and delete indexes by role.
 * <p> While pendingRestructure is set, rows are stored in its target layout and callers' values
 * and ordinals (its source layout) are mapped on the way in and out.
 */
abstract class StoreMatrixData extends MatrixData {
  DataStore store;
  StreamDataSet btree;
  KeyRow key;
  /** One per stored column; holds the offsets (or values) of the loaded row. */
  RowVariant[] rowVariants;
  boolean resolvable;
  String tableName;
  ColumnMap pendingRestructure;
  DirectRowIndex[] indexes;
  int indexesLength;
  DirectRowIndex insertIndex;
  DirectRowIndex updateIndex;
  DirectRowIndex deleteIndex;
  /** Number of indexes the current update moves; set by saveRow, cleared by indexUpdate. */
  int indexUpdateCount;
  /** Whether the current update records a before image in the update index. */
  boolean saveOriginal;
  private RowVariant[] restructureVariants;

  StoreMatrixData(DataStore store, String storeName) {
    this.store = store;
    this.tableName = storeName;
  }

  /** Positions the btree on the row and binds rowVariants to it. */
  abstract void ensureRowLoaded(long internalRow) throws DataSetException;

  /** Positions the btree on the row and decodes its values into rowVariants. */
  abstract void loadRow(long internalRow) throws DataSetException;

  /** Needs btree open. During a pending restructure the rows keep the stored columns. */
  final void initData(Column[] columns) {
    key = btree.getKey();
    rowVariants = createVariants(pendingRestructure == null ? columns
        : pendingRestructure.target.getColumns());
  }

  final RowVariant[] createVariants(Column[] columns) {
    RowVariant[] variants = new RowVariant[columns.length];
    for (int i = 0; i < variants.length; i++)
      variants[i] = new RowVariant(columns[i].getDataType());
    return variants;
  }

  /** Always throws: the operation is not supported by this store. */
  final void checkSupported() throws DataSetException {
    DataStoreException.throwStoreOperationUnsupported();
  }

  /**
   * Returns values in the stored layout. The result is shared and reused by the next call; a
   * value in a column that has no stored place throws.
   */
  final RowVariant[] applyRestructure(RowVariant[] values) throws DataSetException {
    if (pendingRestructure == null)
      return values;
    if (restructureVariants == null
        || restructureVariants.length != pendingRestructure.mappedRows.length)
      restructureVariants = createVariants(pendingRestructure.target.getColumns());
    return pendingRestructure.mapRowVariants(values, restructureVariants);
  }

  /** Stored ordinal of a caller's column, or -1 when it has no stored place. */
  private int storedOrdinal(int ordinal) {
    if (pendingRestructure != null)
      ordinal = pendingRestructure.getMapping(ordinal);
    return ordinal < 0 ? -1 : ordinal;
  }

  /**
   * role uses the status bits: 1 deleted, 2 updated and 4 inserted rows replace that index. Any
   * other role adds a sorted index to indexes.
   */
  final void addIndex(DirectRowIndex index, int role) {
    switch (role) {
    case 1:
      deleteIndex = index;
      return;
    case 2:
      updateIndex = index;
      return;
    case 4:
      insertIndex = index;
      return;
    default:
      if (indexes == null || indexesLength == indexes.length) {
        DirectRowIndex[] grown = new DirectRowIndex[indexesLength + 4];
        if (indexes != null)
          System.arraycopy(indexes, 0, grown, 0, indexesLength);
        indexes = grown;
      }
      indexes[indexesLength++] = index;
    }
  }

  /**
   * The sorted index with the same keys, case and direction as sort (or both without one) and the
   * same filter. Indexes are built in the table's own locale, so locale is not compared.
   */
  final DirectRowIndex findIndex(SortDescriptor sort, Locale locale, RowFilterListener filter,
      int role, int loadColumns) {
    int i = indexOf(sort, filter);
    return i < 0 ? null : indexes[i];
  }

  private int indexOf(SortDescriptor sort, RowFilterListener filter) {
    for (int i = 0; i < indexesLength; i++) {
      SortDescriptor d = indexes[i].descriptor;
      boolean sameSort = d == null ? sort == null
          : sort != null && d.isDescending() == sort.isDescending()
            && d.isCaseInsensitive() == sort.isCaseInsensitive()
            && Arrays.equals(d.getKeys(), sort.getKeys());
      if (sameSort && indexes[i].hasRowFilterListener(filter))
        return i;
    }
    return -1;
  }

  /** Closes and forgets the sorted and the role indexes. */
  final void closeIndexes() throws DataSetException {
    for (int i = 0; i < indexesLength; i++)
      indexes[i].close();
    if (insertIndex != null)
      insertIndex.close();
    if (updateIndex != null)
      updateIndex.close();
    if (deleteIndex != null)
      deleteIndex.close();
    indexes = null;
    indexesLength = 0;
    insertIndex = updateIndex = deleteIndex = null;
  }

  /**
   * Closes the matching sorted index and removes it from indexes; its stream stays stored.
   * Returns false when none matched.
   */
  public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter,
      int loadColumns, int options) throws DataSetException {
    int i = indexOf(sort, filter);
    if (i < 0)
      return false;
    DirectRowIndex index = indexes[i];
    System.arraycopy(indexes, i + 1, indexes, i, --indexesLength - i);
    indexes[indexesLength] = null;
    index.close();
    return true;
  }

  /**
   * Called while the old row is being replaced (TableDataStore.prepareUpdate, with status the
   * row's status). Marks the indexes the new values in key.updateState move, and decides whether
   * a before image is kept: only for resolvable rows neither inserted nor already updated, so
   * the first original stays. Returns the status to build the new one on.
   */
  final int saveRow(int status) throws DataSetException {
    indexUpdateCount = 0;
    for (int i = 0; i < indexesLength; i++) {
      if (indexes[i].markForUpdate(key.updateState.rowVariants))
        indexUpdateCount++;
    }
    saveOriginal = resolvable && updateIndex != null && (status & 6) == 0;
    return status;
  }

  /** Adds the updated row back to the indexes that prepareUpdate took it out of. */
  final void indexUpdate(long internalRow) throws DataSetException {
    for (int i = 0; i < indexesLength; i++)
      indexes[i].updateStore(internalRow);
    indexUpdateCount = 0;
  }

  /** Removes the keys that prepareDelete loaded from the sorted indexes. */
  final void indexDelete(long internalRow) throws DataSetException {
    for (int i = 0; i < indexesLength; i++)
      indexes[i].deleteStore(internalRow);
  }

  /**
   * Stores the row, then adds it to the sorted indexes and, with status bit 4, the insert index.
   * Returns its internal row.
   */
  public long insertRow(ReadRow row, RowVariant[] values, int status) throws DataSetException {
    long internalRow = insertStoreRow(row, values, status);
    for (int i = 0; i < indexesLength; i++)
      indexes[i].addStore(internalRow);
    if (insertIndex != null && (status & 4) != 0)
      insertIndex.addStore(internalRow);
    return internalRow;
  }

  /** Rows added with status bit 4 and not deleted since. */
  public int getInsertedRowCount() throws DataSetException {
    return insertIndex == null ? 0 : insertIndex.lastRow() + 1;
  }

  /** Copies the whole stored row into row, in the caller's column order. */
  final void getRowData(long internalRow, Variant[] row) throws DataSetException {
    loadRow(internalRow);
    for (int i = 0; i < row.length; i++) {
      int ordinal = storedOrdinal(i);
      if (ordinal < 0)
        row[i].setUnassignedNull();
      else
        row[i].setVariant(rowVariants[ordinal]);
    }
  }

  public void getVariant(long internalRow, int ordinal, Variant value) throws DataSetException {
    ensureRowLoaded(internalRow);
    ordinal = storedOrdinal(ordinal);
    if (ordinal < 0)
      value.setUnassignedNull();
    else if (rowVariants[ordinal].offset < 0)
      value.setVariant(rowVariants[ordinal]);
    else
      key.getValue(ordinal, rowVariants[ordinal].offset, value);
  }

  /** Closes the btree; a later open starts a new one. */
  void close() throws DataSetException {
    if (btree != null) {
      btree.close();
      btree = null;
    }
  }
}
