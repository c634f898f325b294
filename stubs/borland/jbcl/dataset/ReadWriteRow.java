// Stand-in for the dataset framework: read and write access to the values of one row.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public abstract class ReadWriteRow extends ReadRow {
  public abstract void setVariant(int ordinal, Variant value) throws DataSetException;

  public void setVariant(String name, Variant value) throws DataSetException {
    setVariant(getColumn(name).getOrdinal(), value);
  }

  /** Sets every value to unassigned null. */
  public void clearValues() throws DataSetException {
    Variant empty = new Variant();
    for (int i = 0; i < columnCount(); i++)
      setVariant(i, empty);
  }

  private Variant value() {
    return new Variant();
  }

  public void setAssignedNull(String name) throws DataSetException {
    Variant v = value(); v.setAssignedNull(); setVariant(name, v);
  }
  public void setShort(String name, short x) throws DataSetException {
    Variant v = value(); v.setShort(x); setVariant(name, v);
  }
  public void setInt(String name, int x) throws DataSetException {
    Variant v = value(); v.setInt(x); setVariant(name, v);
  }
  public void setLong(String name, long x) throws DataSetException {
    Variant v = value(); v.setLong(x); setVariant(name, v);
  }
  public void setFloat(String name, float x) throws DataSetException {
    Variant v = value(); v.setFloat(x); setVariant(name, v);
  }
  public void setDouble(String name, double x) throws DataSetException {
    Variant v = value(); v.setDouble(x); setVariant(name, v);
  }
  public void setBigDecimal(String name, BigDecimal x) throws DataSetException {
    Variant v = value(); v.setBigDecimal(x); setVariant(name, v);
  }
  public void setBoolean(String name, boolean x) throws DataSetException {
    Variant v = value(); v.setBoolean(x); setVariant(name, v);
  }
  public void setString(String name, String x) throws DataSetException {
    Variant v = value(); v.setString(x); setVariant(name, v);
  }
  public void setDate(String name, Date x) throws DataSetException {
    Variant v = value(); v.setDate(x); setVariant(name, v);
  }
  public void setTime(String name, Time x) throws DataSetException {
    Variant v = value(); v.setTime(x); setVariant(name, v);
  }
  public void setTimestamp(String name, Timestamp x) throws DataSetException {
    Variant v = value(); v.setTimestamp(x); setVariant(name, v);
  }
  public void setObject(String name, Object x) throws DataSetException {
    Variant v = value(); v.setObject(x); setVariant(name, v);
  }
}
