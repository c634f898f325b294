// Stand-in for the dataset framework: converts a value of one data type to and from text.
package borland.jbcl.model;

import borland.jbcl.util.Variant;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Text form of one data type. With no pattern, numbers use their plain form and dates use the
 * JDBC escape forms (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss.f).
 */
public class VariantFormatter {
  private final int dataType;
  private final String pattern;

  public VariantFormatter(int dataType, String pattern) {
    this.dataType = dataType;
    this.pattern = pattern;
  }

  public int getDataType() {
    return dataType;
  }

  public String getPattern() {
    return pattern;
  }

  public String format(Variant value) {
    if (value == null || value.isNull())
      return "";
    if (pattern != null) {
      switch (dataType) {
        case Variant.SHORT: case Variant.INT: case Variant.LONG:
        case Variant.FLOAT: case Variant.DOUBLE: case Variant.BIGDECIMAL:
          return new DecimalFormat(pattern).format(value.getAsBigDecimal());
        case Variant.DATE: case Variant.TIME: case Variant.TIMESTAMP:
          return new SimpleDateFormat(pattern).format(new java.util.Date(value.getAsLong()));
      }
    }
    return value.toString();
  }

  /** Sets value to the text read as this formatter's data type; empty text gives a null. */
  public void parse(String text, Variant value) throws ParseException {
    if (text == null || text.trim().length() == 0) {
      value.setAssignedNull();
      return;
    }
    text = text.trim();
    if (pattern != null) {
      switch (dataType) {
        case Variant.SHORT: case Variant.INT: case Variant.LONG:
        case Variant.FLOAT: case Variant.DOUBLE: case Variant.BIGDECIMAL:
          DecimalFormat numberFormat = new DecimalFormat(pattern);
          numberFormat.setParseBigDecimal(true);
          text = numberFormat.parse(text).toString();
          break;
        case Variant.DATE: case Variant.TIME: case Variant.TIMESTAMP:
          value.setTimestamp(new SimpleDateFormat(pattern).parse(text).getTime());
          store(value, value);
          return;
      }
    }
    Variant parsed = new Variant();
    parsed.setString(text);
    store(parsed, value);
  }

  private void store(Variant source, Variant value) {
    try {
      switch (dataType) {
        case Variant.SHORT: value.setShort(source.getAsShort()); break;
        case Variant.INT: value.setInt(source.getAsInt()); break;
        case Variant.LONG: value.setLong(source.getAsLong()); break;
        case Variant.FLOAT: value.setFloat(source.getAsFloat()); break;
        case Variant.DOUBLE: value.setDouble(source.getAsDouble()); break;
        case Variant.BIGDECIMAL: value.setBigDecimal(source.getAsBigDecimal()); break;
        case Variant.BOOLEAN: value.setBoolean(source.getAsBoolean()); break;
        case Variant.DATE: value.setAsDate(source); break;
        case Variant.TIME: value.setAsTime(source); break;
        case Variant.TIMESTAMP: value.setAsTimestamp(source); break;
        case Variant.STRING: value.setString(source.getString()); break;
        default: value.setObject(source.getString()); break;
      }
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Cannot parse \"" + source + "\" as "
          + Variant.typeName(dataType), e);
    }
  }
}
