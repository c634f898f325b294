package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

import java.io.IOException;

/**
 * Codec for values that may be held outside the row. Headers: a null tag (bit 0x80); 0x20 plus a
 * length up to 31; 16 plus a two-byte length; or 8 plus a four-byte length for a value held in
 * storage under the row number and the column marker. Used as it is, it stores an input stream
 * column that way.
 */
class ValueCodec extends ValueCodec2 {
  /** Values longer than this are held in storage. */
  int declaredWidth;
  /** Encoded bytes of a long search value, kept across calls. */
  byte[] searchValueBuffer;

  ValueCodec(int maxLength, int declaredWidth) {
    this.maxLength = maxLength;
    this.declaredWidth = declaredWidth;
  }

  int getEncodedSize() throws DataSetException {
    // A variable length value may carry a 3 byte header on top of its data.
    return isVariableLength() ? maxLength + 3 : maxLength;
  }

  int set(byte[] row, int pos, Variant value) throws DataSetException {
    if (value.isNull())
      return setNullValue(row, pos, value);
    VariantCodec.writeInt(row, pos, keyRow.addRowStream(marker, value.getInputStream()));
    return 5;
  }

  int get(int pos, Variant value) throws DataSetException {
    readValueHeader(pos, value);
    if ((currentTag & 0x80) != 0)
      return 1;
    value.setInputStream(openStream(keyRow.getInternalRow(0)));
    return 5;
  }

  /**
   * Reads the header at pos of the current key into currentTag and currentLength, setting a null
   * in value when
   * one is given. Returns the position of the data.
   */
  final int readValueHeader(int pos, Variant value) {
    currentTag = cursor.readByteAt(pos);
    if ((currentTag & 0x80) != 0) {
      currentLength = 0;
      if (value != null)
        VariantCodec.setNullTag(value, currentTag);
      return pos + 1;
    }
    if (currentTag == 8) {
      currentLength = readBytes(pos + 1, 4);
      return pos + 5;
    }
    if (currentTag == 16) {
      currentLength = readBytes(pos + 1, 2);
      return pos + 3;
    }
    currentLength = currentTag & 0x1F;
    return pos + 1;
  }

  private int readBytes(int pos, int count) {
    int value = 0;
    for (int i = 0; i < count; i++)
      value = (value << 8) | cursor.readByteAt(pos + i);
    return value;
  }

  int getSkipLength(int pos) {
    return readValueHeader(pos, null) - pos + (currentTag == 8 ? 0 : currentLength);
  }

  int skip(byte[] row, int pos) {
    int tag = row[pos] & 0xFF;
    if ((tag & 0x80) != 0)
      return 1;
    if (tag == 8)
      return 5;
    if (tag == 16)
      return 3 + (VariantCodec.readShort(row, pos) & 0xFFFF);
    return 1 + (tag & 0x1F);
  }

  /**
   * Reads the text of this column held in storage for the given row; its length is currentLength.
   */
  final String getText(long row) throws DataSetException {
    byte[] bytes = new byte[currentLength];
    try {
      BlobInputStream in = openStream(row);
      int n = 0;
      while (n < bytes.length) {
        int r = in.read(bytes, n, bytes.length - n);
        if (r < 0)
          break;
        n += r;
      }
      in.close();
      keyRow.decoder.decode(bytes, 0, n);
    } catch (IOException e) {
      DataSetException.IOException(e);
    }
    return keyRow.decoder.takeString();
  }

  public Object clone() {
    ValueCodec copy = (ValueCodec) super.clone();
    copy.searchValueBuffer = null;
    return copy;
  }
}
