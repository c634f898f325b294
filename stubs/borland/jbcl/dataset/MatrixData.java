// Stand-in for the dataset framework: the row storage behind an open StorageDataSet.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

import java.util.Locale;

/**
 * Holds the rows of a data set, addressed by internal row id. A StorageDataSet gets one from its
 * Store when it opens and reads it through a DirectIndex from createIndex().
 */
public abstract class MatrixData {

  public abstract DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor descriptor,
      RowFilterListener filterListener, DataRow filterRow, RowVariant[] filterValues,
      int mode, int loadColumns) throws DataSetException;

  /** Stores a new row; returns its internal row id. */
  public abstract long insertStoreRow(ReadRow row, RowVariant[] values, int mode)
      throws DataSetException;

  /** Stores a new row and keeps the indexes over the rows; returns its internal row id. */
  public long insertRow(ReadRow row, RowVariant[] values, int mode) throws DataSetException {
    return insertStoreRow(row, values, mode);
  }

  /** Rewrites the row; with modifiedColumns given, only those columns of values are taken. */
  public abstract void updateStoreRow(long internalRow, RowVariant[] values,
      Column[] modifiedColumns) throws DataSetException;

  public abstract void deleteStoreRow(long internalRow) throws DataSetException;

  public abstract void getVariant(long internalRow, int ordinal, Variant value)
      throws DataSetException;

  public void openData(StorageDataSet dataSet, boolean create) throws DataSetException { }

  public boolean openPersistentIndexes() throws DataSetException { return false; }

  public void openPersistentIndex(int role) throws DataSetException { }

  /** Deletes the row and its index entries. */
  public void emptyStoreRow(long internalRow) throws DataSetException {
    deleteStoreRow(internalRow);
  }

  public void restoreStoreRow(long internalRow) throws DataSetException { }

  /** Overwrites a row previously loaded at bookmark, or inserts when there is none. */
  public long replaceLoadedRow(long bookmark, ReadWriteRow row, RowVariant[] values, int mode)
      throws DataSetException {
    return insertStoreRow(row, values, mode);
  }

  public int getStatus(long internalRow) throws DataSetException { return 0; }

  public void setStatus(long internalRow, int status) throws DataSetException { }

  public int getInsertedRowCount() throws DataSetException { return 0; }

  public void getModifiedRows(DataSet dataSet, DataSet metaData, DataSet journal)
      throws DataSetException { }

  public void getDeletedRows(StorageDataSet dataSet, DataSetView view) throws DataSetException { }

  public void getUpdatedRows(StorageDataSet dataSet, DataSetView view) throws DataSetException { }

  public void getOriginalRow(long internalRow, Variant[] row) throws DataSetException { }

  public void addColumn(Column column) throws DataSetException { }

  public void dropColumn(int ordinal) throws DataSetException { }

  public void changeColumn(int ordinal, Column oldColumn, Column newColumn)
      throws DataSetException { }

  public void moveColumn(int from, int to) throws DataSetException { }

  public void prepareRestructure(StorageDataSet dataSet) throws DataSetException { }

  public MatrixData restructure(StorageDataSet target, CalcFieldsListener listener,
      CalcAggFieldsListener aggListener) throws DataSetException {
    return null;
  }

  public void cancelOperation() { }

  public void freeFetchIndex() throws DataSetException { }

  public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter,
      int loadColumns, int options) throws DataSetException {
    return false;
  }

  public boolean canCalc() { return true; }

  public Object getDataMonitor() { return this; }

  /** Registers who stops a long load of dataSet (sorting, restructuring). */
  public void setLoadCancel(StorageDataSet dataSet, LoadCancel loadCancel) {
    dataSet.loadCancel = loadCancel;
  }

  /** A reader of single stored rows of dataSet, positioned with setInternalRow(). */
  public InternalRow getInternalReadRow(StorageDataSet dataSet) {
    return new InternalRow(dataSet, this);
  }

  /** Store names compare without regard to case; two nulls are equal. */
  public static boolean storeNameEquals(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static MatrixData getMatrixData(StorageDataSet dataSet) {
    return dataSet.matrixData;
  }

  public static void setTableName(StorageDataSet dataSet, String tableName) {
    dataSet.setTableName(tableName);
  }

  /** listener is told by processDataChanged(source) that rows of source changed. */
  public static void addChangeListener(StorageDataSet source, StorageDataSet listener) {
    if (!source.changeListeners.contains(listener))
      source.changeListeners.add(listener);
  }

  public static void removeChangeListener(StorageDataSet source, StorageDataSet listener) {
    source.changeListeners.remove(listener);
  }

  /** Marks every data set listening to source as changed (their cached rows are stale). */
  public static void processDataChanged(StorageDataSet source) throws DataSetException {
    for (StorageDataSet listener : source.changeListeners)
      listener.dataChanged();
  }

  public static AggManager getAggManager(StorageDataSet dataSet) {
    return dataSet.aggManager;
  }

  /**
   * One value per column, filled by calcFields() for the calculated columns; null when the data
   * set has no calc fields listener.
   */
  public static Variant[] getCalcFieldsValues(StorageDataSet dataSet) {
    if (dataSet.calcFieldsListener == null)
      return null;
    if (dataSet.calcValues == null || dataSet.calcValues.length != dataSet.getColumnCount()) {
      dataSet.calcValues = new Variant[dataSet.getColumnCount()];
      for (int i = 0; i < dataSet.calcValues.length; i++)
        dataSet.calcValues[i] = new Variant();
    }
    return dataSet.calcValues;
  }

  /** Runs the calc fields listener on row and copies its calculated columns to the calc values. */
  public static void calcFields(StorageDataSet dataSet, DataRow row) throws DataSetException {
    Variant[] values = getCalcFieldsValues(dataSet);
    if (values == null)
      return;
    dataSet.calcFieldsListener.calcFields(row, row, true);
    Column[] columns = dataSet.getColumns();
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getCalcType() == 1)
        row.getVariant(i, values[i]);
    }
  }
}
