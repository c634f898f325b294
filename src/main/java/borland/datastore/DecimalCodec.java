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
  /** The scale a sorted view's key takes when its column declares none. */
  static final int KEY_SCALE = 6;
  /** In a sorted view's key, the one scale of every value; -1 in a row. */
  private int keyScale = -1;

  DecimalCodec() {
  }

  /**
   * A sorted view's key: values go in the fixed-length form at one scale, so that their bytes sort
   * in numeric order. Digits past that scale do not count in the order.
   */
  DecimalCodec(int columnScale) {
    keyScale = columnScale >= 0 ? columnScale : KEY_SCALE;
  }

  int getEncodedSize() throws DataSetException {
    return MAX_SIZE;
  }

  int set(byte[] dest, int destOffset, Variant value) throws DataSetException {
    if (value.isNull()) {
      return setNullValue(dest, destOffset, value);
    }
    BigDecimal bd = value.getBigDecimal();
    int scale = keyScale >= 0 ? keyScale : Math.max(bd.scale(), 0);
    return NumberCodec.writeDecimal(dest, destOffset, bd, MAX_SIZE, bd.precision(), scale,
        keyScale < 0);
  }

  /**
   * A sorted view's key takes the value of a row in its own form.
   */
  int copyValue(long row, ValueCodec2 srcCodec, byte[] src, int srcOffset, int srcPos, byte[] dst, int dstPos)
      throws DataSetException {
    if (keyScale < 0 || (src[srcPos] & 0x80) != 0) {
      return super.copyValue(row, srcCodec, src, srcOffset, srcPos, dst, dstPos);
    }
    BigDecimal bd = NumberCodec.readDecimal(src, srcPos);
    return NumberCodec.writeDecimal(dst, dstPos, bd, MAX_SIZE, bd.precision(), keyScale, false);
  }

  int get(int pos, Variant target) {
    if (readHeader(pos, target)) {
      cursor.seekByte(pos, currentLength + 1);
      target.setBigDecimal(NumberCodec.readDecimal(cursor.currentBuf, cursor.currentOffset));
    }
    return currentLength + 1;
  }
}
