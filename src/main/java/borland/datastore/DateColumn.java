/*
 * Encodes dates as compact longs, subtracting Variant's time zone offset on write and adding it
 * back on read. The key direction picks the order form passed to writeCompactLong.
 */
package borland.datastore;

import borland.jbcl.util.Variant;

class DateColumn extends LongColumnCodec {
  int set(byte[] buffer, int offset, Variant vValue) {
    if (vValue.isNull())
      return setNullValue(buffer, offset, vValue);

    long lDate = vValue.getAsLong() - Variant.getTimeZoneOffset();

    return NumberCodec.writeCompactLong(buffer, offset, lDate,
                                        keyRow.direction >= 0);
  }

  int get(int offset, Variant vValue) {
    if (readHeader(offset, vValue))
      vValue.setTime(getLong(offset) + Variant.getTimeZoneOffset());
    return currentLength + 1;
  }
}
