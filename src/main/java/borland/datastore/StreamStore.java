/*
 * Presents the rows of a data store's btree as a read-only Store for a StorageDataSet. Reads go
 * through the btree: loadRow and ensureRowLoaded position it on a row and fill the inherited
 * rowVariants, and createIndex returns a StreamRowIndex over the same btree. Calls that would
 * change rows or columns do nothing, call checkSupported, or throw from prepareRestructure, and
 * isReadOnly reports true.
 */
package borland.datastore;

import borland.jbcl.dataset.AggManager;
import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataRow;
import borland.jbcl.dataset.DataSet;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DirectIndex;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ReadRow;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.Store;
import borland.jbcl.dataset.StoreInternals;
import borland.jbcl.util.Variant;

import java.util.Locale;

class StreamStore extends StoreMatrixData implements Store, StoreInternals {
  /**
   * Row last loaded into rowVariants.
   */
  private int lastRow;
  /**
   * Compared with btree.modCount in ensureRowLoaded; starts at -1.
   */
  private int lastVersion = -1;
  int currentRow;
  private StorageDataSet dataSet;
  PageHolder rowCursor;

  StreamStore(DataStore dataStore, StorageDataSet dataSet, Column[] columns)
      throws DataSetException {
    super(dataStore, dataSet.getStoreName());
    this.dataSet = dataSet;
    // No row is current yet.
    currentRow = -1;
    btree = dataStore.getBtree();
    initData(columns);
  }

  public void open() throws DataSetException {
    checkSupported();
  }

  public void openData(StorageDataSet dataSet, boolean create) throws DataSetException {
  }

  final void ensureRowLoaded(long row) throws DataSetException {
    // A different row or a changed modCount makes the btree seek again and recompute the column
    // offsets; otherwise findPosition is called for the same row.
    if (row != lastRow || lastVersion != btree.modCount) {
      btree.seekRow((int) row);
      key.computeVariantOffsets(super.rowVariants, super.rowVariants.length);
      lastRow = (int) row;
      return;
    }

    btree.findPosition((int) row);
  }

  public MatrixData open(StorageDataSet dataSet, MatrixData currentData, int mode, int policy,
      AggManager aggManager, boolean includeHidden) throws DataSetException {
    return this;
  }

  public void updateProperties(StorageDataSet dataSet) throws DataSetException {
    checkSupported();
  }

  public void rename(String storeName, String alias) throws DataSetException {
    checkSupported();
  }

  public void empty(StorageDataSet dataSet) throws DataSetException {
    checkSupported();
  }

  public void attach(StorageDataSet dataSet) throws DataSetException {
  }

  public MatrixData closeDataSet(StorageDataSet dataSet, int mode, AggManager aggManager,
      StorageDataSet dependentDataSet, int dependentCount) throws DataSetException {
    // Drops the btree reference, so any row read after this call throws a NullPointerException.
    btree = null;
    return null;
  }

  public void delete(StorageDataSet dataSet) throws DataSetException {
    checkSupported();
  }

  public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor descriptor,
      RowFilterListener filterListener, DataRow filterRow, RowVariant[] rowVariants, int mode,
      int direction) throws DataSetException {
    // The sort descriptor, filter and direction are ignored; every index is a StreamRowIndex over
    // this store's btree.
    return new StreamRowIndex(this);
  }

  public final void addColumn(Column column) throws DataSetException {
  }

  public final void dropColumn(int columnIndex) throws DataSetException {
  }

  public final void changeColumn(int columnIndex, Column oldColumn, Column newColumn)
      throws DataSetException {
  }

  public final void moveColumn(int fromIndex, int toIndex) throws DataSetException {
  }

  public void prepareRestructure(StorageDataSet dataSet) throws DataSetException {
    DataStoreException.throwCannotRestructure();
  }

  public long insertStoreRow(ReadRow row, RowVariant[] rowVariants, int timeout)
      throws DataSetException {
    // Inserts are ignored and report row 0.
    return 0L;
  }

  public void deleteStoreRow(long rowIndex) throws DataSetException {
  }

  public void emptyStoreRow(long rowIndex) throws DataSetException {
  }

  final void setVariant(long rowIndex, int columnIndex, Variant value) {
  }

  public void updateStoreRow(long rowIndex, RowVariant[] oldRow, Column[] columns)
      throws DataSetException {
  }

  public void restoreStoreRow(long rowIndex) {
  }

  final void loadRow(long rowIndex) throws DataSetException {
    // Reads every column of the row into rowVariants and records the row as lastRow for
    // ensureRowLoaded.
    btree.findPosition((int) rowIndex);
    key.readVariants(super.rowVariants);
    lastRow = (int) rowIndex;
  }

  final void getVariant(DataSet dataSet, long rowIndex, int columnIndex, Variant value)
      throws DataSetException {
    // The DataSet argument is not used.
    getVariant(rowIndex, columnIndex, value);
  }

  public boolean isReadOnly() {
    return true;
  }

  public boolean isDataStore() {
    return false;
  }

  public Locale getLocale() {
    return super.store.getLocale();
  }

  public Store opening(StorageDataSet dataSet) {
    return this;
  }

  public final boolean exists(StorageDataSet dataSet) {
    return false;
  }

  public StoreInternals getStoreInternals() {
    return this;
  }
}
