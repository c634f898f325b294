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
          // In memory mode the encoded bytes stay in searchValueBuffer and are reused across calls. A new
          // buffer is taken only when the encoder had to use its own.
          if (keyRow.encoder.encode(text, this.searchValueBuffer, 0, this.searchValueBuffer == null ? 0 : this.searchValueBuffer.length, false)) {
            this.searchValueBuffer = keyRow.encoder.takeBuffer();
          }
          length = keyRow.encoder.available();
          this.buffer = this.searchValueBuffer;
          this.valueLength = length;
          this.valueStart = 0;
        } else {
          keyRow.encoder.encode(text, null, 0, 0, false);
          length = keyRow.encoder.available();
          keyRow.addRowStream(this.marker, keyRow.encoder);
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
      if (keyRow.encoder.encode(text, row, offset + 3, this.declaredWidth, false)) {
        return writeInlineString(row, offset);
      }
      try {
        length = keyRow.encoder.available();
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
    if (keyRow.encoder.encode(text, row, offset + 1, Math.min(31, this.declaredWidth), false)) {
      return writeInlineString(row, offset);
    }
    try {
      length = keyRow.encoder.available();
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
      int available = keyRow.encoder.available();
      if (available > this.declaredWidth) {
        if (keyRow.direction != 0) {
          this.buffer = keyRow.encoder.takeBuffer();
          this.valueStart = 0;
          this.valueLength = this.buffer.length;
        } else {
          keyRow.addRowStream(this.marker, keyRow.encoder);
        }
        VariantCodec.writeInt(row, offset, available);
        return 5;
      }
      row[offset] = 16;
      row[(++offset)] = (byte)(available >> 8);
      row[(++offset)] = (byte)available;
      keyRow.encoder.read(row, ++offset, available);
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
    offset = readValueHeader(offset, value);
    // A tag with the high bit set carries no text and takes one byte.
    if ((this.currentTag & 0x80) != 0)
      return 1;
    // Tag 8 marks text kept outside the row; the row holds 5 bytes.
    if (this.currentTag == 8) {
      value.setString(getText(keyRow.getInternalRow(0)));
      return 5;
    }
    this.cursor.seekByte(offset, this.currentLength);
    keyRow.decoder.decode(this.cursor.currentBuf, this.cursor.currentOffset, this.currentLength);

    value.setString(keyRow.decoder.takeString());
    // Header bytes skipped by readValueHeader plus the text bytes.
    return this.currentLength + (offset - start);
  }
}
