// Stand-in for the dataset framework: a second cursor over another data set's rows.
package borland.jbcl.dataset;

/** Reads and writes the rows of its StorageDataSet through an index of its own. */
public class DataSetView extends DataSet {
  private StorageDataSet storageDataSet;
  /** A row shows only when its status has a visible bit and no hidden bit; 0 shows every row. */
  int visibleStatus, hiddenStatus;

  public StorageDataSet getStorageDataSet() {
    return storageDataSet;
  }

  public void setStorageDataSet(StorageDataSet storageDataSet) throws DataSetException {
    close();
    this.storageDataSet = storageDataSet;
  }

  /** Opens the storage if needed, then takes a fresh index over its data. */
  public void open() throws DataSetException {
    if (isOpen())
      return;
    if (storageDataSet == null)
      throw new DataSetException(9, "No storage data set is set for the view");
    storageDataSet.open();
    index = storageDataSet.matrixData.createIndex(storageDataSet, null, null, null, null,
        visibleStatus, hiddenStatus);
    if (visibleStatus != 0)
      index = new StatusIndex(index, storageDataSet.matrixData, visibleStatus, hiddenStatus);
    currentRow = index.lastRow() >= 0 ? 0 : -1;
  }

  public void close() throws DataSetException {
    if (!isOpen())
      return;
    post();
    index = null;
    currentRow = -1;
  }

  /** The rows of another index whose status shows, taken when the view opens. */
  private static class StatusIndex extends DirectIndex {
    private final DirectIndex all;
    private long[] rows = new long[16];
    private int count;

    StatusIndex(DirectIndex all, MatrixData data, int visible, int hidden) throws DataSetException {
      this.all = all;
      for (int i = 0; i <= all.lastRow(); i++) {
        long row = all.internalRow(i);
        int status = data.getStatus(row);
        if ((status & visible) != 0 && (status & hidden) == 0) {
          if (count == rows.length)
            rows = java.util.Arrays.copyOf(rows, count * 2);
          rows[count++] = row;
        }
      }
    }

    public long internalRow(int position) { return rows[position]; }

    public int findClosest(long internalRow, int start) { return findClosest(internalRow); }

    public int findClosest(long internalRow) {
      int i = 0;
      while (i < count - 1 && rows[i] != internalRow)
        i++;
      return i;
    }

    public void loadSearchValues(Column[] columns, RowVariant[] values) throws DataSetException {
      throw new DataSetException(10, "A status view cannot locate");
    }

    public int locate(int start, int options) throws DataSetException {
      throw new DataSetException(10, "A status view cannot locate");
    }

    public int lastRow() { return count - 1; }

    public int getStatus(long internalRow) throws DataSetException { return all.getStatus(internalRow); }
  }
}
