// Stand-in for the dataset framework: read access to the values of one row.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/** Columns plus values read by ordinal; the named getters look the column up first. */
public abstract class ReadRow {
  public abstract Column[] getColumns();

  public abstract void getVariant(int ordinal, Variant value) throws DataSetException;

  public int columnCount() {
    return getColumns().length;
  }

  public int getColumnCount() {
    return columnCount();
  }

  public Column getColumn(int ordinal) {
    return getColumns()[ordinal];
  }

  /** The column named name (case ignored), or null. */
  public Column hasColumn(String name) {
    for (Column column : getColumns()) {
      if (column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(name))
        return column;
    }
    return null;
  }

  public Column getColumn(String name) throws DataSetException {
    Column column = hasColumn(name);
    if (column == null)
      throw new DataSetException(4, "Column not found: " + name);
    return column;
  }

  public void getVariant(String name, Variant value) throws DataSetException {
    getVariant(getColumn(name).getOrdinal(), value);
  }

  /**
   * Each named getter reads through this stub's Variant, whose plain getters convert, so a column
   * of another type is converted here; the framework's typed row getters refuse a column whose
   * type differs from the getter's.
   */
  private Variant value(String name) throws DataSetException {
    Variant value = new Variant();
    getVariant(name, value);
    return value;
  }

  public boolean isNull(String name) throws DataSetException { return value(name).isNull(); }
  public short getShort(String name) throws DataSetException { return value(name).getShort(); }
  public int getInt(String name) throws DataSetException { return value(name).getInt(); }
  public long getLong(String name) throws DataSetException { return value(name).getLong(); }
  public float getFloat(String name) throws DataSetException { return value(name).getFloat(); }
  public double getDouble(String name) throws DataSetException { return value(name).getDouble(); }
  public boolean getBoolean(String name) throws DataSetException { return value(name).getBoolean(); }
  public String getString(String name) throws DataSetException { return value(name).getString(); }
  public Date getDate(String name) throws DataSetException { return value(name).getDate(); }
  public Time getTime(String name) throws DataSetException { return value(name).getTime(); }
  public Object getObject(String name) throws DataSetException { return value(name).getObject(); }

  public BigDecimal getBigDecimal(String name) throws DataSetException {
    return value(name).getBigDecimal();
  }

  public Timestamp getTimestamp(String name) throws DataSetException {
    return value(name).getTimestamp();
  }
}
