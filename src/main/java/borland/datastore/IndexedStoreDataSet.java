package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataRow;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DirectIndex;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ReadRow;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.util.Variant;

/**
 * A stored index stream of a table, opened for the columns it orders by. It holds no rows of its
 * own, so row operations are refused.
 */
class IndexedStoreDataSet extends MatrixData {
  /** The columns of the data set the index was opened for; matched by TableDataStore. */
  Column[] columns;
  private StreamDataSet stream;

  IndexedStoreDataSet(DataStore store, Column[] columns, int rowSet, String tableName,
      StreamDataSet stream) {
    this.columns = columns;
    this.stream = stream;
  }

  /** May be called again; a closed stream ignores it. */
  void close() throws DataSetException {
    if (stream != null)
      stream.close();
  }

  public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor descriptor,
      RowFilterListener filterListener, DataRow filterRow, RowVariant[] filterValues, int mode,
      int loadColumns) throws DataSetException {
    DataStoreException.throwStoreOperationUnsupported();
    return null;
  }

  public long insertStoreRow(ReadRow row, RowVariant[] values, int mode) throws DataSetException {
    DataStoreException.throwStoreOperationUnsupported();
    return 0L;
  }

  public void updateStoreRow(long internalRow, RowVariant[] values, Column[] modifiedColumns)
      throws DataSetException {
    DataStoreException.throwStoreOperationUnsupported();
  }

  public void deleteStoreRow(long internalRow) throws DataSetException {
    DataStoreException.throwStoreOperationUnsupported();
  }

  public void getVariant(long internalRow, int ordinal, Variant value) throws DataSetException {
    DataStoreException.throwStoreOperationUnsupported();
  }
}
