// Stand-in for the dataset framework: keeps aggregate columns up to date.
package borland.jbcl.dataset;

public interface CalcAggFieldsListener extends java.util.EventListener {
  /** row, stored under internalRow, was added to the data set. */
  void calcAggAdd(ReadRow row, long internalRow) throws DataSetException;
}
