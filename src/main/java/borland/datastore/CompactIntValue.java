package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

/**
 * An int in the compact key encoding: a tag byte whose low 5 bits give the 0 to 4 data bytes.
 */
class CompactIntValue extends ValueCodec2 {

  int getEncodedSize() {
    return 5;
  }

  int set(byte[] row, int pos, Variant value) {
    if (value.isNull())
      return setNullValue(row, pos, value);
    return NumberCodec.writeCompactInt(row, pos, value.getInt(), keyRow.direction >= 0);
  }

  int copyValue(long row, ValueCodec2 srcCodec, byte[] src, int srcOffset, int srcPos, byte[] dst, int dstPos)
      throws DataSetException {
    // Nulls and one-byte values are copied as they are; others are re-encoded in ascending form.
    if ((src[srcPos] & 0x80) != 0 || (src[srcPos] & 0x1F) == 0) {
      dst[dstPos] = src[srcPos];
      return 1;
    }
    return NumberCodec.writeCompactInt(dst, dstPos, NumberCodec.readCompactInt(src, srcPos), false);
  }

  int get(int pos, Variant value) {
    if (readHeader(pos, value)) {
      cursor.seekByte(pos, currentLength + 1);
      value.setInt(NumberCodec.readCompactInt(cursor.currentBuf, cursor.currentOffset));
    }
    return currentLength + 1;
  }
}
