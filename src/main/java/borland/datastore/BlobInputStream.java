package borland.datastore;

import borland.jbcl.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a blob of a fixed length that a table holds in numbered chunks. Chunk n covers the bytes
 * from n times the table's chunk size; loadChunk fetches it and hands it over through setChunk.
 */
abstract class BlobInputStream extends InputStream {
  AbstractStoreTable table;
  /** Change count of the table's stream when the last chunk was attached. */
  int rowVersion;
  /** Block the last chunk was attached from. */
  int storageCheck;
  int length;
  /** Next byte to read. */
  int position;
  /** Number of the chunk held in chunk, or -1 for none. */
  int chunkNumber;
  private byte[] chunk;
  private int chunkLength;

  final void init(AbstractStoreTable table, int length) {
    this.table = table;
    this.length = length;
    position = 0;
    chunkNumber = -1;
  }

  /**
   * Looks up the chunk and passes it to setChunk; false when the chunk is not there.
   */
  abstract boolean loadChunk(int chunk) throws DataSetException;

  /**
   * Copies the chunk data, which starts at the cursor's current position and runs to the end of
   * its row.
   */
  final void setChunk(KeyPageCursor cursor, int chunk) {
    byte[] source = cursor.currentBuf;
    int start = cursor.currentOffset;
    int len;
    if (source == cursor.pageData) {
      len = cursor.dataStart + cursor.keyLength - start;
    } else {
      // The data starts inside the prefix shared with the previous row: expand the whole row.
      source = cursor.expandBytes();
      len = cursor.getLength() - start;
    }
    if (this.chunk == null || this.chunk.length < len)
      this.chunk = new byte[len];
    System.arraycopy(source, start, this.chunk, 0, len);
    chunkLength = len;
    chunkNumber = chunk;
  }

  /**
   * Loads the chunk holding position. Returns the byte offset of position in it, or -1 at the end
   * of the blob or of the stored chunks.
   */
  private int fill() throws IOException {
    try {
      // A closed file stream has no table.
      if (table == null)
        DataStoreException.throwStreamClosed();
      if (position >= length)
        return -1;
      if (!table.opened)
        table.open();
      int number = position / table.chunkSize;
      if (number != chunkNumber && (!loadChunk(number) || chunkNumber != number))
        return -1;
      int offset = position - number * table.chunkSize;
      return offset < chunkLength ? offset : -1;
    } catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
  }

  public int read() throws IOException {
    int offset = fill();
    if (offset < 0)
      return -1;
    position++;
    return chunk[offset] & 0xFF;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int total = 0;
    while (total < len) {
      int offset = fill();
      if (offset < 0)
        break;
      int n = Math.min(Math.min(chunkLength - offset, length - position), len - total);
      System.arraycopy(chunk, offset, b, off + total, n);
      position += n;
      total += n;
    }
    return total == 0 && len > 0 ? -1 : total;
  }

  public int available() {
    return Math.max(length - position, 0);
  }

  public long skip(long n) {
    long count = Math.max(0, Math.min(n, (long) length - position));
    position += (int) count;
    return count;
  }
}
