// Stand-in for the dataset framework: computes the calculated columns of a row.
package borland.jbcl.dataset;

public interface CalcFieldsListener extends java.util.EventListener {
  /** Sets the calculated (calc type 1) columns of calcRow from the values of changedRow. */
  void calcFields(ReadRow changedRow, DataRow calcRow, boolean isPosted) throws DataSetException;
}
