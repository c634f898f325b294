/*
 * Encodes double column values into key bytes and decodes them back, handing null values to the
 * base class's null marker and the byte layout to NumberCodec.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

class DoubleCodec extends ValueCodec2 {

  int getEncodedSize() throws DataSetException {
    return 9;
  }

  int set(byte[] dest, int destOffset, Variant value) {
    if (value.isNull()) {
      return setNullValue(dest, destOffset, value);
    }

    // The flag is true when the key sorts descending (direction below zero), and is passed on so
    // NumberCodec can encode for that direction.
    return NumberCodec.writeDouble(dest, destOffset, value.getDouble(), keyRow.direction < 0);
  }

  int get(int pos, Variant target) {
    if (readHeader(pos, target)) {
      cursor.seekByte(pos, currentLength + 1);
      target.setDouble(NumberCodec.readDouble(cursor.currentBuf, cursor.currentOffset));
    }

    // Returns currentLength + 1 as the bytes consumed whether or not readHeader found a non-null
    // value.
    return currentLength + 1;
  }

  int copyValue(long row, ValueCodec2 sourceCodec, byte[] sourceData, int srcOffset, int srcPos,
      byte[] targetData, int targetOffset) throws DataSetException {
    return NumberCodec.copyOrdered(sourceData, srcPos, targetData, targetOffset, 8);
  }
}
