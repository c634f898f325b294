// Stand-in for the dataset framework: an ordered view of the rows of a MatrixData.
package borland.jbcl.dataset;

/**
 * Maps view positions (0..lastRow()) to internal row ids of its MatrixData. Maintained indexes
 * are also told about every row insert, update and delete through the prepare/store calls.
 */
public abstract class DirectIndex {
  /** Internal row id at view position. */
  public abstract long internalRow(int position) throws DataSetException;

  /** View position of internalRow, or of the row nearest to it, searching from start. */
  public abstract int findClosest(long internalRow, int start) throws DataSetException;

  public abstract int findClosest(long internalRow) throws DataSetException;

  /** Remembers the values a following locate() searches for. */
  public abstract void loadSearchValues(Column[] columns, RowVariant[] values)
      throws DataSetException;

  /** View position of the next row matching the search values, or -1. */
  public abstract int locate(int start, int options) throws DataSetException;

  /** Last view position; -1 when empty. */
  public int lastRow() throws DataSetException { return -1; }

  public int getStatus(long internalRow) throws DataSetException { return 0; }

  public void setStatus(long internalRow, int status) throws DataSetException { }

  public boolean isMaintained() { return false; }

  public void close() throws DataSetException { }

  public void prepareInsert() throws DataSetException { }

  public void prepareUpdate() throws DataSetException { }

  public void prepareDelete() throws DataSetException { }

  public boolean addStore(long internalRow) throws DataSetException { return false; }

  public void loadStore(long internalRow) throws DataSetException { }

  public void updateStore(long internalRow) throws DataSetException { }

  public void deleteStore(long internalRow) throws DataSetException { }

  public void delete(long internalRow) throws DataSetException { }

  /** True when the changed values of rowData may move the row in this index. */
  public boolean markForUpdate(RowVariant[] rowData) throws DataSetException { return false; }

  public void dropIndex() throws DataSetException { }

  public boolean hasRowFilterListener(RowFilterListener listener) { return false; }
}
