// Stand-in for the dataset framework: where a StorageDataSet keeps its rows.
package borland.jbcl.dataset;

import java.util.Locale;

/**
 * A StorageDataSet opens through its Store: open(...) returns the MatrixData holding the rows,
 * and closeDataSet(...) gives them back.
 */
public interface Store {
  void open() throws DataSetException;

  /** Returns the row data for dataSet; a negative mode asks for the store's own default data. */
  MatrixData open(StorageDataSet dataSet, MatrixData currentData, int indexType, int mode,
      AggManager aggManager, boolean immediate) throws DataSetException;

  /** Gives back the data of a closing data set; a store with nothing to release keeps this. */
  default MatrixData closeDataSet(StorageDataSet dataSet, int mode, AggManager aggManager,
      StorageDataSet dependentDataSet, int dependentCount) throws DataSetException {
    return null;
  }

  void updateProperties(StorageDataSet dataSet) throws DataSetException;

  void empty(StorageDataSet dataSet) throws DataSetException;

  void attach(StorageDataSet dataSet) throws DataSetException;

  /** Removes the stored rows of dataSet; a store without own rows keeps this. */
  default void delete(StorageDataSet dataSet) throws DataSetException {
  }

  boolean exists(StorageDataSet dataSet) throws DataSetException;

  /** The Store that will actually serve dataSet when it opens. */
  Store opening(StorageDataSet dataSet);

  boolean isReadOnly();

  Locale getLocale();

  StoreInternals getStoreInternals();
}
