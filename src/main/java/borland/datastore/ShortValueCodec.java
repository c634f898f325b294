package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

class ShortValueCodec extends ValueCodec2 {
  ShortValueCodec() {
  }

  /**
   * An encoded short takes at most 3 bytes.
   */
  int getEncodedSize() throws DataSetException {
    return
    3;
  }

  int skip(byte[] pageData, int readPos) {
    // The low five bits of the first byte give the value length. First byte 0x02 means 3 bytes in
    // all.
    int len = pageData[readPos] & 0x1F; // Sizes between 0 and 31 bytes
    return len + 1; // Add byte for length
  }

  int set(byte[] pageData, int writePos, Variant val) {
    // Nulls go through the shared null encoding rather than the compact form.
    if (val.isNull()) {
      // Null values are written as the null key value.
      return setNullValue(pageData, writePos, val);
    }
    else {

      // The value is written in the compact key encoding.
      // The key direction selects the sort order of the encoding.
      return NumberCodec.writeCompactShort(pageData, writePos, val.getShort(),
                                           (keyRow.direction >= 0));
    }
  }

  int copyValue(long row, ValueCodec2 dataCodec, byte[] dataBytes,
                int srcOffset,
                int readPos, byte[] writeBytes, int writeStart) throws
      DataSetException {

    // A byte with the high bit set is copied as is.
    byte byteIn = dataBytes[readPos];
    // A byte with the high bit set is a whole value of one byte.
    if ( (byteIn & 0x80) == 0x80) {
      writeBytes[writeStart] = byteIn;
      return 1;
    }
    else {

      // Otherwise the value is decoded and written again.
      return NumberCodec.writeCompactShort(writeBytes, writeStart,
          NumberCodec.readCompactShort(dataBytes, readPos), false);
    }
  }

  int get(int readPos, Variant val) {
    if (!readHeader(readPos, val))
      return 1;
    int len = cursor.readByteAt(readPos) & 0x1F;
    cursor.seekByte(readPos, len + 1);

    // Read in the value and move it to the Variant.
    val.setShort(NumberCodec.readCompactShort(cursor.currentBuf,
                                              cursor.currentOffset));
    // Matches skip, so readers advance by the same count.
    return len + 1; // Add byte for count byte.
  }
}
