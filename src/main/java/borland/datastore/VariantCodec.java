package borland.datastore;

import borland.jbcl.util.Variant;

/**
 * Tag bytes of null values, and tagged ints and shorts: a tag byte followed by the big-endian
 * value. A value held in storage is written as tag 8 plus its four-byte length.
 */
class VariantCodec {
  static final int ASSIGNED_NULL_TAG = 0x80;
  static final int UNASSIGNED_NULL_TAG = 0xA0;

  /**
   * The single tag byte that stands for value: 0 when it is not null. Null tags keep the low 5
   * bits clear, so a null always takes one byte.
   */
  static int getNullTag(Variant value) {
    if (!value.isNull())
      return 0;
    return value.isUnassignedNull() ? UNASSIGNED_NULL_TAG : ASSIGNED_NULL_TAG;
  }

  static void setNullTag(Variant value, int tag) {
    if ((tag & 0xE0) == UNASSIGNED_NULL_TAG)
      value.setUnassignedNull();
    else
      value.setAssignedNull();
  }

  static int readInt(byte[] row, int pos) {
    return NumberCodec.readInt(row, pos + 1);
  }

  static short readShort(byte[] row, int pos) {
    return NumberCodec.readShort(row, pos + 1);
  }

  static void writeInt(byte[] row, int pos, int value) {
    row[pos] = 8;
    NumberCodec.writeInt(row, pos + 1, value);
  }
}
