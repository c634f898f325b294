package borland.datastore;

import borland.jbcl.dataset.AggManager;
import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ResponseListener;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.Store;
import borland.jbcl.dataset.StoreInternals;
import borland.jbcl.util.EventMulticaster;
import borland.jbcl.util.LocaleUtil;
import borland.jbcl.util.Variant;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * A file of fixed size blocks holding named tables, their indexes and blobs.
 *
 * File format: block 0 is the header (magic, version, block size, catalog root, free list head,
 * block count, locale); block 1 is reserved; block 2 is the root of the stream catalog and
 * block 3 the root of the catalog's blob table. Every other block is a B-tree page of one stream
 * or on the free list. Bytes 0-3 of a block hold a CRC of bytes 4 to the end (0 = unchecked); a
 * free block keeps the next free block number at bytes 4-7.
 */
public class DataStore implements Store, StoreInternals {
  static boolean designTime;
  boolean locked;

  private static final int MAGIC = 0x4A445331;
  private static final int VERSION = 1;
  private static final int FIRST_BLOCK = 2;
  // catalog metadata: record and field separators
  private static final char RS = '\u001E';
  private static final char US = '\u001F';

  /** Block size in bytes; a file keeps the size it was created with. */
  int blockSize = 4096;
  /** Notified through MatrixData.processDataChanged when the catalog changes. */
  StorageDataSet changeListener;
  /** Non-zero to flush changes after every row write. */
  int syncMode;

  private String fileName;
  private int maxSortBuffer = 4 * 1024 * 1024;
  private int minCacheSize = 64;
  private int saveInterval = 1000;
  private String tempDirName;
  private boolean readOnly;
  private Locale locale;

  private RandomAccessFile file;
  private BlockCache cache;
  private StreamCatalog catalog;
  private DataSetChain openTables;
  /** The named streams opened in this session, by name. */
  private StoreHandleList fileStores;
  private int catalogRoot;
  private int freeHead;
  private int blockCount;
  private boolean headerDirty;
  private long lastSave;
  private final CRC32 crc = new CRC32();
  /** Listeners warned of restructure problems (type mismatches, lossy conversions, parse errors). */
  private final EventMulticaster responseListeners = new EventMulticaster();

  public DataStore() {
  }

  //~ Bean properties ------------------------------------------------------

  public int getBlockSize() { return blockSize; }

  /**
   * Only takes effect for a file created afterwards. Values up to 64 are taken as kilobytes;
   * the size is kept between 2048 and 31744 bytes.
   */
  public void setBlockSize(int blockSize) {
    if (blockSize <= 64) {
      blockSize *= 1024;
    }
    this.blockSize = Math.max(2048, Math.min(blockSize, 32 * 1024 - 1024));
  }

  public String getFileName() { return fileName; }
  public void setFileName(String fileName) { this.fileName = fileName; }
  public int getMaxSortBuffer() { return maxSortBuffer; }
  public void setMaxSortBuffer(int maxSortBuffer) { this.maxSortBuffer = maxSortBuffer; }
  public int getMinCacheSize() { return minCacheSize; }

  public void setMinCacheSize(int minCacheSize) {
    this.minCacheSize = minCacheSize;
    if (cache != null) {
      cache.setCapacity(minCacheSize);
    }
  }

  public int getSaveInterval() { return saveInterval; }
  /** Milliseconds between writes of changed blocks; 0 writes only on flush and close. */
  public void setSaveInterval(int saveInterval) { this.saveInterval = saveInterval; }
  public String getTempDirName() { return tempDirName; }
  public void setTempDirName(String tempDirName) { this.tempDirName = tempDirName; }
  public boolean isReadOnly() { return readOnly; }
  public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
  public Locale getLocale() { return locale; }
  public void setLocale(Locale locale) { this.locale = locale; }

  public final boolean isOpen() {
    return file != null;
  }

  public void addResponseListener(ResponseListener listener) {
    responseListeners.add(listener);
  }

  public void removeResponseListener(ResponseListener listener) {
    responseListeners.remove(listener);
  }

  /** The restructure warning listeners, or null when there are none. */
  final EventMulticaster getEventListeners() {
    return responseListeners.hasListeners() ? responseListeners : null;
  }

  //~ Open / create / close ------------------------------------------------

  /**
   * Opens an existing data store file.
   */
  public synchronized void open() throws DataSetException {
    if (file != null) {
      DataStoreException.throwDatastoreAlreadyOpen(fileName);
    }
    if (fileName == null) {
      DataStoreException.throwStoreNameNotSet();
    }
    if (!new File(fileName).exists()) {
      DataStoreException.throwDatastoreNotFound(fileName);
    }
    try {
      file = new RandomAccessFile(fileName, readOnly ? "r" : "rw");
      byte[] header = new byte[64];
      if (file.length() < 64) {
        closeFile();
        DataStoreException.throwDatastoreInvalid(fileName);
      }
      file.readFully(header);
      if (NumberCodec.readInt(header, 0) != MAGIC) {
        closeFile();
        DataStoreException.throwDatastoreInvalid(fileName);
      }
      if (NumberCodec.readInt(header, 4) > VERSION) {
        closeFile();
        DataStoreException.throwNewerVersion(fileName);
      }
      blockSize = NumberCodec.readInt(header, 8);
      catalogRoot = NumberCodec.readInt(header, 12);
      freeHead = NumberCodec.readInt(header, 16);
      blockCount = NumberCodec.readInt(header, 20);
      int tagLength = NumberCodec.readShort(header, 24);
      if (locale == null && tagLength > 0) {
        locale = LocaleUtil.getLocale(new String(header, 26, tagLength, "UTF-8"));
      }
    } catch (IOException e) {
      closeFile();
      DataStoreException.throwCantCreateFile(fileName);
    }
    startSession();
    try {
      catalog = new StreamCatalog();
      catalog.open(this, catalogRoot);
    } catch (DataSetException e) {
      abandon();
      throw e;
    }
  }

  /**
   * Creates a new, empty data store file. The file must not exist yet.
   */
  public synchronized void create() throws DataSetException {
    if (file != null) {
      DataStoreException.throwDatastoreAlreadyOpen(fileName);
    }
    if (fileName == null) {
      DataStoreException.throwStoreNameNotSet();
    }
    if (readOnly) {
      DataStoreException.throwReadOnly(fileName);
    }
    File f = new File(fileName);
    if (f.exists()) {
      DataStoreException.throwDatastoreExists(fileName);
    }
    try {
      file = new RandomAccessFile(f, "rw");
    } catch (IOException e) {
      DataStoreException.throwCantCreateFile(fileName);
    }
    freeHead = 0;
    blockCount = FIRST_BLOCK;
    headerDirty = true;
    startSession();
    try {
      catalogRoot = allocateBlock(null);
      catalog = new StreamCatalog();
      catalog.create(this, catalogRoot);
      flushChanges();
    } catch (DataSetException e) {
      abandon();
      f.delete();
      throw e;
    }
  }

  private void startSession() {
    cache = new BlockCache(this, minCacheSize);
    lastSave = System.currentTimeMillis();
  }

  /**
   * Closes every open data set of this store, purges dropped streams and writes all changes.
   * In design time, a bean whose data sets another store serves closes that store unless locked.
   */
  public synchronized void close() throws DataSetException {
    if (designTime && DesignerHelp.findDataStore(this) != this) {
      DesignerHelp.closeMatching(this);
    }
    if (file == null) {
      return;
    }
    DataSetException failure = null;
    try {
      for (DataSetChain chain = openTables; chain != null; chain = openTables) {
        StorageDataSet[] sets = chain.dataSets == null ? new StorageDataSet[0] : chain.dataSets.clone();
        for (int i = 0; i < sets.length; i++) {
          try {
            sets[i].close();
          } catch (DataSetException e) {
            failure = failure != null ? failure : e;
          }
        }
        if (openTables == chain) {
          TableDataStore table = chain.getResource();
          chain.resource = null;
          openTables = DataSetChain.remove(openTables, chain.storeName);
          if (table != null) {
            table.close();
          }
        }
      }
      if (fileStores != null) {
        fileStores.closeAll();
        fileStores = null;
      }
      // catalog rows of dropped streams, and their blocks, go when the store closes
      if (!readOnly) {
        try {
          // frees the blocks of dropped streams; a failure leaves them for the next close
          while (catalog.compactIfNeeded()) {
          }
        } catch (DataSetException e) {
          failure = failure != null ? failure : e;
        }
      }
      catalog.close();
      catalog = null;
      flushChanges();
    } finally {
      abandon();
    }
    if (failure != null) {
      throw failure;
    }
  }

  private void abandon() {
    if (cache != null) {
      cache.clear();
    }
    cache = null;
    catalog = null;
    openTables = null;
    fileStores = null;
    closeFile();
  }

  private void closeFile() {
    try {
      if (file != null) {
        file.close();
      }
    } catch (IOException ignored) {
    }
    file = null;
  }

  private void checkOpen() throws DataSetException {
    if (file == null) {
      DataStoreException.throwDatastoreNotOpen(fileName);
    }
  }

  private void checkWritable() throws DataSetException {
    checkOpen();
    if (readOnly) {
      DataStoreException.throwReadOnly(fileName);
    }
  }

  /**
   * Opens the file on first use: an existing file is opened, a missing one created.
   */
  private void ensureOpen() throws DataSetException {
    if (file == null) {
      if (fileName != null && !readOnly && !new File(fileName).exists()) {
        create();
      } else {
        open();
      }
    }
  }

  /**
   * Writes every changed block and the header to the file.
   */
  public synchronized void flushChanges() throws DataSetException {
    checkOpen();
    if (readOnly) {
      return;
    }
    cache.flush();
    if (headerDirty) {
      writeHeader();
    }
    try {
      if (syncMode != 0) {
        file.getFD().sync();
      }
    } catch (IOException e) {
      DataStoreException.throwWriteBlockFailed(fileName);
    }
    lastSave = System.currentTimeMillis();
  }

  private void writeHeader() throws DataSetException {
    byte[] header = new byte[blockSize];
    NumberCodec.writeInt(header, 0, MAGIC);
    NumberCodec.writeInt(header, 4, VERSION);
    NumberCodec.writeInt(header, 8, blockSize);
    NumberCodec.writeInt(header, 12, catalogRoot);
    NumberCodec.writeInt(header, 16, freeHead);
    NumberCodec.writeInt(header, 20, blockCount);
    if (locale != null) {
      byte[] tag = LocaleUtil.getLocaleName(locale).getBytes(java.nio.charset.StandardCharsets.UTF_8);
      NumberCodec.writeShort(header, 24, tag.length);
      System.arraycopy(tag, 0, header, 26, Math.min(tag.length, 38));
    }
    try {
      file.seek(0);
      file.write(header);
    } catch (IOException e) {
      DataStoreException.throwWriteBlockFailed(fileName);
    }
    headerDirty = false;
  }

  //~ Block I/O ------------------------------------------------------------

  /** Bytes in a block. IndexNode uses one less as its page size. */
  final int getBlockLength() {
    return blockSize;
  }

  final BlockCache getBlockCache() {
    return cache;
  }

  final BlockCache getPageManager() {
    return cache;
  }

  final void readBlockFromFile(int block, byte[] data) throws DataSetException {
    checkOpen();
    if (block < FIRST_BLOCK || block >= blockCount) {
      throw new DataStoreException(DataStoreException.READ_BLOCK_ERROR,
                                   DataStoreMessages.format(30, Integer.toString(block)));
    }
    try {
      long pos = (long) block * blockSize;
      int read = 0;
      if (pos < file.length()) {
        file.seek(pos);
        while (read < data.length) {
          int n = file.read(data, read, data.length - read);
          if (n < 0) {
            break;
          }
          read += n;
        }
      }
      Arrays.fill(data, read, data.length, (byte) 0);
    } catch (IOException e) {
      throw new DataStoreException(DataStoreException.READ_BLOCK_ERROR,
                                   DataStoreMessages.format(44, fileName), e);
    }
    int stored = NumberCodec.readInt(data, 0);
    if (stored != 0 && stored != checksum(data)) {
      throw new DataStoreException(DataStoreException.READ_BLOCK_ERROR,
                                   DataStoreMessages.format(30, Integer.toString(block)));
    }
  }

  final void writeBlockToFile(CacheEntry entry) throws DataSetException {
    entry.flags &= ~CacheEntry.FLAG_DIRTY;
    if (readOnly || entry.key < FIRST_BLOCK) {
      return;
    }
    checkOpen();
    NumberCodec.writeInt(entry.data, 0, checksum(entry.data));
    try {
      file.seek((long) entry.key * blockSize);
      file.write(entry.data);
    } catch (IOException e) {
      DataStoreException.throwWriteBlockFailed(fileName);
    }
  }

  private int checksum(byte[] data) {
    crc.reset();
    crc.update(data, 4, data.length - 4);
    return (int) crc.getValue();
  }

  /**
   * Returns the cache entry of a block, saving changed blocks when the save interval has passed.
   */
  final CacheEntry getPageEntry(int block, StoreAccess owner) throws DataSetException {
    checkOpen();
    if (saveInterval > 0 && !readOnly
        && System.currentTimeMillis() - lastSave >= saveInterval && cache.isIdle()) {
      flushChanges();
    }
    return cache.get(block, owner);
  }

  /**
   * Returns the block's bytes for a change: the block is marked dirty.
   */
  final byte[] getPageData(int block, StoreAccess owner) throws DataSetException {
    return readBlock(block, owner);
  }

  final byte[] readBlock(int block, StoreAccess owner) throws DataSetException {
    CacheEntry entry = getPageEntry(block, owner);
    if (!readOnly) {
      entry.markDirty();
    }
    return entry.data;
  }

  /**
   * Takes a block from the free list, or adds one at the end of the file. Its bytes are zero.
   */
  final int allocateBlock(StoreAccess owner) throws DataSetException {
    checkWritable();
    int block;
    if (freeHead != 0) {
      block = freeHead;
      freeHead = NumberCodec.readInt(cache.get(block, null).data, 4);
    } else {
      block = blockCount++;
    }
    headerDirty = true;
    cache.create(block, owner);
    if (owner != null) {
      // the stream's block count, kept in its catalog row as its size
      owner.ownedBlocks++;
    }
    return block;
  }

  final int allocatePage(StoreAccess owner) throws DataSetException {
    return allocateBlock(owner);
  }

  /**
   * A new stream root block; the owner argument is not used.
   */
  final int nextStreamId(Object owner) throws DataSetException {
    return allocateBlock(null);
  }

  /**
   * Puts a block on the free list. Block numbers outside the data area are ignored.
   */
  final void releaseBlock(int block, StoreAccess owner) throws DataSetException {
    if (block < FIRST_BLOCK || block >= blockCount) {
      return;
    }
    checkWritable();
    CacheEntry entry = cache.get(block, null);
    NumberCodec.writeInt(entry.data, 4, freeHead);
    entry.markDirty();
    freeHead = block;
    headerDirty = true;
    if (owner != null) {
      owner.ownedBlocks--;
    }
  }

  final void freePage(int block, StoreAccess owner) throws DataSetException {
    releaseBlock(block, owner);
  }

  //~ Stream catalog -------------------------------------------------------

  final StreamCatalog getBtree() throws DataSetException {
    ensureOpen();
    return catalog;
  }

  /**
   * Called when a changed stream closes: its catalog row takes the stream's sizes and time, and
   * the cache forgets it.
   */
  final void detachStream(StreamDataSet stream) throws DataSetException {
    if (catalog != null && stream != catalog && catalog.isOpen()) {
      catalog.touchStream(stream);
    }
    if (cache != null) {
      cache.removeOwner(stream);
    }
  }

  /**
   * Completes properties read from a catalog row (name, type, root, metadata) so the stream can
   * be opened: codecs, key layout and blob table.
   */
  final void registerStream(StreamProperties sp, int dataSetType) throws DataSetException {
    sp.dataStore = this;
    sp.dataSetType = dataSetType;
    String[] fields = split(sp.indexName, RS);
    switch (dataSetType) {
      case -32768:
      case -16382:
      case -16380: {
        Column[] columns = decodeColumns(fields, 2);
        int blobRoot = Integer.parseInt(fields[1]);
        tableProperties(sp, columns, new BlobColumn(this, 16, sp.name, blobRoot, sp.rootBlock, 0, 0));
        break;
      }
      case -16377:
      case -16381: {
        String[] spec = split(fields[1], US);
        sp.sortFlags = Integer.parseInt(spec[0]);
        sp.keyFlags = Integer.parseInt(spec[1]);
        sp.caseInsensitive = "1".equals(spec[2]);
        sp.descending = "1".equals(spec[3]);
        // the filter class name of the index
        sp.filterClassName = spec.length > 4 && spec[4].length() > 0 ? spec[4] : null;
        indexProperties(sp, decodeColumns(fields, 2));
        break;
      }
      default: {
        // -16379 and -16378: the row is the data set's columns, no row id
        sp.keyFlags = Integer.parseInt(fields[1]);
        Column[] columns = decodeColumns(fields, 2);
        sp.columns = columns;
        ValueCodec2[] codecs = dataCodecs(columns, 0);
        sp.codecs = codecs;
        sp.keyLength = codecs.length;
        break;
      }
    }
  }

  private void tableProperties(StreamProperties sp, Column[] columns, BlobColumn blob)
      throws DataSetException {
    sp.columns = columns;
    sp.codecs = dataCodecs(columns, 1);
    sp.codecs[0] = new RowIdCodec();
    sp.keyLength = 1;
    sp.firstColumn = 1;
    sp.blobColumn = blob;
    sp.nextRowId = 1L;
  }

  private void indexProperties(StreamProperties sp, Column[] keyColumns) throws DataSetException {
    sp.columns = keyColumns;
    sp.keyColumns = keyColumns;
    Locale keyLocale = sp.getLocale() != null ? sp.getLocale() : locale;
    ValueCodec2[] codecs = new ValueCodec2[keyColumns.length + 1];
    int budget = FieldCodes.maxRowLength(getBlockLength(), false) - 10;
    int strings = 0;
    for (int i = 0; i < keyColumns.length; i++) {
      if (keyColumns[i].getDataType() == Variant.STRING) {
        strings++;
      } else {
        codecs[i] = keyColumns[i].getDataType() == Variant.BIGDECIMAL
            ? new DecimalCodec(keyColumns[i].getScale()) : dataCodec(keyColumns[i], 0);
        budget -= codecs[i].getEncodedSize();
      }
    }
    for (int i = 0; i < keyColumns.length; i++) {
      if (codecs[i] == null) {
        int width = Math.min(192, budget / strings);
        int precision = keyColumns[i].getPrecision();
        if (precision > 0) {
          width = Math.min(width, precision + 3);
        }
        if (localeNeedsCollation(keyLocale)) {
          Collator collator = Collator.getInstance(keyLocale);
          collator.setStrength(sp.caseInsensitive ? Collator.SECONDARY : Collator.TERTIARY);
          codecs[i] = new StringCodec(width, 1, keyLocale, false,
              collator instanceof RuleBasedCollator ? (RuleBasedCollator) collator : null);
        } else {
          codecs[i] = new StringCodec(width, sp.caseInsensitive ? 2 : 0, keyLocale, true, null);
        }
      }
    }
    codecs[keyColumns.length] = new LongColumnCodec();
    sp.codecs = codecs;
    sp.keyLength = codecs.length;
  }

  /**
   * One codec per column, from index first on. String columns share what room the row has
   * left; longer strings go to the blob table.
   */
  private ValueCodec2[] dataCodecs(Column[] columns, int first) throws DataSetException {
    ValueCodec2[] codecs = new ValueCodec2[columns.length + first];
    int budget = FieldCodes.maxRowLength(getBlockLength(), false) - 12 - 2 * (columns.length / 8 + 1);
    int strings = 0;
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getDataType() == Variant.STRING) {
        strings++;
      } else {
        codecs[i + first] = dataCodec(columns[i], 0);
        budget -= codecs[i + first].getEncodedSize();
      }
    }
    for (int i = 0; i < columns.length; i++) {
      if (codecs[i + first] == null) {
        int width = Math.max(8, Math.min(255, budget / strings - 3));
        int precision = columns[i].getPrecision();
        if (precision > 0 && precision < width) {
          width = precision;
        }
        codecs[i + first] = dataCodec(columns[i], width);
      }
    }
    if (budget < 8 * strings) {
      DataStoreException.throwRowTooWide();
    }
    return codecs;
  }

  private ValueCodec2 dataCodec(Column column, int width) {
    switch (column.getDataType()) {
      case Variant.SHORT: return new ShortValueCodec();
      case Variant.INT: return new CompactIntValue();
      case Variant.LONG: return new LongColumnCodec();
      case Variant.FLOAT: return new FloatCodec();
      case Variant.DOUBLE: return new DoubleCodec();
      case Variant.BIGDECIMAL: return new DecimalCodec();
      case Variant.BOOLEAN: return new BooleanCodec();
      case Variant.DATE: return new DateValueCodec();
      case Variant.TIME: return new DateColumn();
      case Variant.TIMESTAMP: return new TimestampColumn();
      case Variant.STRING: return new StringColumn(width, width, localeNeedsCollation(locale));
      case Variant.INPUTSTREAM: return new ValueCodec(5, 5);
      default: return new ObjectCodec();
    }
  }

  /**
   * The row id header of a packed row: its compact long and the two byte status handle.
   */
  static final class RowIdCodec extends LongColumnCodec {
    int getEncodedSize() { return KeyRow.HEADER_LENGTH; }
    int skip(byte[] row, int pos) { return super.skip(row, pos) + 2; }
    int getSkipLength(int pos) { return super.getSkipLength(pos) + 2; }
  }

  /** A date column; DateColumn itself reads a time back. */
  static final class DateValueCodec extends DateColumn {
    int get(int offset, Variant value) {
      int length = super.get(offset, value);
      if (!value.isNull())
        value.setDate(value.getTime().getTime());
      return length;
    }
  }

  //~ Metadata kept in the catalog's index name column ---------------------

  private static String encodeColumn(Column c) {
    return c.getColumnName() + US + c.getDataType() + US + c.getPrecision() + US + c.getScale();
  }

  private static String encodeColumns(String head, Column[] columns) {
    StringBuilder b = new StringBuilder(head);
    for (int i = 0; i < columns.length; i++) {
      b.append(RS).append(encodeColumn(columns[i]));
    }
    return b.toString();
  }

  private static Column[] decodeColumns(String[] fields, int from) {
    Column[] columns = new Column[fields.length - from];
    for (int i = 0; i < columns.length; i++) {
      String[] parts = split(fields[from + i], US);
      Column c = new Column(parts[0], Integer.parseInt(parts[1]));
      c.setPrecision(Integer.parseInt(parts[2]));
      c.setScale(Integer.parseInt(parts[3]));
      columns[i] = c;
    }
    return columns;
  }

  private static String[] split(String text, char separator) {
    Vector<String> parts = new Vector<String>();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == separator) {
        parts.addElement(text.substring(start, i));
        start = i + 1;
      }
    }
    return parts.toArray(new String[parts.size()]);
  }

  /** Calculated values are stored (a restructure computes them again); aggregates are not. */
  private static Column[] persistentColumns(Column[] columns) {
    int count = 0;
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getCalcType() < 2) {
        count++;
      }
    }
    if (count == columns.length) {
      return columns;
    }
    Column[] kept = new Column[count];
    for (int i = 0, j = 0; i < columns.length; i++) {
      if (columns[i].getCalcType() < 2) {
        kept[j++] = columns[i];
      }
    }
    return kept;
  }

  private static String indexSpec(SortDescriptor sd, RowFilterListener filter, int sortFlags,
                                  int indexFlags) {
    return "S" + RS + sortFlags + US + indexFlags + US
        + (sd != null && sd.isCaseInsensitive() ? "1" : "0") + US
        + (sd != null && sd.isDescending() ? "1" : "0") + US
        + (filter != null ? filter.getClass().getName() : "");
  }

  //~ Named file streams ---------------------------------------------------

  /**
   * Opens the named stream of the store for reading. Throws FILE_NOT_FOUND when there is none,
   * STREAM_OPEN_TWICE when it is open already.
   */
  public synchronized FileStream openFileStream(String name) throws DataSetException {
    return new FileStream(fileStore(name, false));
  }

  /**
   * Creates the named stream, replacing one of the same name, and opens it for writing.
   * Throws STREAM_OPEN_TWICE when it is open already.
   */
  public synchronized FileOutStream createFileStream(String name) throws DataSetException {
    return new FileOutStream(new FileStream(fileStore(name, true)));
  }

  private BlobStore fileStore(String name, boolean create) throws DataSetException {
    ensureOpen();
    BlobStore blobStore = fileStores == null ? null : fileStores.find(name);
    if (blobStore != null && blobStore.opened) {
      DataStoreException.throwStreamOpenTwice();
    }
    fileStores = StoreHandleList.remove(fileStores, name);
    StreamProperties sp = catalog.findStream(name, 8192);
    if (create) {
      checkWritable();
      if (sp != null) {
        catalog.deleteStream(name, 8192, sp.rootBlock);
      }
      int root = allocateBlock(null);
      blobStore = new BlobStore(this, 0, name, root, root, 0, 0);
      blobStore.create();
      catalog.addStream(name, 8192, "", root);
    } else {
      if (sp == null) {
        DataStoreException.throwFileNotFound(fileName, name);
      }
      blobStore = new BlobStore(this, 0, name, sp.rootBlock, sp.rootBlock, sp.columnLimit, sp.sizeHint);
    }
    fileStores = StoreHandleList.add(fileStores, new StoreHandleList(blobStore, name));
    return blobStore;
  }

  //~ Opening streams ------------------------------------------------------

  /**
   * Opens the stream of the given type registered under the data set's store name, creating it
   * (with the data set's columns) when the catalog has none. The data set takes the stored
   * columns when it has none of its own.
   */
  final StreamDataSet openBtree(StorageDataSet ds, StoreMatrixData owner, int dataSetType,
                                int flags, int order, boolean immediate) throws DataSetException {
    ensureOpen();
    String name = ds.getStoreName();
    if (name == null) {
      DataStoreException.throwStoreNameNotSet();
    }
    StreamProperties sp = catalog.findStream(name, dataSetType);
    if (sp != null) {
      registerStream(sp, dataSetType);
      Column[] stored = sp.columns;
      if (ds.getColumnCount() == 0) {
        Column[] copies = new Column[stored.length];
        for (int i = 0; i < stored.length; i++) {
          copies[i] = (Column) stored[i].clone();
        }
        ds.setColumns(copies);
      } else if (!columnsMatch(ds, stored, false)) {
        // rows stay in the stored layout, mapped by column name, until the owner restructures
        owner.pendingRestructure = new ColumnMap(ds, stored);
      }
      return new StreamDataSet(sp);
    }
    checkWritable();
    Column[] columns = persistentColumns(ds.getColumns());
    int root = allocateBlock(null);
    int blobRoot = nextStreamId(this);
    BlobColumn blob = new BlobColumn(this, 16, name, blobRoot, root, 0, 0);
    blob.create();
    sp = new StreamProperties();
    sp.dataStore = this;
    sp.name = name;
    sp.dataSetType = dataSetType;
    sp.rootBlock = root;
    sp.locale = ds.getLocale();
    tableProperties(sp, columns, blob);
    StreamDataSet stream = new StreamDataSet();
    stream.create(sp);
    catalog.addStream(name, dataSetType,
        encodeColumns("T" + RS + blobRoot, columns), root);
    return stream;
  }

  /**
   * Opens the stream described by a catalog row.
   */
  private StreamDataSet openStream(StreamProperties sp, DataSetChain table) throws DataSetException {
    registerStream(sp, sp.dataSetType);
    sp.table = table;
    return new StreamDataSet(sp);
  }

  /**
   * Creates and registers a sorted stream: the key columns of sd, then the row id. Type -16381
   * (rows in insert order) has no key columns.
   */
  final StreamDataSet createSortedStream(DataSetChain table, SortDescriptor sd,
      RowFilterListener filter, int sortFlags, int indexFlags, int dataSetType)
      throws DataSetException {
    ensureOpen();
    checkWritable();
    String[] keys = sd == null ? new String[0] : sd.getKeys();
    Column[] keyColumns = new Column[keys.length];
    for (int i = 0; i < keys.length; i++) {
      keyColumns[i] = table.getColumn(keys[i]);
    }
    String meta = encodeColumns(indexSpec(sd, filter, sortFlags, indexFlags), keyColumns);
    int root = allocateBlock(null);
    StreamProperties sp = new StreamProperties();
    sp.name = table.storeName;
    sp.rootBlock = root;
    sp.indexName = meta;
    sp.dataSetType = dataSetType;
    sp.locale = table.locale;
    registerStream(sp, dataSetType);
    sp.columns = keyColumns;
    sp.table = table;
    StreamDataSet stream = new StreamDataSet();
    stream.create(sp);
    catalog.addStream(table.storeName, dataSetType, meta, root);
    return stream;
  }

  /**
   * The stream a new sorted index is built into. It replaces a stored index with the same keys,
   * order and filter.
   */
  final StreamDataSet createSortedIndex(DataSetChain table, SortDescriptor sd,
      RowFilterListener filter, int sortFlags, int indexFlags, int dataSetType)
      throws DataSetException {
    ensureOpen();
    if (dataSetType == -16377) {
      dropIndexStream(table.storeName, sd, filter);
    }
    return createSortedStream(table, sd, filter, sortFlags, indexFlags, dataSetType);
  }

  /**
   * Opens the persistent indexes of one type for a table that is opening: sorted indexes
   * (-16377), open indexes (-16379) or the insert order index (-16381).
   */
  final void openStoredIndexes(TableDataStore tds, int dataSetType) throws DataSetException {
    DataSetChain table = tds.tableDescriptor;
    if (table == null || catalog == null) {
      return;
    }
    String name = table.storeName;
    Vector<StreamProperties> found = new Vector<StreamProperties>();
    StreamProperties sp = catalog.findStream(name, dataSetType);
    while (sp != null && sp.dataSetType == dataSetType && MatrixData.storeNameEquals(sp.name, name)) {
      found.addElement(sp);
      sp = catalog.findCurrentStream();
    }
    for (int i = 0; i < found.size(); i++) {
      sp = found.elementAt(i);
      if (isIndexOpen(tds, sp.rootBlock)) {
        continue;
      }
      StreamDataSet stream = openStream(sp, table);
      if (dataSetType == -16379) {
        tds.addOpenIndex(sp.columns, sp.keyFlags, stream);
      } else if (dataSetType == -16381) {
        SortDescriptor none = new SortDescriptor(new String[0]);
        tds.addIndex(new FilteredKeyIndex(table, tds, stream, null, null, none, 4, 1), 4);
        return;
      } else {
        String[] keys = new String[sp.columns.length];
        for (int k = 0; k < keys.length; k++) {
          keys[k] = sp.columns[k].getColumnName();
        }
        SortDescriptor sd = keys.length == 0 ? null
            : new SortDescriptor(keys, sp.caseInsensitive, sp.descending);
        tds.addIndex(new FilteredKeyIndex(table, tds, stream, sp.filterClassName, null, sd,
            sp.sortFlags, sp.keyFlags), sp.sortFlags);
      }
    }
  }

  private static boolean isIndexOpen(TableDataStore tds, int root) {
    for (int i = 0; tds.indexes != null && i < tds.indexesLength; i++) {
      Object index = tds.indexes[i];
      if (index instanceof DirectRowIndex && ((DirectRowIndex) index).btree != null
          && ((DirectRowIndex) index).btree.rootBlock == root) {
        return true;
      }
    }
    if (tds.insertIndex instanceof DirectRowIndex && ((DirectRowIndex) tds.insertIndex).btree != null
        && ((DirectRowIndex) tds.insertIndex).btree.rootBlock == root) {
      return true;
    }
    return false;
  }

  /**
   * The stream of an open index (-16379) over the data set's columns, created when missing.
   */
  final StreamDataSet getStreamFor(StorageDataSet ds, int rs, int dataSetType)
      throws DataSetException {
    ensureOpen();
    Column[] columns = persistentColumns(ds.getColumns());
    String meta = encodeColumns("I" + RS + rs, columns);
    String name = ds.getStoreName();
    StreamProperties sp = catalog.findStream(name, dataSetType);
    while (sp != null && sp.dataSetType == dataSetType && MatrixData.storeNameEquals(sp.name, name)) {
      if (meta.equals(sp.indexName)) {
        registerStream(sp, dataSetType);
        return new StreamDataSet(sp);
      }
      sp = catalog.findCurrentStream();
    }
    checkWritable();
    int root = allocateBlock(null);
    sp = new StreamProperties();
    sp.name = name;
    sp.rootBlock = root;
    sp.indexName = meta;
    registerStream(sp, dataSetType);
    StreamDataSet stream = new StreamDataSet();
    stream.create(sp);
    catalog.addStream(name, dataSetType, meta, root);
    return stream;
  }

  /**
   * The fetch index stream (-16378) of the data set, created when missing.
   */
  final StreamDataSet getIndexStream(StorageDataSet ds, int rs) throws DataSetException {
    StreamDataSet stream = getFetchStream(ds.getStoreName());
    return stream != null ? stream : getStreamFor(ds, rs, -16378);
  }

  /**
   * The stored fetch index stream of a table, or null.
   */
  final StreamDataSet getFetchStream(String tableName) throws DataSetException {
    ensureOpen();
    StreamProperties sp = catalog.findStream(tableName, -16378);
    if (sp == null) {
      return null;
    }
    registerStream(sp, -16378);
    return new StreamDataSet(sp);
  }

  //~ Dropping, renaming and deleting streams ------------------------------

  /**
   * Removes the stream from the catalog; its blocks are freed when the store closes.
   */
  final boolean dropIndexStream(String storeName, StreamDataSet stream) throws DataSetException {
    checkWritable();
    return catalog.deleteStream(storeName, stream.dataSetType, stream.getRootBlock());
  }

  /**
   * Drops the stored sorted index with these keys, order and filter class.
   */
  final boolean dropIndexStream(String storeName, SortDescriptor sort, RowFilterListener filter)
      throws DataSetException {
    checkWritable();
    String[] keys = sort == null ? new String[0] : sort.getKeys();
    StreamProperties sp = catalog.findStream(storeName, -16377);
    while (sp != null && sp.dataSetType == -16377 && MatrixData.storeNameEquals(sp.name, storeName)) {
      String[] fields = split(sp.indexName, RS);
      String[] spec = split(fields[1], US);
      boolean same = fields.length - 2 == keys.length
          && "1".equals(spec[2]) == (sort != null && sort.isCaseInsensitive())
          && "1".equals(spec[3]) == (sort != null && sort.isDescending())
          && (spec.length > 4 ? spec[4] : "").equals(filter == null ? "" : filter.getClass().getName());
      for (int i = 0; same && i < keys.length; i++) {
        same = split(fields[i + 2], US)[0].equalsIgnoreCase(keys[i]);
      }
      if (same) {
        return catalog.deleteStream(storeName, -16377, sp.rootBlock);
      }
      sp = catalog.findCurrentStream();
    }
    return false;
  }

  final boolean exists(String storeName, int dataSetType) throws DataSetException {
    ensureOpen();
    return catalog.exists(storeName, dataSetType);
  }

  /**
   * Deletes the named stream, or the table with all its companion streams, after closing the
   * data sets open on it. The directory keeps the rows (state 4) until the store compacts on
   * close; until then undeleteStream brings them back.
   */
  public void deleteStream(String storeName) throws DataSetException {
    ensureOpen();
    checkWritable();
    if (openTables != null) {
      openTables.close(storeName);
    }
    if (fileStores != null) {
      fileStores.close(storeName);
    }
    catalog.deleteStream(storeName);
  }

  /**
   * Brings back the deleted stream or table of a directory row (see openDirectory), with the
   * companions deleted along with it. Throws NAME_NOT_UNIQUE when a live stream has its name.
   */
  public boolean undeleteStream(borland.jbcl.dataset.ReadRow directoryRow)
      throws DataSetException {
    ensureOpen();
    checkWritable();
    return catalog.undeleteStream(directoryRow.getString("StoreName"),
        directoryRow.getInt("Id"));
  }

  /**
   * Opens the directory of the store: a read-only data set with one row per stream and the
   * columns State (1 live, 4 deleted), DelTime, StoreName, Type, Id (root block), IndexName,
   * Int, Time (last change), Size (bytes) and TableId (blob table). It follows the changes of the
   * store.
   */
  public StorageDataSet openDirectory() throws DataSetException {
    StorageDataSet ds = new borland.jbcl.dataset.TableDataSet();
    ds.setColumns(new Column[] {
        new Column("State", Variant.SHORT), new Column("DelTime", Variant.LONG),
        new Column("StoreName", Variant.STRING), new Column("Type", Variant.SHORT),
        new Column("Id", Variant.INT), new Column("IndexName", Variant.STRING),
        new Column("Int", Variant.INT), new Column("Time", Variant.LONG),
        new Column("Size", Variant.LONG), new Column("TableId", Variant.LONG)});
    ds.setStore(new StreamStore(this, ds, ds.getColumns()));
    ds.open();
    changeListener = ds;
    return ds;
  }

  final boolean renameStream(String storeName, int dataSetType, int rootBlock, String newName)
      throws DataSetException {
    checkWritable();
    return catalog.renameStream(storeName, dataSetType, rootBlock, newName);
  }

  //~ Data sets ------------------------------------------------------------

  /**
   * Returns the table data of the data set's store name, opening it on first use. Further data
   * sets with matching columns share it.
   */
  public synchronized MatrixData open(StorageDataSet ds, MatrixData currentData, int indexType,
      int mode, AggManager aggManager, boolean immediate) throws DataSetException {
    ensureOpen();
    String name = ds.getStoreName();
    if (name == null) {
      DataStoreException.throwStoreNameNotSet();
    }
    DataSetChain chain = openTables == null ? null : openTables.find(name);
    if (chain != null && chain.getResource() != null) {
      if (!chain.containsDataSet(ds)) {
        if (!chain.matchesDataSet(this, ds)) {
          DataStoreException.throwAlreadyOpen(name);
        }
        chain.addDataSet(ds);
      }
      return chain.getResource();
    }
    if (chain != null) {
      openTables = DataSetChain.remove(openTables, name);
    }
    if (readOnly && !catalog.exists(name, -32768)) {
      DataStoreException.throwReadOnly(name);
    }
    TableDataStore table = new TableDataStore(this, name, ds.isResolvable());
    chain = new DataSetChain();
    chain.init(ds);
    chain.resource = table;
    table.tableDescriptor = chain;
    table.openData(ds, immediate);
    openTables = DataSetChain.add(openTables, chain);
    DesignerHelp.attach(this, ds);
    return table;
  }

  public MatrixData closeDataSet(StorageDataSet ds, int mode, AggManager aggManager,
      StorageDataSet dependentDataSet, int dependentCount) throws DataSetException {
    closeDataSet(ds, dependentCount, mode, false);
    return null;
  }

  /**
   * Gives a data set back. Mode 7 (the data set closes) closes the table data once no other
   * data set uses it.
   */
  final synchronized void closeDataSet(StorageDataSet ds, int count, int mode, boolean keep)
      throws DataSetException {
    DataSetChain chain = openTables == null ? null : openTables.find(ds.getStoreName());
    if (chain == null || !chain.containsDataSet(ds)) {
      return;
    }
    if (chain.close(ds, mode) == 0) {
      openTables = DataSetChain.remove(openTables, chain.storeName);
    }
    if (file != null && !readOnly && syncMode != 0) {
      flushChanges();
    }
  }

  /**
   * True when each stored column has the same name and type as the data set's column at that
   * position; aggregated columns of the data set are not stored. With strict, precision and
   * scale must match too.
   */
  final boolean columnsMatch(StorageDataSet ds, Column[] columns, boolean strict) {
    Column[] mine = persistentColumns(ds.getColumns());
    if (mine.length != columns.length) {
      return false;
    }
    for (int i = 0; i < mine.length; i++) {
      if (!sameColumn(mine[i], columns[i], strict)) {
        return false;
      }
    }
    return true;
  }

  private static boolean sameColumn(Column a, Column b, boolean strict) {
    return a.getColumnName().equalsIgnoreCase(b.getColumnName())
        && a.getDataType() == b.getDataType()
        && (!strict || (a.getPrecision() == b.getPrecision() && a.getScale() == b.getScale()));
  }

  public void updateProperties(StorageDataSet ds) throws DataSetException {
    ensureOpen();
    checkWritable();
    String name = ds.getStoreName();
    StreamProperties sp = catalog.findStream(name, -32768);
    if (sp != null) {
      String blobRoot = split(sp.indexName, RS)[1];
      catalog.updateProperties(name, -32768,
          encodeColumns("T" + RS + blobRoot, persistentColumns(ds.getColumns())));
    }
  }

  /**
   * Deletes the rows of the data set's table by dropping its streams; the next open creates
   * them again.
   */
  public void empty(StorageDataSet ds) throws DataSetException {
    delete(ds);
  }

  public void attach(StorageDataSet ds) throws DataSetException {
    DesignerHelp.attach(this, ds);
  }

  public void delete(StorageDataSet ds) throws DataSetException {
    ensureOpen();
    checkWritable();
    deleteStream(ds.getStoreName());
  }

  public boolean exists(StorageDataSet ds) throws DataSetException {
    return exists(ds.getStoreName(), -32768);
  }

  /**
   * In design time, the data set is served by the store shared for the same file.
   */
  public Store opening(StorageDataSet ds) {
    if (designTime) {
      DataStore shared = DesignerHelp.findDataStore(this);
      if (shared != null) {
        return shared;
      }
    }
    return this;
  }

  public StoreInternals getStoreInternals() {
    return this;
  }

  /**
   * Renames a table and all its companion streams. Throws NAME_NOT_UNIQUE when a live stream has
   * the new name.
   */
  public void rename(String oldName, String newName) throws DataSetException {
    ensureOpen();
    checkWritable();
    if (!MatrixData.storeNameEquals(oldName, newName) && catalog.findStream(newName) != null) {
      DataStoreException.throwNameNotUnique(newName);
    }
    if (openTables != null) {
      openTables.rename(oldName, newName);
    }
    if (fileStores != null) {
      fileStores.rename(oldName, newName);
    }
    catalog.renameStream(oldName, newName);
  }

  public boolean isDataStore() {
    return true;
  }

  //~ Statics --------------------------------------------------------------

  /** Table rows and their update and delete images carry row ids. */
  static final boolean hasRowIds(int dataSetType) {
    return dataSetType == -32768 || dataSetType == -16382 || dataSetType == -16380;
  }

  /** Rows of these streams start with a compact row id and a status handle. */
  static final boolean isPackedKind(int dataSetType) {
    return hasRowIds(dataSetType);
  }

  static final boolean isBlankTag(String tag) {
    return tag == null || tag.trim().length() == 0;
  }

  /** Strings of locales other than English are ordered by a collator. */
  static final boolean localeNeedsCollation(Locale locale) {
    return locale != null && !locale.getLanguage().equals("en") && locale.getLanguage().length() > 0;
  }
}
