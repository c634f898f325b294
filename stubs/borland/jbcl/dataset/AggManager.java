// Stand-in for the dataset framework: passes added rows to the aggregate listener.
package borland.jbcl.dataset;

public class AggManager {
  private final CalcAggFieldsListener listener;
  private boolean loading;

  public AggManager(CalcAggFieldsListener listener) {
    this.listener = listener;
  }

  /** True while rows are bulk loaded (restructure copy). */
  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public void add(DataRow row, long internalRow) throws DataSetException {
    listener.calcAggAdd(row, internalRow);
  }
}
