/*
 * Encodes and decodes float column values through NumberCodec. The encoded size is five bytes.
 * Nulls go through the shared null path of ValueCodec2.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

/**
 * Float column values, in NumberCodec's float encoding.
 */
class FloatCodec extends ValueCodec2 {

  int getEncodedSize() throws DataSetException {
    return 5;
  }

  int set(byte[] dest, int destOffset, Variant value) {
    if (value.isNull()) {
      return setNullValue(dest, destOffset, value);
    }
    // The last argument is true only for a key row with a negative direction, so descending keys
    // get their own float encoding.
    return NumberCodec.writeFloat(dest, destOffset, value.getFloat(), keyRow.direction < 0);
  }

  int get(int pos, Variant target) {
    if (readHeader(pos, target)) {
      cursor.seekByte(pos, currentLength + 1);
      target.setFloat(NumberCodec.readFloat(cursor.currentBuf, cursor.currentOffset));
    }
    // The header byte plus currentLength is returned even when readHeader finds no value to
    // decode, so callers can step past the field either way.
    return currentLength + 1;
  }

  int copyValue(long row, ValueCodec2 sourceCodec, byte[] sourceData, int srcOffset, int srcPos,
      byte[] targetData, int targetOffset) throws DataSetException {
    return NumberCodec.copyOrdered(sourceData, srcPos, targetData, targetOffset, 4);
  }
}
