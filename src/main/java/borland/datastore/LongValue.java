package borland.datastore;

import borland.jbcl.util.Variant;

/**
 * A long of fixed width (tag and eight bytes), so a stored value can be overwritten in place.
 * A null is kept as 0.
 */
class LongValue extends ValueCodec2 {
  private static final int TAG = 0x60 | 8;

  int getEncodedSize() {
    return 9;
  }

  int set(byte[] row, int pos, Variant value) {
    row[pos] = (byte) TAG;
    NumberCodec.writeLong(row, pos + 1, value.isNull() ? 0L : value.getLong());
    return 9;
  }

  int get(int pos, Variant value) {
    cursor.seekByte(pos, 9);
    value.setLong(NumberCodec.readLong(cursor.currentBuf, cursor.currentOffset + 1));
    return 9;
  }
}
