// Stand-in for the dataset framework: a free-standing row with the columns of a data set.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

/** Keeps its own values, one RowVariant per column of the data set it was made from. */
public class DataRow extends ReadWriteRow {
  private final Column[] columns;
  private final RowVariant[] values;

  public DataRow(ReadRow dataSet) {
    this.columns = dataSet.getColumns();
    this.values = new RowVariant[columns.length];
    for (int i = 0; i < values.length; i++)
      values[i] = new RowVariant(columns[i].getDataType());
  }

  public Column[] getColumns() {
    return columns;
  }

  /** The live value holders of this row; writing them changes the row. */
  public RowVariant[] getRowVariants() {
    return values;
  }

  public void getVariant(int ordinal, Variant value) {
    value.setVariant(values[ordinal]);
  }

  public void setVariant(int ordinal, Variant value) {
    values[ordinal].setVariant(value);
  }
}
