/*
 * Writes a boolean as a compact short and reads it back through the shared cursor; any nonzero
 * stored value reads as true.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

/**
 * Boolean column values, kept as a compact short of 0 or 1.
 */
class BooleanCodec extends ShortValueCodec {

  int set(byte[] pageData, int writePos, Variant val) {
    if (val.isNull()) {
      return setNullValue(pageData, writePos, val);
    }
    // The last argument picks the encoding by the key row's sort direction.
    return NumberCodec.writeCompactShort(pageData, writePos, val.getBoolean() ? 1 : 0,
                                         keyRow.direction >= 0);
  }

  int get(int readPos, Variant val) {
    if (!readHeader(readPos, val)) {
      // No value follows, so only the one header byte is consumed.
      return 1;
    }
    cursor.seekByte(readPos, currentLength + 1);
    val.setBoolean(NumberCodec.readCompactShort(cursor.currentBuf, cursor.currentOffset) != 0);
    // One header byte plus currentLength data bytes.
    return currentLength + 1;
  }
}
