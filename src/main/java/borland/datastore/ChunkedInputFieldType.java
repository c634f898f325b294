package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The data field of a storage row: the next chunk of an input stream, at most declaredWidth bytes,
 * written without a header. It is the last field of its row and runs to the end of the row.
 */
class ChunkedInputFieldType extends ValueCodec {
  /** Bytes the last set() took from the stream; below 1 once the stream is used up. */
  int bytesRead;

  ChunkedInputFieldType(int maxLength, int declaredWidth) {
    super(maxLength, declaredWidth);
  }

  int set(byte[] row, int pos, Variant value) throws DataSetException {
    bytesRead = 0;
    if (value.isNull())
      return 0;
    InputStream in = value.getInputStream();
    try {
      while (bytesRead < declaredWidth) {
        int n = in.read(row, pos + bytesRead, declaredWidth - bytesRead);
        if (n < 0)
          break;
        bytesRead += n;
      }
    } catch (IOException e) {
      DataSetException.IOException(e);
    }
    return bytesRead;
  }

  int get(int pos, Variant value) {
    int len = getSkipLength(pos);
    cursor.seekByte(pos, len);
    value.setInputStream(new ByteArrayInputStream(
        Arrays.copyOfRange(cursor.currentBuf, cursor.currentOffset, cursor.currentOffset + len)));
    return len;
  }

  int getSkipLength(int pos) {
    return cursor.getLength() - pos;
  }

  boolean isStoredAt(byte[] row, int pos) {
    return false;
  }
}
