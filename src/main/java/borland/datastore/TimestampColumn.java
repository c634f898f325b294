/*
 * Encodes timestamps as a length byte, then a compact seconds value shifted by the time zone
 * offset, then an optional four byte nanosecond value. get reverses this, and copyValue re-encodes
 * a stored value. The low five bits of the length byte count the bytes after it; the byte also
 * carries 0x20 and the 0x40 bit of the seconds header.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

class TimestampColumn extends LongColumnCodec {
  int getEncodedSize() {
    return 15;
  }

  int set(byte[] buffer, int offset, Variant vValue) {
    if (vValue.isNull())
      return setNullValue(buffer, offset, vValue);

    // Layout: a length byte, the compact seconds value and, when present,
    // a four byte nanoseconds value.
    int start = offset;

    offset += 1;
    // Write the seconds
    long lDate = vValue.getAsLong();
    int datelen = NumberCodec.writeCompactLong(buffer, offset,
                                               lDate -
                                               Variant.getTimeZoneOffset(),
                                               keyRow.direction >= 0);
    offset += datelen;

    // The nanoseconds are only written if non-zero or for a descending key.
    int nanos = vValue.getTimestamp().getNanos();
    if (nanos != 0 || keyRow.direction < 0) {
      NumberCodec.writeInt(buffer, offset, nanos);
      offset += 4;
    }

    // Write the initial byte
    buffer[start] = (byte)(0x20 |
                           (buffer[start + 1] & 0x40) |
                           (offset - start - 1));
    // Example: seconds in 6 bytes plus 4 nanos bytes give offset - start = 11, so the length field
    // is 10 and 11 is returned.
    return offset - start;
  }

  int copyValue(long row, ValueCodec2 srcCodec,
                byte[] source, int sourceStart, int sourcePos,
                byte[] dest, int destPos) throws DataSetException {
    byte first = source[sourcePos];
    // A first byte with the 0x80 bit set is a one byte value and is copied unchanged.
    if ((first & 0x80) == 0x80) {
      dest[destPos] = first;
      return 1;
    }

    int totalLen = source[sourcePos] & 0x1f;
    int destStart = destPos;
    dest[destPos++] = first;

    sourcePos++;
    int secondsLen = source[sourcePos] & 0x1f;
    // What the total leaves after the seconds and their header byte is the nanos length, 4 when
    // nanos were stored.
    int nanosLen = totalLen - secondsLen - 1;
    // Passes false as the order flag, the value set uses for a descending key, whatever the source
    // codec.
    int destEnd = destPos + NumberCodec.writeCompactLong(dest, destPos,
                                                         NumberCodec.readCompactLong(source, sourcePos),
                                                         false);
    int nanosPos = sourcePos + (secondsLen + 1);
    int nanos = 0;
    if (nanosLen == 4)
      nanos = NumberCodec.readInt(source, nanosPos);
    // The copy always carries the nanoseconds
    NumberCodec.writeInt(dest, destEnd, nanos);
    destEnd += 4;

    // Store the final size in the first byte:
    dest[destStart] = (byte)(0x20 |
                             (dest[destStart + 1] & 0x40) |
                             (destEnd - destStart - 1));
    return destEnd - destStart;
  }

  int get(int offset, Variant vValue) {
    if (readHeader(offset, vValue)) {
      int totalLen = currentLength;

      offset += 1;
      // The seconds field has its own header, so readHeader runs again to load its length into
      // currentLength.
      readHeader(offset, vValue);
      int secondsLen = currentLength;
      long seconds = getLong(offset);

      // Skips the seconds header byte and the seconds bytes to reach the nanos.
      offset += currentLength + 1;
      int nanosLen = totalLen - secondsLen - 1;
      int nanos = 0;

      if (nanosLen == 4) {
        cursor.seekByte(offset, nanosLen);
        nanos = NumberCodec.readInt(cursor.currentBuf, cursor.currentOffset);
      }
      vValue.setTimestamp(seconds + Variant.getTimeZoneOffset(), nanos);
      return totalLen + 1;
    } else {
      return 1;
    }
  }
}
