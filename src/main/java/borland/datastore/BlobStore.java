package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.util.Variant;

import java.util.Vector;

/**
 * A named file in the store: a stream of type 8192 whose rows are its chunks, keyed by chunk
 * number. FileStreams read and write it at their own position. Its length goes to the catalog
 * row when the last stream closes.
 */
class BlobStore extends AbstractStoreTable {
  String name;
  int storedLength;
  private Vector streams = new Vector();
  private byte[] chunkBuffer;

  BlobStore(DataStore dataStore, int pageType, String name, int rootBlock, int rowLimit,
      int columnLimit, int storedLength) {
    super(dataStore, pageType, name, rootBlock, rowLimit, columnLimit, 8192, 0);
    this.name = name;
    this.storedLength = storedLength;
  }

  /**
   * The key is the chunk number; the data chunk gets what is left of a row.
   */
  ValueCodec2[] createFieldTypes() throws DataSetException {
    ValueCodec2[] fieldTypes = new ValueCodec2[2];
    fieldTypes[0] = new CompactIntValue();
    chunkSize = FieldCodes.maxRowLength(dataStore.getBlockSize(), true) - fieldTypes[0].getEncodedSize();
    fieldTypes[1] = new ChunkedInputFieldType(chunkSize, chunkSize);
    variants = new RowVariant[] { new RowVariant(Variant.INT), new RowVariant() };
    columnCount = 1;
    return fieldTypes;
  }

  final synchronized void open(FileStream stream) throws DataSetException {
    open();
    streams.addElement(stream);
  }

  final synchronized void close(FileStream stream) throws DataSetException {
    streams.removeElement(stream);
    if (streams.isEmpty())
      closeTable();
  }

  final synchronized void closeAllStreams() throws DataSetException {
    for (int i = 0; i < streams.size(); i++) {
      ((FileStream) streams.elementAt(i)).store = null;
      ((FileStream) streams.elementAt(i)).table = null;
    }
    streams.removeAllElements();
    closeTable();
  }

  /**
   * The catalog row is updated under the current name with the current length.
   */
  private void closeTable() throws DataSetException {
    if (opened) {
      dataSet.storeName = name;
      dataSet.bufferSize = storedLength;
      close(true);
    }
  }

  /**
   * Hands the chunk to the stream; false when there is no such chunk.
   */
  final synchronized boolean positionStream(FileStream stream, int chunk) throws DataSetException {
    open();
    if (!findChunk(chunk))
      return false;
    rowKey.copyValueTo(1, stream, chunk);
    return true;
  }

  /**
   * Writes at the stream's position and moves it on, replacing the chunks written to.
   */
  final synchronized void write(FileStream stream, byte[] b, int offset, int len)
      throws DataSetException {
    open();
    if (chunkBuffer == null)
      chunkBuffer = new byte[chunkSize];
    while (len > 0) {
      int chunk = stream.position / chunkSize;
      int at = stream.position - chunk * chunkSize;
      int n = Math.min(len, chunkSize - at);
      int have = 0;
      if (findChunk(chunk)) {
        rowKey.getValue(1, variants[1]);
        have = readFully(variants[1], chunkBuffer);
        setChunkKey(chunk);
        dataSet.deleteKey();
      }
      System.arraycopy(b, offset, chunkBuffer, at, n);
      int size = Math.max(have, at + n);
      setChunkKey(chunk);
      System.arraycopy(chunkBuffer, 0, key.getBuffer(), key.getWritePos(), size);
      key.advanceOffset(size);
      dataSet.addRowAppend(false);
      stream.position += n;
      offset += n;
      len -= n;
      storedLength = Math.max(storedLength, stream.position);
    }
    // The chunk the stream holds may have been replaced.
    stream.chunkNumber = -1;
  }

  private boolean findChunk(int chunk) throws DataSetException {
    variants[0].setInt(chunk);
    rowKey.setKey(variants, 0, 1);
    return dataSet.findKey(rowKey) == 513;
  }

  private void setChunkKey(int chunk) throws DataSetException {
    variants[0].setInt(chunk);
    key.setKey(variants, 0, 1);
  }

  private static int readFully(Variant value, byte[] buffer) throws DataSetException {
    try {
      java.io.InputStream in = value.getInputStream();
      int total = 0, n;
      while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0)
        total += n;
      return total;
    } catch (java.io.IOException e) {
      DataSetException.IOException(e);
      return 0;
    }
  }
}
