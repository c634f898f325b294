package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

import java.math.BigDecimal;

/**
 * BigDecimal column values, in NumberCodec's decimal encoding (tag, scale, unscaled bytes).
 */
class DecimalCodec extends ValueCodec2 {
  /** Tag and scale bytes plus at most 29 value bytes, as the tag's five length bits allow. */
  static final int MAX_SIZE = 31;

  int getEncodedSize() throws DataSetException {
    return MAX_SIZE;
  }

  int set(byte[] dest, int destOffset, Variant value) throws DataSetException {
    if (value.isNull()) {
      return setNullValue(dest, destOffset, value);
    }
    BigDecimal bd = value.getBigDecimal();
    int scale = Math.max(bd.scale(), 0);
    return NumberCodec.writeDecimal(dest, destOffset, bd, MAX_SIZE, bd.precision(), scale, true);
  }

  int get(int destOffset, Variant target) {
    if (readHeader(destOffset, target)) {
      cursor.seekByte(destOffset, currentLength + 1);
      target.setBigDecimal(NumberCodec.readDecimal(cursor.currentBuf, cursor.currentOffset));
    }
    return currentLength + 1;
  }
}
