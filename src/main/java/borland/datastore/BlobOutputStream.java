package borland.datastore;

import borland.jbcl.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a blob into a blob column as chunks numbered from 0. Only full chunks are stored while
 * writing; close stores the last, shorter one.
 */
class BlobOutputStream extends OutputStream {
  /** Row address the blob belongs to. */
  long address;
  /** Column slot the blob belongs to. */
  int slot;
  private BlobColumn column;
  private byte[] pending;
  private int count;
  private int chunk;
  private int written;
  private byte[] target;
  private int targetPos;

  final void init(BlobColumn column, long address, int slot) throws DataSetException {
    this.column = column;
    this.address = address;
    this.slot = slot;
    if (!column.opened)
      column.open();
    pending = new byte[column.chunkSize];
    count = chunk = written = 0;
  }

  /**
   * Called back by BlobColumn.writeKey with the row buffer of the chunk key and the end of its
   * key fields, where the data goes.
   */
  final void setBuffer(byte[] buffer, int pos) {
    target = buffer;
    targetPos = pos;
  }

  final int getTotalWritten() {
    return written + count;
  }

  public void write(int b) throws IOException {
    pending[count++] = (byte) b;
    if (count == pending.length)
      storeChunk();
  }

  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = Math.min(len, pending.length - count);
      System.arraycopy(b, off, pending, count, n);
      count += n;
      off += n;
      len -= n;
      if (count == pending.length)
        storeChunk();
    }
  }

  public void close() throws IOException {
    if (count > 0)
      storeChunk();
  }

  private void storeChunk() throws IOException {
    try {
      synchronized (column) {
        column.writeKey(this, chunk);
        System.arraycopy(pending, 0, target, targetPos, count);
        column.deleteKey(count);
      }
    } catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
    chunk++;
    written += count;
    count = 0;
  }
}
