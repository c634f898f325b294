// Stand-in for the dataset framework: converts a value of one data type to and from text.
package borland.jbcl.model;

import borland.jbcl.util.Variant;

import java.text.ParseException;

/**
 * Text form of one data type: numbers in their plain form, dates in the JDBC escape forms
 * (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss.f).
 */
public class VariantFormatter {
  private final int dataType;

  public VariantFormatter(int dataType) {
    this.dataType = dataType;
  }

  public int getDataType() {
    return dataType;
  }

  public String format(Variant value) {
    if (value == null || value.isNull())
      return "";
    return value.toString();
  }

  /** Sets value to the text read as this formatter's data type; empty text gives a null. */
  public void parse(String text, Variant value) throws ParseException {
    if (text == null || text.trim().length() == 0) {
      value.setAssignedNull();
      return;
    }
    text = text.trim();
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
