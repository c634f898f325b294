package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;

/**
 * A table of blob chunks kept as a stream of its own in the store file. Each row is a key
 * (given by the subclass) followed by one chunk of at most chunkSize data bytes; every chunk but
 * the last of an entry is full.
 */
abstract class AbstractStoreTable extends StreamOwner {
  DataStore dataStore;
  /** Key of the writer: rows are added and deleted through it. */
  KeyRow key;
  /** Key used for lookups whose row is then read. */
  KeyRow rowKey;
  RowVariant[] variants;
  /** Most data bytes in one chunk. */
  int chunkSize;
  /** Number of key fields. */
  int columnCount;
  boolean opened;
  /** The data field; it reports how many bytes a stored chunk took from its stream. */
  ChunkedInputFieldType dataField;
  private StreamProperties properties;

  /**
   * rootBlock is the root of the table's stream, rowLimit and columnLimit go to its root header,
   * flags are the key flags of its rows.
   */
  AbstractStoreTable(DataStore dataStore, int pageType, String name, int rootBlock, int rowLimit,
      int columnLimit, int dataSetType, int flags) {
    this.dataStore = dataStore;
    properties = new StreamProperties(dataStore, name, dataSetType, pageType, rootBlock, 0, null,
        flags, rowLimit, columnLimit, null, 0L, 0);
  }

  /**
   * Sets chunkSize, variants and columnCount. The last field type is the data chunk.
   */
  abstract ValueCodec2[] createFieldTypes() throws DataSetException;

  private StreamProperties prepare() throws DataSetException {
    ValueCodec2[] fieldTypes = createFieldTypes();
    properties.codecs = fieldTypes;
    properties.keyLength = columnCount;
    dataSet = new StreamDataSet();
    return properties;
  }

  private void bind() throws DataSetException {
    key = dataSet.getKey();
    rowKey = new KeyRow(key);
    // The key row holds its own clones of the field types; its data field is the one it fills.
    ValueCodec2[] fields = key.getKeyElements();
    dataField = (ChunkedInputFieldType) fields[fields.length - 1];
    opened = true;
  }

  void open() throws DataSetException {
    if (!opened) {
      StreamProperties props = prepare();
      dataSet.open(props);
      bind();
    }
  }

  /**
   * Creates the table's stream on its root block, which the caller has allocated.
   */
  void create() throws DataSetException {
    StreamProperties props = prepare();
    dataSet.create(props);
    bind();
  }

  /**
   * Closes the table's stream. With keepDataSet the closed stream stays reachable, so the
   * caller can still ask whether it was changed.
   */
  void close(boolean keepDataSet) throws DataSetException {
    if (opened) {
      opened = false;
      dataSet.close();
    }
    if (!keepDataSet)
      dataSet = null;
  }

  /**
   * Called by the stream whose blobs this table holds, when that stream opens.
   */
  final void attachStore(StreamDataSet owner) {
    ((BlobColumn) this).setOwner(owner);
  }

  final StreamDataSet getDataSet() throws DataSetException {
    open();
    return dataSet;
  }

  /**
   * The root block of the table, saved in the catalog row of the stream that owns it.
   */
  final int getRootBlock() {
    return properties.rootBlock;
  }
}
