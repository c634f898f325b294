package borland.datastore;

import borland.jbcl.dataset.AggManager;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.Store;
import borland.jbcl.dataset.StoreInternals;

import java.util.Locale;

//
// This encapsulates the persistent index views of a base Data Store
//
class DataStoreView extends TableDataStore implements Store, StoreInternals {
  /**
   * parentData is the driver handed in first. It is returned by getDataMonitor and supplies
   * the parent storage link when the view opens.
   */
  private TableDataStore parentData;      //Data Store Driver for parent
  private TableDataStore storeData;       //Store Driver that View is physically attached to

  private int indexFlags;
  private int indexOrder;
  private int indexType;                  //index code for current index

  StorageDataSet dataSet;                 //DataSet containing this index

  DataStoreView(DataStore store, TableDataStore parentData,
                TableDataStore storeData, StorageDataSet dataSet, int indexType, int flags, int indexOrder)
      throws DataSetException {
    super(store, dataSet.getStoreName(), false);
    this.parentData = parentData;             //Data Store Driver for parent
    // With no storeData the view is linked to itself, so getStatus and setStatus then use this
    // view's own primary index.
    this.storeData = (storeData != null) ? storeData : this; //Data Store that this View is linked to
    this.indexFlags = flags;
    this.indexOrder = indexOrder;
    this.indexType = indexType;               //index code for opened index
    this.dataSet = dataSet;
  }

  //
  // open the persistent indexes once
  //
  public boolean openPersistentIndexes()
      throws DataSetException {
    // The flag is set before createRowState, so a repeated call does nothing. The result is false
    // whether or not this call opened anything.
    if (!persistentIndexesOpen) {
      persistentIndexesOpen = true;
      createRowState();
    }
    return false;
  }

  public boolean canCalc() {
    return false;
  }

  public MatrixData open(StorageDataSet dataSet, MatrixData dataStore,
                         int indexType, int mode, AggManager aggManager, boolean immediate)
      throws DataSetException {

    // Any mode of zero or more is handed to the store unchanged and its result is returned. Only a
    // negative mode opens the btree for this view's own index.
    if (mode > -1) {    //Delegate to storage Data Store
      return store.open(dataSet, dataStore, indexType, mode, aggManager, immediate);

    } else {

      //open the persistent index attached to this View in the storage Data Store
      btree = store.openBtree(dataSet, this, this.indexType,
                              indexFlags, indexOrder, immediate);
      // The columns come from the data set passed to this call, not from the one given to the
      // constructor.
      initData(dataSet.getColumns());

      // The parent link is set only when the key has storage.
      if (key.storage != null) {
        key.storage.next = parentData.key.storage; //set parent storage
      }
    }
    return this;
  }

  //
  // Not valid for this type of Data Store
  //
  public void open()
      throws DataSetException {
    checkSupported();
  }

  //
  // Not valid for this type of Data Store
  //
  public void updateProperties(StorageDataSet dataSet)
      throws DataSetException {
    checkSupported();
  }

  //
  // Not valid for this type of Data Store
  //
  public void rename(String oldName, String newName)
      throws DataSetException {
    checkSupported();
  }

  //
  // Not valid for this type of Data Store
  //
  public void empty(StorageDataSet dataSet)
      throws DataSetException {
    checkSupported();
  }

  /**
   * Attaching does no work for a view.
   */
  public void attach(StorageDataSet dataSet) throws DataSetException {
  }

  //
  // Delegate to the Data Store that holds the persistent indexes
  //
  public final int getStatus(long row) throws DataSetException {
    // Status lives in the linked store's primary index, so every view over the same store shares
    // it.
    return storeData.primaryIndex.getStatus(row);
  }

  public final void setStatus(long row, int status) throws DataSetException {
    storeData.primaryIndex.setStatus(row, status);
  }

  //
  // retrieve the MatrixData that owns this Store.
  //
  public Object getDataMonitor() {
    return parentData;
  }

  //
  // is the Store read-only?
  //
  public boolean isReadOnly() {
    return false;
  }

  //
  // is the Store MatrixData a data Store?
  //
  public boolean isDataStore() {
    return false;
  }

  public StoreInternals getStoreInternals() {
    return this;
  }

  public Locale getLocale() {
    return store.getLocale();
  }

  public Store opening(StorageDataSet dataSet) {
    return this;
  }

  //
  // returns true if this Store, index, or lookup (DataSetView) already exists
  //
  public boolean exists(StorageDataSet dataSet) throws DataSetException {
    // A view never reports an existing Store.
    return false;
  }
}
