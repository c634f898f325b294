/*
 * Keeps a catalog of the data store's streams as rows in a keyed stream, one row per stream, led
 * by the key columns State, DelTime, StoreName, Type and Id, then an index name and four further
 * columns. Lookups write a key prefix into the shared rowVariants buffer through setKey, position
 * keyCursor with findKey, and read the found row back into that same buffer. Deleting only marks a
 * row with State 4 and a negated timestamp; undeleteStream can bring such rows back, and
 * compactIfNeeded later purges them one at a time. Row changes other than touchStream's go through
 * update, which removes the old key and appends the rewritten row.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ReadRow;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.util.Variant;

class StreamCatalog extends StreamDataSet {
  /**
   * Each KIND_ value serves as a column position in rowVariants and as the count of leading key
   * columns passed to setKey; KIND_STREAM (1) is also the State value of a live row.
   */
  private static final int KIND_NONE = 0;
  private static final int KIND_STREAM = 1;
  private static final int KIND_INDEX = 2;
  private static final int KIND_ALIAS = 3;
  private static final int KIND_EMPTY = 4;
  private static final int KIND_LOCK = 5;
  private static final int KIND_SIZE = 6;
  private static final int KIND_TIME = 7;
  private static final int KIND_FLAGS = 8;
  private static final int KIND_VERSION = 9;
  /**
   * Equal to KIND_LOCK, so five-column keys and column 5, the index name, can be named either way.
   */
  private static final int KIND_BLOCK = KIND_LOCK;

  /**
   * Key cursor of this stream, taken in init; every read of a found row goes through it.
   */
  private KeyRow keyCursor;
  /**
   * Shared buffer of ten values made by createCodecs; each lookup overwrites it with a key and
   * then with the row found, so its contents hold only until the next call.
   */
  private RowVariant[] rowVariants;
  private int sequence;
  /**
   * Last value handed out by nextTimestamp; starts at zero.
   */
  private long lastTimestamp;
  /**
   * Set by init and by each logical delete; cleared only when purgeStream finds no row left in
   * State 4.
   */
  private boolean needsCompaction;
  private boolean inWrite;
  private StreamDataSet parentStream;
  /**
   * Second row buffer, made lazily by ensureScratch, that holds the rewritten row passed to
   * update.
   */
  RowVariant[] scratchVariants;
  RowVariant[] spareVariants;

  /**
   * Builds ten codecs in the same column order as createRowVariants and, as a side effect,
   * allocates rowVariants, so it must run (inside open or create) before any setKey call.
   */
  private ValueCodec2[] createCodecs(DataStore dataStore) throws DataSetException {
    boolean needsCollation = DataStore.localeNeedsCollation(dataStore.getLocale());

    ValueCodec2[] codecs = new ValueCodec2[10];

    codecs[0] = new ShortValueCodec();
    codecs[1] = new LongColumnCodec();
    codecs[2] = new StringCodec(192, 6, null, true, null);
    codecs[3] = new ShortValueCodec();
    codecs[4] = new CompactIntValue();

    int blockSize = dataStore.getBlockSize();
    // Limit for column 5: block size times 64 up to a block size of 4, otherwise 256; a block size
    // of 2 gives 128, while 4 and 8 both give 256.
    int maxSize = blockSize <= 4 ? blockSize * 64 : 256;
    codecs[5] = new StringColumn(maxSize, maxSize, needsCollation);
    codecs[6] = new CompactIntValue();
    codecs[7] = new LongValue();
    codecs[8] = new LongValue();
    codecs[9] = new LongValue();

    rowVariants = createRowVariants();
    return codecs;
  }

  private final RowVariant[] createRowVariants() {
    RowVariant[] variants = new RowVariant[10];
    variants[0] = new RowVariant(Variant.SHORT);
    variants[1] = new RowVariant(Variant.LONG);
    variants[2] = new RowVariant(Variant.STRING);
    variants[3] = new RowVariant(Variant.SHORT);
    variants[4] = new RowVariant(Variant.INT);
    variants[5] = new RowVariant(Variant.STRING);
    variants[6] = new RowVariant(Variant.INT);
    variants[7] = new RowVariant(Variant.LONG);
    variants[8] = new RowVariant(Variant.LONG);
    variants[9] = new RowVariant(Variant.LONG);
    return variants;
  }

  void open(DataStore dataStore, int catalogRoot) throws DataSetException {
    // Opening uses stream id 3 for the catalog's blob column, whereas create takes a fresh id from
    // nextStreamId and creates that column before the stream.
    StreamProperties props = new StreamProperties(
        dataStore, null, 0, 16, catalogRoot, KIND_BLOCK, createCodecs(dataStore),
        4, catalogRoot, 0, new BlobColumn(dataStore, 16, null, 3, catalogRoot, 0, 0),
        0L, 0);
    open(props);
    init();
  }

  void create(DataStore dataStore, int catalogRoot) throws DataSetException {
    int nextStreamId = dataStore.nextStreamId(dataStore);
    BlobColumn blobColumn = new BlobColumn(
        dataStore, 16, null, nextStreamId, catalogRoot, 0, 0);
    blobColumn.create();

    StreamProperties props = new StreamProperties(
        dataStore, null, 0, 16, catalogRoot, KIND_BLOCK, createCodecs(dataStore),
        4, catalogRoot, 0, blobColumn, 0L, 0);
    create(props);
    init();
  }

  private void init() throws DataSetException {
    keyCursor = getKey();
    // Set so that the first compactIfNeeded call looks for rows in State 4.
    needsCompaction = true;
  }

  final boolean blockReloaded(CacheEntry entry) throws DataSetException {
    // Entries whose key is not rootBlock report true without consulting the superclass.
    return entry.key != rootBlock || super.blockReloaded(entry);
  }

  final int nextSequence() {
    // Pre-increment, so the first call returns 1.
    sequence++;
    return sequence;
  }

  private void setKey(int keyLength, int state, long timestamp,
      String storeName, int dataSetType) throws DataSetException {
    // Short form for keys of at most four columns; Id is filled with 0 and the index name with an
    // empty string.
    setKey(keyLength, state, timestamp, storeName, dataSetType, 0, "");
  }

  private void setKey(int keyLength, int state, long timestamp,
      String storeName, int dataSetType, int rootBlock, String indexName)
      throws DataSetException {
    // Column 0 takes State and column 1 DelTime; the KIND_ names are used here only as positions.
    rowVariants[KIND_NONE].setShort((short) state);
    rowVariants[KIND_STREAM].setLong(timestamp);
    rowVariants[KIND_INDEX].setString(storeName);
    rowVariants[KIND_ALIAS].setShort((short) dataSetType);
    rowVariants[KIND_EMPTY].setInt(rootBlock);
    rowVariants[KIND_LOCK].setString(indexName);

    // keyLength counts columns. addStream passes rowVariants.length to write the whole row.
    writeRow(rootBlock, rowVariants, keyLength);
  }

  void addStream(String storeName, int dataSetType, String indexName, int rootBlock)
      throws DataSetException {
    // Columns 6 to 9 of a new row start empty, not with the values of the row read last.
    for (int i = KIND_SIZE; i < rowVariants.length; i++) {
      rowVariants[i].setUnassignedNull();
    }
    setKey(rowVariants.length, KIND_STREAM, 0L, storeName, dataSetType, rootBlock, indexName);
    addRowAppend(false);
    processDataChanged();
  }

  private final void copyVariants(RowVariant[] src, RowVariant[] dest) {
    for (int i = 0; i < src.length; i++) {
      dest[i].setVariant(src[i]);
    }
  }

  private final void ensureScratch() {
    if (scratchVariants == null) {
      scratchVariants = createRowVariants();
    }
  }

  final boolean touchStream(StreamDataSet stream) throws DataSetException {
    if (stream.storeName != null) {
      // Full five-column key of a live row (State 1, DelTime 0) built from the stream's name, type
      // and root block.
      setKey(KIND_BLOCK, KIND_STREAM, 0L, stream.storeName, stream.dataSetType, stream.rootBlock, "");

      if (findKey(keyRow) == 513) {
        // The size and time columns are overwritten in place at offsets from
        // computeVariantOffsets, without update's delete and re-add, so the page is flagged dirty
        // directly.
        blockCursor.page.flags |= CacheEntry.FLAG_DIRTY;
        keyRow.computeVariantOffsets(rowVariants, rowVariants.length);
        RowVariant target = rowVariants[KIND_FLAGS];

        if (stream.dataSetType == 8192) {
          target.setLong(stream.bufferSize);
          keyRow.writeVariant(KIND_FLAGS, target, target.offset);
        } else {
          // Widened to long before multiplying: 1,000,000 owned blocks of 4096 bytes give
          // 4,096,000,000, which is past the int range.
          target.setLong((long) stream.ownedBlocks * store.blockSize);
          keyRow.writeVariant(KIND_FLAGS, target, target.offset);

          if (stream.keyRow.storage != null) {
            target = rowVariants[KIND_VERSION];
            // Stored as a byte count; readStreamProperties divides it by blockSize again to get
            // tableId.
            target.setLong((long) stream.keyRow.storage.getRootBlock() * store.blockSize);
            keyRow.writeVariant(KIND_VERSION, target, target.offset);
          }
        }

        long now = System.currentTimeMillis() - Variant.getTimeZoneOffset();
        target = rowVariants[KIND_TIME];
        target.setLong(now);
        keyRow.writeVariant(KIND_TIME, target, target.offset);
        return true;
      }
    }
    return false;
  }

  final void renameStream(String oldName, String newName) throws DataSetException {
    if (!MatrixData.storeNameEquals(oldName, newName)) {
      short type = rename(oldName, newName);

      // Other rows can share the old name, so renaming repeats until rename() reports 0. A table's
      // rows all have negative types, and the key order puts a companion before the -32768 row.
      if (type < 0) {
        while (rename(oldName, newName) != 0) {
        }
      }

      if (type != 0) {
        processDataChanged();
      }
    }
  }

  private final short rename(String oldName, String newName) throws DataSetException {
    short type = 0;

    if (oldName != null) {
      ensureScratch();
      // Three-column key of State 1, DelTime 0 and the name, so a live row with that name matches
      // whatever its type.
      setKey(KIND_ALIAS, KIND_STREAM, 0L, oldName, 0);

      if ((findKey(keyRow) & 768) == 768) {
        type = renameRow(oldName, newName);
      }
    }
    return type;
  }

  final boolean renameStream(String storeName, int dataSetType, int rootBlock, String newName)
      throws DataSetException {
    if (storeName != null) {
      ensureScratch();
      setKey(KIND_LOCK, KIND_STREAM, 0L, storeName, dataSetType, rootBlock, null);

      if ((findKey(keyRow) & 513) == 513) {
        renameRow(storeName, newName);
        processDataChanged();
        return true;
      }
    }
    return false;
  }

  private final short renameRow(String oldName, String newName) throws DataSetException {
    // Reads the found row into rowVariants, copies it to scratchVariants with the new name, and
    // returns the old row's Type.
    keyCursor.readVariantsLength(rowVariants, rowVariants.length);
    short dataSetType = rowVariants[KIND_ALIAS].getShort();

    copyVariants(rowVariants, scratchVariants);
    scratchVariants[KIND_INDEX].setString(newName);
    update(rowVariants, scratchVariants);
    return dataSetType;
  }

  private void update(RowVariant[] oldRow, RowVariant[] newRow) throws DataSetException {
    // Id is read from rowVariants, which every caller passes as oldRow.
    long rootBlock = rowVariants[KIND_EMPTY].getInt();
    // The row is found by its old five-column key, that key is deleted, and the full new row is
    // written and appended so it lands at its new key position.
    writeRow(rootBlock, oldRow, KIND_LOCK);
    deleteKey();
    writeRow(rootBlock, newRow, newRow.length);
    addRowAppend(false);
  }

  final void removeStream(String storeName, StreamDataSet stream) throws DataSetException {
    setKey(KIND_LOCK, KIND_STREAM, 0L, storeName, stream.dataSetType, stream.getRootBlock(), "");

    if (findKey(keyRow) == 513) {
      keyCursor.readVariantsLength(rowVariants, rowVariants.length);
      delete(rowVariants, nextTimestamp());
    }
  }

  void deleteStream(String storeName) throws DataSetException {
    long timestamp = nextTimestamp();
    // Type 8192 is tried first; only when no live row of that type exists are a -32768 row and its
    // companions deleted.
    boolean deleted = delete(storeName, 8192, timestamp);

    if (!deleted) {
      deleted = delete(storeName, -32768, timestamp);

      if (deleted) {
        // companion entries are stamped one tick before the main entry
        timestamp--;
        // undeleteStream finds these companions again by this one-tick gap between their stamp and
        // the main row's.
        delete(storeName, -16382, timestamp);
        delete(storeName, -16380, timestamp);
        delete(storeName, -16381, timestamp);

        // Types -16377 and -16379 are removed repeatedly until none is found; matchesType keeps
        // undeleteStream from restoring them.
        while (delete(storeName, -16377, timestamp)) {
        }
        while (delete(storeName, -16379, timestamp)) {
        }
        delete(storeName, -16378, timestamp);
      }
    }

    if (deleted) {
      processDataChanged();
    }
  }

  private boolean delete(String storeName, int dataSetType, long timestamp) throws DataSetException {
    // Four-column key of a live row: State 1, DelTime 0, the name and the type.
    setKey(KIND_EMPTY, KIND_STREAM, 0L, storeName, dataSetType);

    if ((findKey(keyRow) & 768) == 768) {
      keyCursor.readVariantsLength(rowVariants, rowVariants.length);
      delete(rowVariants, timestamp);
      return true;
    }
    return false;
  }

  final boolean deleteStream(String storeName, int dataSetType, int rootBlock)
      throws DataSetException {
    setKey(KIND_LOCK, KIND_STREAM, 0L, storeName, dataSetType, rootBlock, null);

    if (findKey(keyRow) == 513) {
      keyCursor.readVariantsLength(rowVariants, rowVariants.length);
      delete(rowVariants, nextTimestamp());
      processDataChanged();
      return true;
    }
    return false;
  }

  // Timestamps handed out here always increase.
  private final long nextTimestamp() {
    long now = System.currentTimeMillis() - Variant.getTimeZoneOffset();
    // The clock is used only when it is more than one above the last stamp; otherwise the stamp
    // grows by 2, so timestamp - 1 given to companions stays above every earlier stamp. With
    // lastTimestamp 1000 and a clock reading of 1000 the result is 1002, and companions get 1001.
    if (now - 1 > lastTimestamp) {
      lastTimestamp = now;
    } else {
      lastTimestamp += 2L;
    }
    return lastTimestamp;
  }

  private void delete(RowVariant[] row, long timestamp) throws DataSetException {
    ensureScratch();
    copyVariants(row, scratchVariants);
    // DelTime is stored negated: a stamp of 1002 becomes -1002, and companions stamped 1001 get
    // -1001. State 4 is what purgeStream and undeleteStream search for.
    scratchVariants[KIND_STREAM].setLong(-timestamp);
    scratchVariants[KIND_NONE].setShort((short) 4);
    update(row, scratchVariants);
    needsCompaction = true;
  }

  void updateProperties(String storeName, int dataSetType, String indexName)
      throws DataSetException {
    ensureScratch();
    setKey(KIND_EMPTY, KIND_STREAM, 0L, storeName, dataSetType);

    if ((findKey(keyRow) & 768) == 768) {
      keyCursor.readVariantsLength(rowVariants, rowVariants.length);
      copyVariants(rowVariants, scratchVariants);
      // Only the index name in column 5 changes, but it still goes through update's delete and
      // re-add.
      scratchVariants[KIND_BLOCK].setString(indexName);
      update(rowVariants, scratchVariants);
      processDataChanged();
    }
  }

  StreamProperties findStream(String storeName, int dataSetType, int rootBlock)
      throws DataSetException {
    setKey(KIND_LOCK, KIND_STREAM, 0L, storeName, dataSetType, rootBlock, null);

    if (findKey(keyRow) == 513) {
      return readStreamProperties();
    }
    return null;
  }

  final boolean exists(String storeName, int dataSetType) throws DataSetException {
    setKey(KIND_EMPTY, KIND_STREAM, 0L, storeName, dataSetType);
    return (findKey(keyRow) & 768) == 768;
  }

  StreamProperties findStream(String storeName) throws DataSetException {
    setKey(KIND_ALIAS, KIND_STREAM, 0L, storeName, 0);

    if ((findKey(keyRow) & 768) == 768) {
      return readStreamProperties();
    }
    return null;
  }

  StreamProperties findStream(String storeName, int dataSetType) throws DataSetException {
    setKey(KIND_EMPTY, KIND_STREAM, 0L, storeName, dataSetType);

    if ((findKey(keyRow) & 768) == 768) {
      return readStreamProperties();
    }
    return null;
  }

  private final void setKey(int keyLength, ReadRow row) throws DataSetException {
    // Takes the key values from a row by the column names State, DelTime, StoreName, Type and Id.
    setKey(keyLength, row.getShort("State"), row.getLong("DelTime"), row.getString("StoreName"),
        row.getShort("Type"), row.getInt("Id"), null);
  }

  final StreamProperties findStream(ReadRow row) throws DataSetException {
    setKey(KIND_LOCK, row);
    if (findKey(keyRow) == 513) {
      return readStreamProperties();
    }
    return null;
  }

  StreamProperties findCurrentStream() throws DataSetException {
    // Moves keyCursor to the next row and reads it when the status has both 768 bits set;
    // otherwise returns null.
    int status = advanceRow();

    if ((status & 768) == 768) {
      return readStreamProperties();
    }
    return null;
  }

  private final StreamProperties readStreamProperties() throws DataSetException {
    StreamProperties sp = new StreamProperties();
    // Re-reads the current row into rowVariants, so it can be called straight after a successful
    // findKey.
    keyCursor.readVariantsLength(rowVariants, rowVariants.length);
    sp.name = rowVariants[KIND_INDEX].getString();
    sp.dataSetType = rowVariants[KIND_ALIAS].getShort();

    if (sp.dataSetType == 8192) {
      // For type 8192, column 8 holds a byte size used as sizeHint; for other types, columns 8 and
      // 9 hold byte counts that are divided back into block counts, the reverse of touchStream.
      sp.sizeHint = (int) rowVariants[KIND_FLAGS].getLong();
    } else {
      sp.options = (int) (rowVariants[KIND_FLAGS].getLong() / store.blockSize);
      sp.tableId = (int) (rowVariants[KIND_VERSION].getLong() / store.blockSize);
    }

    sp.rootBlock = rowVariants[KIND_EMPTY].getInt();
    sp.indexName = rowVariants[KIND_BLOCK].getString();
    return sp;
  }

  final boolean compactIfNeeded() throws DataSetException {
    // Skipped while changes are pending or a key row is being written. Each call purges at most
    // one row and returns true, and needsCompaction is cleared only once purgeStream finds nothing
    // in State 4, so repeated calls remove the deleted rows one by one.
    if (needsCompaction && !hasPendingChanges() && !inWrite) {
      if (!purgeStream(4)) {
        needsCompaction = false;
      }
      return true;
    }
    return false;
  }

  private final boolean purgeStream(int state) throws DataSetException {
    // A one-column key finds the first row in the given state, whatever its name.
    setKey(KIND_STREAM, state, 0L, "", 0);

    if ((findKey(keyRow) & 768) == 768) {
      keyCursor.readVariantsLength(rowVariants, rowVariants.length);
      short dataSetType = rowVariants[KIND_ALIAS].getShort();
      StreamProperties sp = readStreamProperties();
      StreamDataSet stream = null;

      // Type 8192 rows are reopened through a BlobStore; other types are registered with the store
      // and opened as a StreamDataSet, so that the stream's data can be cleared before its row is
      // removed.
      if (dataSetType == 8192) {
        StreamOwner blobStore = new BlobStore(
            store, 0, rowVariants[KIND_INDEX].getString(),
            sp.rootBlock, sp.rootBlock, sp.columnLimit, sp.sizeHint);
        blobStore.open();
        stream = blobStore.dataSet;
      } else {
        store.registerStream(sp, dataSetType);
        stream = new StreamDataSet(sp);
      }

      try {
        // If clearing is incomplete or another write has started, the row stays in State 4 and a
        // later call tries again.
        if (!stream.clearAll() || hasPendingChanges() || inWrite) {
          return true;
        }

        stream.destroy();
        // The catalog row is deleted only after the stream is destroyed, and the finally block
        // closes the stream on every path.
        writeRow(rowVariants[KIND_EMPTY].getInt(), rowVariants, KIND_LOCK);
        deleteKey();
        return true;
      } finally {
        stream.close();
      }
    }
    return false;
  }

  // inWrite keeps compaction from running while a key row is written.
  private final void writeRow(long rowIndex, RowVariant[] row, int keyLength)
      throws DataSetException {
    inWrite = true;
    keyCursor.writeKeyRow(rowIndex, row, keyLength);
    inWrite = false;
  }

  private final void processDataChanged() throws DataSetException {
    if (store.changeListener != null) {
      MatrixData.processDataChanged(store.changeListener);
    }
  }

  final boolean undeleteStream(String alias, int rootBlock) throws DataSetException {
    int matchCount = 0;
    short lastType = 0;

    // A live row already using the name blocks the restore with a name-not-unique error.
    setKey(KIND_ALIAS, KIND_STREAM, 0L, alias, 0);

    if ((findKey(keyRow) & 768) == 768) {
      DataStoreException.throwNameNotUnique(alias);
    }

    if (alias != null) {
      ensureScratch();
      long lastDelTime = 0L;
      // One-column key: the search starts at the first State 4 row of any name and skips rows
      // until Id equals rootBlock and the name matches.
      setKey(KIND_STREAM, 4, 0L, alias, 0);
      int status = findKey(keyRow);

      while (true) {
        keyCursor.readVariantsLength(rowVariants, rowVariants.length);

        // When the status lacks the 768 bits, nothing is restored and the loop ends at the break
        // below.
        if ((status & 768) == 768) {
          if (rowVariants[KIND_EMPTY].getInt() != rootBlock
              || !MatrixData.storeNameEquals(
              rowVariants[KIND_INDEX].getString(), alias)) {
            status = advanceRow();
            continue;
          }

          lastType = rowVariants[KIND_ALIAS].getShort();
          lastDelTime = rowVariants[KIND_STREAM].getLong();
          markLive(lastType);
          matchCount++;
        }

        // A restored -32768 row brings back its companions, whose stored DelTime is one above the
        // main row's; for example -1002 gives -1001.
        if (matchCount > 0 && lastType == -32768) {
          boolean restartSearch = true;
          lastDelTime++;

          while (true) {
            int nextStatus;
            // markLive deletes and re-adds each row, so after a restore the scan starts again from
            // the first State 4 row instead of advancing.
            if (restartSearch) {
              setKey(KIND_STREAM, 4, 0L, alias, 0);
              nextStatus = findKey(keyRow);
              restartSearch = false;
            } else {
              nextStatus = advanceRow();
            }

            keyCursor.readVariantsLength(rowVariants, rowVariants.length);
            if ((nextStatus & 768) != 768) {
              break;
            }

            if (MatrixData.storeNameEquals(
                rowVariants[KIND_INDEX].getString(), alias)
                && rowVariants[KIND_STREAM].getLong() == lastDelTime
                && matchesType(rowVariants[KIND_ALIAS].getShort(), lastType)) {
              markLive(lastType);
              matchCount++;
              restartSearch = true;
            }
          }
        }
        break;
      }
    }

    if (matchCount > 0) {
      processDataChanged();
      return true;
    }
    return false;
  }

  private final void markLive(int typeCode) throws DataSetException {
    copyVariants(rowVariants, scratchVariants);
    // Puts back the live key values State 1 and DelTime 0, keeps the rest of the row, and rewrites
    // it through update.
    scratchVariants[KIND_NONE].setShort((short) 1);
    scratchVariants[KIND_STREAM].setLong(0L);
    update(rowVariants, scratchVariants);
  }

  private final boolean matchesType(int candidateType, int expectedType) {
    // Companions of types -16377 and -16379 never match, so undeleteStream leaves them deleted.
    if (candidateType == -16377 || candidateType == -16379) {
      return false;
    }
    // For a short widened to int, this mask is nonzero for every negative type, so any negative
    // type other than the two above matches -32768; -16382 matches, while 8192 does not.
    if (expectedType == -32768 && (candidateType & 0xFFFF8000) != 0) {
      return true;
    }
    return candidateType == expectedType;
  }
}
