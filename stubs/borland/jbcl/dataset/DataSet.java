// Stand-in for the dataset framework: a cursor over the rows of a StorageDataSet.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

import java.util.ArrayList;

/**
 * Reads rows through a DirectIndex of the storage's MatrixData; keeps no rows itself. Writes
 * collect into one pending row that post() sends to the MatrixData.
 */
public abstract class DataSet extends ReadWriteRow {
  DirectIndex index;
  int currentRow = -1;
  private RowVariant[] pending;
  private boolean inserting;

  public abstract StorageDataSet getStorageDataSet();

  public abstract void open() throws DataSetException;

  public abstract void close() throws DataSetException;

  public Column[] getColumns() {
    return getStorageDataSet().getColumns();
  }

  public boolean isOpen() {
    return index != null;
  }

  private DirectIndex index() throws DataSetException {
    if (index == null)
      throw new DataSetException(5, "The data set is not open");
    return index;
  }

  private MatrixData matrixData() {
    return getStorageDataSet().matrixData;
  }

  public int getRowCount() throws DataSetException {
    return index().lastRow() + 1;
  }

  public int getRow() {
    return currentRow;
  }

  /** Posts any pending row, then moves to row; false when row is out of range. */
  public boolean goToRow(int row) throws DataSetException {
    post();
    if (row < 0 || row >= getRowCount())
      return false;
    currentRow = row;
    return true;
  }

  public boolean first() throws DataSetException {
    return goToRow(0);
  }

  public boolean next() throws DataSetException {
    return goToRow(currentRow + 1);
  }

  /**
   * Moves to a row whose columns hold the values of row: options 0x20 the first, 0x40 the last,
   * 2 the next after and 4 the prior before the current row; add 8 to ignore case and 0x10 to
   * match the last column as a prefix. False, staying put, when there is none.
   */
  public boolean locate(DataRow row, Column[] columns, int options) throws DataSetException {
    post();
    int start = (options & 0x40) != 0 ? getRowCount() - 1
        : (options & 2) != 0 ? currentRow + 1 : (options & 4) != 0 ? currentRow - 1 : 0;
    if (start < 0 || start >= getRowCount())
      return false;
    index().loadSearchValues(columns, row.getRowVariants());
    int found = index().locate(start, options);
    if (found < 0)
      return false;
    currentRow = found;
    return true;
  }

  public long getInternalRow() throws DataSetException {
    if (currentRow < 0 || currentRow >= getRowCount())
      throw new DataSetException(6, "No current row");
    return index().internalRow(currentRow);
  }

  public void getVariant(int ordinal, Variant value) throws DataSetException {
    if (pending != null)
      value.setVariant(pending[ordinal]);
    else
      matrixData().getVariant(getInternalRow(), ordinal, value);
  }

  private RowVariant[] newRow() {
    Column[] columns = getColumns();
    RowVariant[] row = new RowVariant[columns.length];
    for (int i = 0; i < row.length; i++)
      row[i] = new RowVariant(columns[i].getDataType());
    return row;
  }

  /** Starts editing the current row (its values are loaded) unless a row is pending. */
  public void setVariant(int ordinal, Variant value) throws DataSetException {
    if (pending == null) {
      long internalRow = getInternalRow();
      RowVariant[] row = newRow();
      for (int i = 0; i < row.length; i++) {
        matrixData().getVariant(internalRow, i, row[i]);
        row[i].changed = false;
      }
      pending = row;
    }
    pending[ordinal].setVariant(value);
    pending[ordinal].changed = true;
  }

  /** Posts any pending row and starts a new one with all values unassigned. */
  public void insertRow() throws DataSetException {
    post();
    index();
    pending = newRow();
    inserting = true;
  }

  /** Stores the pending row and makes it the current row. */
  public void post() throws DataSetException {
    if (pending == null)
      return;
    long internalRow;
    if (inserting) {
      // The data set itself is the row handed over, so filters see the pending values.
      internalRow = matrixData().insertRow(this, pending, 4);
    } else {
      internalRow = getInternalRow();
      ArrayList<Column> modified = new ArrayList<>();
      for (int i = 0; i < pending.length; i++) {
        if (pending[i].changed)
          modified.add(getColumns()[i]);
      }
      if (!modified.isEmpty())
        matrixData().updateStoreRow(internalRow, pending, modified.toArray(new Column[0]));
    }
    pending = null;
    inserting = false;
    currentRow = index().findClosest(internalRow);
    MatrixData.processDataChanged(getStorageDataSet());
  }

  /** Drops the pending row. */
  public void cancel() throws DataSetException {
    pending = null;
    inserting = false;
  }

  /** Deletes the current row; a pending insert is just dropped. */
  public void deleteRow() throws DataSetException {
    if (inserting) {
      cancel();
      return;
    }
    cancel();
    matrixData().emptyStoreRow(getInternalRow());
    if (currentRow >= getRowCount())
      currentRow = getRowCount() - 1;
    MatrixData.processDataChanged(getStorageDataSet());
  }

  /** Rows were changed by another data set; keeps the position in range. */
  void dataChanged() throws DataSetException {
    if (index != null && currentRow >= getRowCount())
      currentRow = getRowCount() - 1;
  }
}
