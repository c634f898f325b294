package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.util.Variant;

/**
 * Base of the column codecs. A codec writes one value into a row buffer and reads it back through
 * the page cursor of the KeyRow it is bound to. Encoded values start with a tag byte: bit 0x80 marks
 * a null (tag only), tag 8 a value held in storage (an int length follows), and otherwise the low
 * 5 bits usually give the number of data bytes that follow.
 */
abstract class ValueCodec2 implements Cloneable {
  KeyRow keyRow;
  KeyPageCursor cursor;
  /** Column ordinal of this codec in its row. */
  int marker;
  /** Set by readHeader, prepareRead and ValueCodec.readValueHeader. */
  int currentLength;
  int currentTag;
  int maxLength;
  boolean hasValue;
  /** Set by encodeValue: where the encoded search value lies and its tag, for KeyRow.validateKey. */
  byte[] buffer;
  int valueStart;
  int valueLength;
  int tagValue;

  abstract int getEncodedSize() throws DataSetException;

  abstract int set(byte[] row, int pos, Variant value) throws DataSetException;

  abstract int get(int pos, Variant value) throws DataSetException;

  /**
   * Encodes a search key value and records its tag and data position.
   */
  final int encodeValue(byte[] row, int pos, RowVariant value) throws DataSetException {
    buffer = null;
    int len = set(row, pos, value);
    tagValue = readTag(row, pos);
    if (tagValue == 8 && buffer != null)
      return len; // set() left the bytes held outside the row in buffer
    buffer = row;
    if (tagValue == 16) {
      valueStart = pos + 3;
      valueLength = len - 3;
    } else {
      valueStart = pos + 1;
      valueLength = len - 1;
      // A zero tag is a terminated string; the two zero bytes are left off the last key column.
      if (tagValue == 0 && (keyRow.direction == 0 || keyRow.lastKeyColumn != marker))
        valueLength -= 2;
    }
    return len;
  }

  /**
   * Copies the value as it is encoded in src.
   */
  int copyValue(long row, ValueCodec2 srcCodec, byte[] src, int srcOffset, int srcPos, byte[] dst, int dstPos)
      throws DataSetException {
    int len = skip(src, srcPos);
    KeyRow.copyBytes(src, srcPos, dst, dstPos, len);
    return len;
  }

  /**
   * Reads a compact long at pos of the current key.
   */
  long getLong(int pos) {
    cursor.seekByte(pos, (cursor.readByteAt(pos) & 0x1F) + 1);
    return NumberCodec.readCompactLong(cursor.currentBuf, cursor.currentOffset);
  }

  int getSkipLength(int pos) {
    return tagLength(cursor.readByteAt(pos));
  }

  int skip(byte[] row, int pos) {
    return tagLength(row[pos] & 0xFF);
  }

  private static int tagLength(int tag) {
    return (tag & 0x80) != 0 ? 1 : 1 + (tag & 0x1F);
  }

  final int readTag(byte[] row, int pos) {
    return row[pos] & 0xFF;
  }

  /**
   * Reads the tag at pos of the current key into currentTag and currentLength. Returns false for a
   * null, which is then set in value.
   */
  final boolean readHeader(int pos, Variant value) {
    currentTag = cursor.readByteAt(pos);
    if ((currentTag & 0x80) != 0) {
      currentLength = 0;
      VariantCodec.setNullTag(value, currentTag);
      return false;
    }
    currentLength = currentTag & 0x1F;
    return true;
  }

  final int setNullValue(byte[] row, int pos, Variant value) {
    row[pos] = (byte) VariantCodec.getNullTag(value);
    return 1;
  }

  boolean hasCollator() {
    return false;
  }

  /** True when the value at pos is held in storage. */
  boolean isStoredAt(byte[] row, int pos) {
    return row[pos] == 8;
  }

  boolean isVariableLength() {
    return false;
  }

  /**
   * Reads the header of a value in row before openStream.
   */
  final void prepareRead(byte[] row, int pos) {
    currentTag = row[pos] & 0xFF;
    currentLength = currentTag == 8 ? VariantCodec.readInt(row, pos) : currentTag & 0x1F;
  }

  /**
   * Opens the value of this column for the given row held in storage; its length is currentLength.
   */
  final BlobInputStream openStream(long row) throws DataSetException {
    RowNode node = new RowNode();
    node.init(keyRow.storage, row, marker, currentLength);
    return node;
  }

  final void setKey(KeyRow keyRow) {
    this.keyRow = keyRow;
    this.cursor = keyRow.getPage();
  }

  final void setMarker(int marker) {
    this.marker = marker;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
