// Stand-in for the dataset framework: a second cursor over another data set's rows.
package borland.jbcl.dataset;

/** Reads and writes the rows of its StorageDataSet through an index of its own. */
public class DataSetView extends DataSet {
  private StorageDataSet storageDataSet;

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
    index = storageDataSet.matrixData.createIndex(storageDataSet, null, null, null, null, 0, 0);
    currentRow = index.lastRow() >= 0 ? 0 : -1;
  }

  public void close() throws DataSetException {
    if (!isOpen())
      return;
    post();
    index = null;
    currentRow = -1;
  }
}
