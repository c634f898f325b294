package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

import java.io.IOException;

class StringColumn extends ValueCodec
{
  StringColumn(int maxLength, int declaredWidth, boolean hasValue)
  {
    super(maxLength, declaredWidth);
    this.hasValue = hasValue;
  }

  boolean isVariableLength() {
    return true;
  }

  /**
   * Returns the bytes used in the row: 1 for a tag-only value, 5 for an out-of-row value, and
   * otherwise a 1- or 3-byte header plus the encoded bytes.
   */
  int set(byte[] row, int offset, Variant value)
    throws DataSetException
  {
    if (value.isNull()) {
      return setNullValue(row, offset, value);
    }
    row[offset] = (byte)VariantCodec.getNullTag(value);
    // A non-zero null tag is stored as that single byte, with no text.
    if (row[offset] != 0) {
      return 1;
    }
    String text = value.getString();

    int length = text.length();
    // Text wider than the column is kept outside the row; the row only holds its length.
    if (length > this.declaredWidth) {
      try {
        if (keyRow.direction != 0) {
          // In memory mode the encoded bytes stay in buffer2 and are reused across calls. A new
          // buffer is taken only when the encoder had to use its own.
          if (keyRow.comparator.encode(text, this.buffer2, 0, this.buffer2 == null ? 0 : this.buffer2.length, false)) {
            this.buffer2 = keyRow.comparator.takeBuffer();
          }
          length = keyRow.comparator.available();
          this.buffer = this.buffer2;
          this.valueLength = length;
          this.valueStart = 0;
        } else {
          keyRow.comparator.encode(text, null, 0, 0, false);
          length = keyRow.comparator.available();
          keyRow.addRowStream(this.marker, keyRow.comparator);
        }
      }
      catch (IOException e) {
        DataSetException.IOException(e);
      }
      VariantCodec.writeInt(row, offset, length);
      return 5;
    }
    // Longer text: header byte 16 and a two-byte length.
    if (length > 31) {
      if (keyRow.comparator.encode(text, row, offset + 3, this.declaredWidth, false)) {
        return writeInlineString(row, offset);
      }
      try {
        length = keyRow.comparator.available();
        row[offset] = 16;
        // Two-byte length, high byte first: 300 bytes give 0x01 0x2C.
        row[(++offset)] = (byte)(length >> 8);
        row[(++offset)] = (byte)length;
        return length + 3;
      }
      catch (IOException e)
      {
        DataSetException.IOException(e);
        return 0;
      }
    }
    // Short text: the length is packed into the header byte. Wide chars may not pass the width.
    if (keyRow.comparator.encode(text, row, offset + 1, Math.min(31, this.declaredWidth), false)) {
      return writeInlineString(row, offset);
    }
    try {
      length = keyRow.comparator.available();
      // Up to 31 bytes fit in the low five bits: 5 bytes give 0x25.
      row[offset] = (byte)(0x20 | length);
      return length + 1;
    }
    catch (IOException e) {
      DataSetException.IOException(e);
      return 0;
    }
  }

  /**
   * Checks the encoded byte count against the column width again, since wide chars can exceed it
   * even when the char count did not.
   */
  private final int writeInlineString(byte[] row, int offset)
    throws DataSetException
  {
    try {
      int available = keyRow.comparator.available();
      if (available > this.declaredWidth) {
        if (keyRow.direction != 0) {
          this.buffer = keyRow.comparator.takeBuffer();
          this.valueStart = 0;
          this.valueLength = this.buffer.length;
        } else {
          keyRow.addRowStream(this.marker, keyRow.comparator);
        }
        VariantCodec.writeInt(row, offset, available);
        return 5;
      }
      row[offset] = 16;
      row[(++offset)] = (byte)(available >> 8);
      row[(++offset)] = (byte)available;
      keyRow.comparator.read(row, ++offset, available);
      return available + 3;
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }return 0;
  }

  int get(int offset, Variant value)
    throws DataSetException
  {
    int start = offset;
    offset = compareValue(offset, value);
    // A tag with the high bit set carries no text and takes one byte.
    if ((this.currentTag & 0x80) != 0)
      return 1;
    // Tag 8 marks text kept outside the row; the row holds 5 bytes.
    if (this.currentTag == 8) {
      value.setString(getText(keyRow.getInternalRow(0)));
      return 5;
    }
    this.cursor.seekByte(offset, this.currentLength);
    keyRow.collation.decode(this.cursor.currentBuf, this.cursor.currentOffset, this.currentLength);

    value.setString(keyRow.collation.takeString());
    // Header bytes skipped by compareValue plus the text bytes.
    return this.currentLength + (offset - start);
  }
}
