// Stand-in for the dataset framework: the description of one column of a data set.
package borland.jbcl.dataset;

import borland.jbcl.model.VariantFormatter;
import borland.jbcl.util.Variant;

/**
 * Name, data type, precision, scale, calc type (0 none, 1 calculated, 2 and 3 aggregated) and
 * display format of one column. The ordinal is set by the data set the column is given to.
 */
public class Column implements Cloneable {
  private String columnName;
  private int dataType;
  private int precision = -1;
  private int scale = -1;
  private int calcType;
  private int ordinal = -1;

  public Column() {
  }

  public Column(String columnName, int dataType) {
    this.columnName = columnName;
    this.dataType = dataType;
  }

  public String getColumnName() { return columnName; }
  public void setColumnName(String columnName) { this.columnName = columnName; }
  public int getDataType() { return dataType; }
  public int getPrecision() { return precision; }
  public void setPrecision(int precision) { this.precision = precision; }
  public int getScale() { return scale; }
  public void setScale(int scale) { this.scale = scale; }
  public int getCalcType() { return calcType; }
  public void setCalcType(int calcType) { this.calcType = calcType; }
  public int getOrdinal() { return ordinal; }
  void setOrdinal(int ordinal) { this.ordinal = ordinal; }

  /** Formatter for this column's type, used for text import and export. */
  public VariantFormatter getExportFormatter() {
    return new VariantFormatter(dataType);
  }

  public String format(Variant value) {
    return getExportFormatter().format(value);
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String toString() {
    return columnName;
  }
}
