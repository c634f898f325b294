/*
 * Encodes a long column value in NumberCodec's compact form. The sort direction of keyRow sets the
 * flag for writing, null values go through the shared null handling, and reads go through the
 * cursor, which joins a value split between the prefix and the body.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

class LongColumnCodec extends ValueCodec2 {

  int getEncodedSize() {return 9;}

  int skip(byte[] store, int pos) {
    // Encoded length is 1 plus the low 5 bits of the first byte.
    return 1+(store[pos]&0x1F);
  }

  int set(byte[] dst, int pos, Variant value) {
    if (value.isNull())
      return setNullValue(dst, pos, value);
    else
      return NumberCodec.writeCompactLong(dst, pos, value.getLong(), keyRow.direction >= 0);
  }

  int copyValue(long row, ValueCodec2 codec, byte[] src, int srcStart, int srcPos, byte[] dst, int dstPos) throws DataSetException {
    // A first byte with its high bit set is copied alone as a one-byte value.
    if ((src[srcPos]&0x80) == 0x80) {
      dst[dstPos] = src[srcPos];
      return 1;
    }
    else {
      return NumberCodec.writeCompactLong(dst, dstPos, NumberCodec.readCompactLong(src, srcPos), false);
    }
  }

  long getLong(int pos) {
    cursor.seekByte(pos, currentLength+1);
    return NumberCodec.readCompactLong(cursor.currentBuf, cursor.currentOffset);
  }

  int get(int pos, Variant dst) {
    if (readHeader(pos, dst)) {
      dst.setLong(getLong(pos));
    }
    // The byte count consumed is returned whether or not a value was read.
    return currentLength+1;
  }
}
