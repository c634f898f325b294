// Stand-in for the dataset framework: a data set whose rows live in a Store.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TooManyListenersException;

/**
 * Holds the column list and store properties. open() asks the Store for the MatrixData and
 * that for a DirectIndex in the requested sort and filter; close() hands both back.
 */
public class StorageDataSet extends DataSet {
  private Column[] columns = new Column[0];
  private String storeName;
  private String tableName;
  private String schemaName;
  private Store store;
  private SortDescriptor sort;
  private RowFilterListener rowFilterListener;
  private Locale locale;
  private boolean resolvable = true;
  private CalcAggFieldsListener calcAggFieldsListener;
  MatrixData matrixData;
  AggManager aggManager;
  CalcFieldsListener calcFieldsListener;
  Variant[] calcValues;
  LoadCancel loadCancel;
  final List<StorageDataSet> changeListeners = new ArrayList<>();

  public StorageDataSet getStorageDataSet() {
    return this;
  }

  private void checkClosed() throws DataSetException {
    if (isOpen())
      throw new DataSetException(7, "The data set is open");
  }

  public Column[] getColumns() {
    return columns;
  }

  /** Takes the columns in order; each gets its position as ordinal. */
  public void setColumns(Column[] columns) throws DataSetException {
    checkClosed();
    useColumns(columns);
  }

  private void useColumns(Column[] columns) {
    for (int i = 0; i < columns.length; i++)
      columns[i].setOrdinal(i);
    this.columns = columns;
  }

  /**
   * The MatrixData of an open data set, told that its columns change; rows keep their stored
   * layout until restructure(). Null when the data set is closed.
   */
  private MatrixData restructuring() throws DataSetException {
    if (!isOpen())
      return null;
    post();
    matrixData.prepareRestructure(this);
    return matrixData;
  }

  public void addColumn(Column column) throws DataSetException {
    Column[] grown = new Column[columns.length + 1];
    System.arraycopy(columns, 0, grown, 0, columns.length);
    grown[columns.length] = column;
    if (restructuring() != null)
      matrixData.addColumn(column);
    useColumns(grown);
  }

  public void dropColumn(String name) throws DataSetException {
    int ordinal = getColumn(name).getOrdinal();
    Column[] kept = new Column[columns.length - 1];
    System.arraycopy(columns, 0, kept, 0, ordinal);
    System.arraycopy(columns, ordinal + 1, kept, ordinal, kept.length - ordinal);
    if (restructuring() != null)
      matrixData.dropColumn(ordinal);
    useColumns(kept);
  }

  /** Puts column in place of the named one: another name renames it, another type converts it. */
  public void changeColumn(String name, Column column) throws DataSetException {
    Column old = getColumn(name);
    if (restructuring() != null)
      matrixData.changeColumn(old.getOrdinal(), old, column);
    Column[] changed = columns.clone();
    changed[old.getOrdinal()] = column;
    useColumns(changed);
  }

  public void moveColumn(int from, int to) throws DataSetException {
    List<Column> moved = new ArrayList<>(java.util.Arrays.asList(columns));
    moved.add(to, moved.remove(from));
    if (restructuring() != null)
      matrixData.moveColumn(from, to);
    useColumns(moved.toArray(new Column[0]));
  }

  /** Stores the rows of the open data set in its current columns, then opens it on them. */
  public void restructure() throws DataSetException {
    post();
    matrixData.restructure(this, calcFieldsListener, calcAggFieldsListener);
    close();
    open();
  }

  public Column[] cloneColumns() {
    Column[] copy = new Column[columns.length];
    for (int i = 0; i < copy.length; i++)
      copy[i] = (Column) columns[i].clone();
    return copy;
  }

  public String getStoreName() { return storeName; }
  public void setStoreName(String storeName) { this.storeName = storeName; }
  public String getTableName() { return tableName; }
  public void setTableName(String tableName) { this.tableName = tableName; }
  public String getSchemaName() { return schemaName; }
  public void setSchemaName(String schemaName) { this.schemaName = schemaName; }
  public Store getStore() { return store; }
  public void setStore(Store store) { this.store = store; }
  public void setSort(SortDescriptor sort) { this.sort = sort; }
  public void setRowFilterListener(RowFilterListener listener) { this.rowFilterListener = listener; }
  public Locale getLocale() { return locale; }
  public void setLocale(Locale locale) { this.locale = locale; }
  public boolean isResolvable() { return resolvable; }
  public void setResolvable(boolean resolvable) { this.resolvable = resolvable; }

  public void addCalcFieldsListener(CalcFieldsListener listener) throws TooManyListenersException {
    if (calcFieldsListener != null)
      throw new TooManyListenersException();
    calcFieldsListener = listener;
  }

  public void addCalcAggFieldsListener(CalcAggFieldsListener listener)
      throws TooManyListenersException {
    if (calcAggFieldsListener != null)
      throw new TooManyListenersException();
    calcAggFieldsListener = listener;
    aggManager = new AggManager(listener);
  }


  public CalcAggFieldsListener getCalcAggFieldsListener() {
    return calcAggFieldsListener;
  }

  /** Progress of long operations (a sort's runs and merges); a subclass may show it. */
  public void statusMessage(int code, String message) {
  }


  /**
   * Asks the Store that opening(this) names for this data set's MatrixData (mode -1: the store's
   * own data for it) and that MatrixData for an index in the sort order and filter set here.
   */
  public void open() throws DataSetException {
    if (isOpen())
      return;
    if (store == null)
      throw new DataSetException(8, "No store is set for " + storeName);
    MatrixData data = store.opening(this).open(this, null, 0, -1, aggManager, false);
    data.openData(this, false);
    data.openPersistentIndexes();
    matrixData = data;
    try {
      DataRow filterRow = rowFilterListener == null ? null : new DataRow(this);
      index = data.createIndex(this, sort, rowFilterListener, filterRow,
          filterRow == null ? null : filterRow.getRowVariants(), 0, 0);
    } finally {
      if (index == null)
        matrixData = null;
    }
    currentRow = index.lastRow() >= 0 ? 0 : -1;
  }

  /** Opens view on the rows updated since they were loaded (status 2, not inserted). */
  public void getUpdatedRows(DataSetView view) throws DataSetException {
    post();
    matrixData.getUpdatedRows(this, view);
    view.visibleStatus = 2;
    view.hiddenStatus = 5;
    view.open();
  }

  /** Opens view on the rows deleted since they were loaded. */
  public void getDeletedRows(DataSetView view) throws DataSetException {
    post();
    matrixData.getDeletedRows(this, view);
    view.open();
  }

  /** Posts a pending row, then gives the data back to the Store. */
  public void close() throws DataSetException {
    if (!isOpen())
      return;
    try {
      post();
    } finally {
      index = null;
      matrixData = null;
      currentRow = -1;
      store.opening(this).closeDataSet(this, 7, aggManager, null, 0);
    }
  }
}
