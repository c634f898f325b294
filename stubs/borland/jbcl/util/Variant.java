// Stand-in for the dataset framework: a typed value holder.
package borland.jbcl.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * One value of one of the type codes below. Typed getters convert where a conversion makes
 * sense and throw IllegalArgumentException otherwise.
 */
public class Variant implements Cloneable {
  public static final int UNASSIGNED_NULL = 0;
  public static final int ASSIGNED_NULL = 1;
  public static final int SHORT = 3;
  public static final int INT = 4;
  public static final int LONG = 5;
  public static final int FLOAT = 6;
  public static final int DOUBLE = 7;
  public static final int BIGDECIMAL = 10;
  public static final int BOOLEAN = 11;
  public static final int INPUTSTREAM = 12;
  public static final int DATE = 13;
  public static final int TIME = 14;
  public static final int TIMESTAMP = 15;
  public static final int STRING = 16;
  public static final int OBJECT = 17;

  private static final String[] TYPE_NAMES = {"UNASSIGNED_NULL", "ASSIGNED_NULL", "BYTE", "SHORT",
      "INT", "LONG", "FLOAT", "DOUBLE", "BYTE_ARRAY", "UNKNOWN", "BIGDECIMAL", "BOOLEAN",
      "INPUTSTREAM", "DATE", "TIME", "TIMESTAMP", "STRING", "OBJECT"};

  private int type;
  private Object value;

  public Variant() {
  }

  public static String typeName(int type) {
    return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "UNKNOWN(" + type + ")";
  }

  /**
   * Standard (non-daylight) offset of the default time zone from UTC in milliseconds; constant,
   * so subtracting it on write and adding it on read gives the value back.
   */
  public static long getTimeZoneOffset() {
    return TimeZone.getDefault().getRawOffset();
  }

  public int getType() { return type; }
  public boolean isNull() { return type == UNASSIGNED_NULL || type == ASSIGNED_NULL; }
  public boolean isUnassignedNull() { return type == UNASSIGNED_NULL; }
  public boolean isAssignedNull() { return type == ASSIGNED_NULL; }

  private void set(int type, Object value) {
    this.type = value == null ? ASSIGNED_NULL : type;
    this.value = value;
  }

  public void setUnassignedNull() { type = UNASSIGNED_NULL; value = null; }
  public void setAssignedNull() { type = ASSIGNED_NULL; value = null; }

  public void setVariant(Variant source) {
    type = source.type;
    value = source.value;
  }

  public void setShort(short v) { set(SHORT, v); }
  public void setInt(int v) { set(INT, v); }
  public void setLong(long v) { set(LONG, v); }
  public void setFloat(float v) { set(FLOAT, v); }
  public void setDouble(double v) { set(DOUBLE, v); }
  public void setBigDecimal(BigDecimal v) { set(BIGDECIMAL, v); }
  public void setBoolean(boolean v) { set(BOOLEAN, v); }
  public void setInputStream(InputStream v) { set(INPUTSTREAM, v); }
  public void setDate(Date v) { set(DATE, v); }
  public void setDate(long millis) { set(DATE, new Date(millis)); }
  public void setTime(Time v) { set(TIME, v); }
  public void setTime(long millis) { set(TIME, new Time(millis)); }
  public void setTimestamp(Timestamp v) { set(TIMESTAMP, v); }
  public void setTimestamp(long millis) { set(TIMESTAMP, new Timestamp(millis)); }

  /** millis may carry a fraction of a second; nanos replaces it. */
  public void setTimestamp(long millis, int nanos) {
    Timestamp t = new Timestamp(millis);
    t.setNanos(nanos);
    set(TIMESTAMP, t);
  }

  public void setString(String v) { set(STRING, v); }
  public void setObject(Object v) { set(OBJECT, v); }

  /**
   * The plain getters here convert from any type, exactly as the getAs methods below do. In the
   * framework's Variant, a plain getter such as getInt expects a value already of its own type and
   * throws otherwise; only the getAs methods convert.
   */
  public short getShort() { return getAsShort(); }
  public int getInt() { return getAsInt(); }
  public long getLong() { return getAsLong(); }
  public float getFloat() { return getAsFloat(); }
  public double getDouble() { return getAsDouble(); }
  public BigDecimal getBigDecimal() { return getAsBigDecimal(); }
  public boolean getBoolean() { return getAsBoolean(); }

  public InputStream getInputStream() {
    return type == INPUTSTREAM ? (InputStream) value : (InputStream) expect(INPUTSTREAM);
  }

  public Date getDate() {
    if (type == DATE) return (Date) value;
    return isNull() ? null : new Date(getAsLong());
  }

  public Time getTime() {
    if (type == TIME) return (Time) value;
    return isNull() ? null : new Time(getAsLong());
  }

  public Timestamp getTimestamp() {
    if (type == TIMESTAMP) return (Timestamp) value;
    return isNull() ? null : new Timestamp(getAsLong());
  }

  public String getString() {
    if (type == STRING) return (String) value;
    if (type == BIGDECIMAL) return ((BigDecimal) value).toPlainString();
    return isNull() ? null : value.toString();
  }

  public Object getObject() {
    return value;
  }

  private Object expect(int wanted) {
    if (isNull()) return null;
    throw new IllegalArgumentException("Cannot read " + typeName(type) + " as " + typeName(wanted));
  }

  /** The value as a number, or null for a null value. */
  private Number number() {
    switch (type) {
      case UNASSIGNED_NULL:
      case ASSIGNED_NULL:
        return null;
      case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: case BIGDECIMAL:
        return (Number) value;
      case BOOLEAN:
        return ((Boolean) value) ? 1 : 0;
      case DATE: case TIME: case TIMESTAMP:
        return ((java.util.Date) value).getTime();
      case STRING:
        return new BigDecimal(((String) value).trim());
      default:
        expect(DOUBLE);
        return null;
    }
  }

  public short getAsShort() { Number n = number(); return n == null ? 0 : n.shortValue(); }
  public int getAsInt() { Number n = number(); return n == null ? 0 : n.intValue(); }
  public long getAsLong() { Number n = number(); return n == null ? 0 : n.longValue(); }
  public float getAsFloat() { Number n = number(); return n == null ? 0 : n.floatValue(); }
  public double getAsDouble() { Number n = number(); return n == null ? 0 : n.doubleValue(); }

  public BigDecimal getAsBigDecimal() {
    Number n = number();
    if (n == null || n instanceof BigDecimal) return (BigDecimal) n;
    if (type == FLOAT || type == DOUBLE) return BigDecimal.valueOf(n.doubleValue());
    return BigDecimal.valueOf(n.longValue());
  }

  public boolean getAsBoolean() {
    if (type == BOOLEAN) return (Boolean) value;
    if (type == STRING) return Boolean.parseBoolean(((String) value).trim());
    Number n = number();
    return n != null && n.doubleValue() != 0;
  }

  /** Millisecond value of a date, time, timestamp, number or JDBC-escape string. */
  private static long millisOf(Variant v, int target) {
    if (v.type == STRING) {
      String s = ((String) v.value).trim();
      switch (target) {
        case DATE: return Date.valueOf(s).getTime();
        case TIME: return Time.valueOf(s).getTime();
        default: return Timestamp.valueOf(s).getTime();
      }
    }
    return v.getAsLong();
  }

  public void setAsDate(Variant v) {
    if (v.isNull()) setVariant(v); else setDate(millisOf(v, DATE));
  }

  public void setAsTime(Variant v) {
    if (v.isNull()) setVariant(v); else setTime(millisOf(v, TIME));
  }

  public void setAsTimestamp(Variant v) {
    if (v.isNull()) { setVariant(v); return; }
    int nanos = v.type == TIMESTAMP ? ((Timestamp) v.value).getNanos() : -1;
    long millis = millisOf(v, TIMESTAMP);
    if (nanos < 0) setTimestamp(millis); else setTimestamp(millis, nanos);
  }

  public boolean equals(Object other) {
    if (!(other instanceof Variant)) return false;
    Variant v = (Variant) other;
    return type == v.type && java.util.Objects.equals(value, v.value);
  }

  public int hashCode() {
    return type * 31 + java.util.Objects.hashCode(value);
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String toString() {
    return isNull() ? "" : String.valueOf(value);
  }
}
