// Stand-in for the dataset framework: reads one stored row by internal row id.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

public class InternalRow extends ReadRow {
  private final StorageDataSet dataSet;
  private final MatrixData matrixData;
  private long internalRow;

  public InternalRow(StorageDataSet dataSet, MatrixData matrixData) {
    this.dataSet = dataSet;
    this.matrixData = matrixData;
  }

  public void setInternalRow(long internalRow) {
    this.internalRow = internalRow;
  }

  public long getInternalRow() {
    return internalRow;
  }

  public Column[] getColumns() {
    return dataSet.getColumns();
  }

  public void getVariant(int ordinal, Variant value) throws DataSetException {
    matrixData.getVariant(internalRow, ordinal, value);
  }
}
