package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;

/**
 * Implements the core functionality of a Data Set.
 */
class StreamDataSet extends StoreAccess {

    //~ Instance fields ----------------------------------------------------------------------------

    DataStore store; // Owning data store

    IndexNode blockCursor; // Cursor over the currently loaded block

    KeyPageCursor positionCursor; // Reads keys within the loaded block

    BlockBuffer keyEncoder; // Buffer handed to the block cursor

    int rootBlock; // Root block of the stream

    KeyRow keyRow; // Update/copy object
    
    KeyRow currentKey; // Current key

    int rowCount; // Total row count

    BlockCache blockCache; // The block cache object

    int pageSize; // Page size of the block cursor

    private boolean rowIdEnabled; // True if using row ids

    private boolean keyless; // Stream has no key

    private long nextRowId; // The next row-id to assign

    boolean indexed; // This stream is indexed

    int blockCount; // The number of blocks

    int deleteCount;

    private boolean deleting; // Set true to divert deleted row logic

    private boolean inDeleteAll; // Deleting rows by key

    private boolean pendingDelete; // Passed on when removing matching keys

    private int cascadeCount; // Count of rows cascaded down (so we can subtract from totals)

    boolean keyAppend; // Whether we are appending to the key list

    private int keyStep; // Value to add to the counter

    private boolean keyBatch; // Set this true if we are adding a sorted batch of keys

    int cachedBlock; // The page number of the last cursor search

    int cachedStart; // Starting row number of last cursor search

    int cursorBase;

    int cursorRow; // The row number at the cursor

    private int cursorBlockPos; // The block position of the read cursor

    long cursorRowId; // The row-id of the cursor record

    private int cursorStamp = -1; // The modCount used to locate the last row

    int modCount; // Counts the number of changes to the stream

    private boolean dirty; // Flag to indicate header needs update

    int dataSetType; // The type of data set

    int bufferSize;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates an unopened stream.
     */
    StreamDataSet() {
    }

    /**
     * Opens the DataSet.
     */
    StreamDataSet(StreamProperties properties) throws borland.jbcl.dataset.DataSetException {
        open(properties);
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Opens the Stream.
     */
    void open(StreamProperties properties) throws borland.jbcl.dataset.DataSetException {
        dirty = false;
        init(properties);
        blockCursor.set(properties.rootBlock);
        // Header offsets must match writeHeader: row count at 35, next row id at 39, block count
        // at 47.
        rowCount = NumberCodec.readInt(blockCursor.data, 35);
        blockCount = NumberCodec.readShort(blockCursor.data, 47);
        // Neighbours are read from offsets 11 and 15. create stores its rowLimit and columnLimit
        // through setNeighbors.
        blockCursor.setNeighbors(NumberCodec.readInt(blockCursor.data, 11),
                                 NumberCodec.readShort(blockCursor.data, 15));
        if (rowIdEnabled) {
            nextRowId = NumberCodec.readLong(blockCursor.data, 39);
        }
        // Writes the values just read back into the root page.
        writeHeader(blockCursor.data);
    }

    /**
     * Prepares the stream to perform a new find.
     */
    final void reset() throws borland.jbcl.dataset.DataSetException {
        blockCursor.set(rootBlock);
        // modCount and cursorStamp move together, so a cursor that was current stays current.
        stateCode++;
        modCount++;
        cursorStamp++;
    }

    /**
     * Creates the stream.
     */
    void create(StreamProperties properties) throws borland.jbcl.dataset.DataSetException {
        nextRowId = properties.nextRowId;
        dirty = true;
        init(properties);
        blockCursor.initializePage(rootBlock, true, true);
        blockCursor.setNeighbors(properties.rowLimit, properties.columnLimit);
        blockCursor.page.clearChecksum();
    }

    /**
     * Initializes information according to the properties specified.
     */
    protected void init(StreamProperties properties)
            throws borland.datastore.DataStoreException, borland.jbcl.dataset.DataSetException {
        stateCode++;
        store = properties.dataStore;
        storeName = properties.name;
        ownedBlocks = properties.options;
        bufferSize = properties.sizeHint;
        dataSetType = properties.dataSetType;
        rowIdEnabled = DataStore.hasRowIds(dataSetType);
        rootBlock = properties.rootBlock;

        ValueCodec2[] codecs = properties.codecs;

        blockCache = store.getBlockCache();
        int blockLength = store.getBlockLength();
        pageSize = blockLength - 1;
        int index = 0;
        int keyLen = 0;

        // keyLen covers the first keyLength codecs and allLen adds the rest. Sizes 4, 8, 2 with
        // keyLength 2 give 12 and 14.
        for (index = 0; index < properties.keyLength; ++index) {
            keyLen += codecs[index].getEncodedSize();
        }

        int allLen = keyLen;

        for (; index < codecs.length; ++index) {
            allLen += codecs[index].getEncodedSize();
        }

        keyless = (properties.pageType & 8) != 0;

        if (allLen > FieldCodes.maxRowLength(blockLength, keyless)) {
            DataStoreException.throwRowTooWide();
        }

        // Keyless streams are never indexed, because the 8 bit that sets keyless is inside 0x28.
        indexed = !rowIdEnabled && dataSetType != -16379 &&
                        (properties.pageType & 0x28) == 0;

        positionCursor = new KeyPageCursor(keyLen, allLen, indexed);
        keyEncoder = new BlockBuffer(keyLen, allLen,
                                          dataSetType == -16377 ||
                                          dataSetType == -16381, indexed);
        blockCursor = new IndexNode(properties, this, positionCursor, keyEncoder,
                                    pageSize);

        if (!keyless && properties.blobColumn != null) {
            properties.blobColumn.attachStore(this);
        }

        // Mark each codec with its column ordinal
        if (dataSetType == -16377 && properties.table != null) {
            // Get column numbers for this in the proper order
            for (int i = 0; i < codecs.length - 1; ++i) {
                codecs[i].setMarker(properties.table.getColumn(
                                            properties.columns[i].getColumnName()).getOrdinal());
            }
        } else {
            for (int i = 0; i < codecs.length; ++i) {
                codecs[i].setMarker(i);
            }
        }

        StringEncodingStream encodingStream = new StringEncodingStream();
        StringDecoder decoder = new StringDecoder(!rowIdEnabled);
        currentKey = new KeyRow(keyLen, properties.keyLength, codecs, properties.flags,
                                positionCursor, allLen, properties.blobColumn, encodingStream, decoder,
                                dataSetType, properties.firstColumn);
        keyRow = new KeyRow(currentKey);
    }

    /**
     * Returns the number of columns in the key.
     */
    final int getKeyCount() {
        return keyRow.keyCountOf();
    }

    /**
     * Called by cache when the block is attached during read.
     */
    boolean blockReloaded(CacheEntry page) throws borland.jbcl.dataset.DataSetException {
        // Only once the cursor exists does a reload of the root take the in-memory counts over
        // what the page holds.
        if (page.key == rootBlock && blockCursor != null) {
            writeHeader(page.data);
        }
        return true;
    }

    //~ Header ---------------------------------------------------------------

    /**
     * Writes a header back to the block.
     */
    private final void writeHeader(byte[] data) {
        NumberCodec.writeInt(data, 35, rowCount);
        NumberCodec.writeShort(data, 47, blockCount);
        if (rowIdEnabled) {
            NumberCodec.writeLong(data, 39, nextRowId);
        }
    }

    /**
     * Sets the row-id counter.
     */
    final void setNextRowId(long val) {
        nextRowId = val;
    }

    /**
     * Returns the next row-id that will be assigned to an inserted row.
     */
    final long getNextRowId() {
        return nextRowId;
    }

    //~ Flush ----------------------------------------------------------------

    /**
     * Closes all the buffers.
     */
    final void close() throws borland.jbcl.dataset.DataSetException {
        if (blockCursor != null) {
            // Root is marked pending while its header is written, so isBlockUnused reports it as in
            // use during readBlock.
            blockCursor.pendingPageNumber = rootBlock;
            writeHeader(store.readBlock(rootBlock, this));
            blockCursor.pendingPageNumber = -1;
            blockCursor.pageNumber = -1;
            // A null cursor makes isOpen false and lets isBlockUnused accept every block.
            blockCursor = null;
            if (keyRow.storage != null) {
                keyRow.storage.close(true);
            }
            // The stream is detached only when keyed (or of type 8192), named, and changed here or
            // in its blob data set.
            if ((!keyless ||
                 dataSetType == 8192) &&
                        storeName != null &&
                        (dirty ||
                         (keyRow.storage != null && keyRow.storage.dataSet != null &&
                          keyRow.storage.dataSet.dirty))) {
                store.detachStream(this);
            }
        }
    }

    //~ Commit ---------------------------------------------------------------

    /**
     * Marks the page as requiring a flush.
     */
    final void markDirty() {
        dirty = true;
        blockCursor.page.markDirty();
    }

    //~ Status checks --------------------------------------------------------

    /**
     * Returns true if this stream is open.
     */
    final boolean isOpen() {
        return blockCursor != null;
    }

    /**
     * Returns true if the stream is closed or the block is neither the cursor's
     * current nor its pending page.
     */
    final boolean isBlockUnused(int block) {
        IndexNode iterator = blockCursor;
        return iterator == null ||
               (block != iterator.pageNumber && block != iterator.pendingPageNumber);
    }

    /**
     * Like isBlockUnused, but also true when no operation is in progress.
     */
    final boolean mayEvict(int block) {
        // Also true while no write is open.
        return isBlockUnused(block) || !writing;
    }

    /**
     * Forgets the cursor's current page if it is the given block. Always returns true.
     */
    final boolean forgetBlock(int block) {
        if (block == blockCursor.pageNumber) {
            blockCursor.pageNumber = -1;
        }
        return true;
    }

    /**
     * Returns the key row used by this stream.
     */
    final KeyRow getKey() {
        return keyRow;
    }

    /**
     * Returns the current key row of this stream.
     */
    final KeyRow getCurrentKeyRow() {
        return currentKey;
    }

    //~ Row Functions --------------------------------------------------------

    /**
     * Inserts a row into this file and returns the new row-id.
     */
    final long insertRow(RowVariant[] row, short options)
            throws borland.jbcl.dataset.DataSetException {
        // The row is written with the current id, and the counter advances after the return value
        // is taken. With nextRowId 7 the row gets 7 and the counter becomes 8.
        keyRow.writeRow(nextRowId, options, row);
        return nextRowId++;
    }

    /**
     * Adds a row.
     */
    final boolean addRow() throws borland.jbcl.dataset.DataSetException {
        keyAppend = true;
        keyStep = 1;
        keyBatch = false;
        currentKey.clearKey();
        return addKey();
    }

    /**
     * Adds a row to the stream.
     */
    final boolean addRowAppend(boolean append)
    throws borland.jbcl.dataset.DataSetException {
        keyAppend = append;
        keyStep = 1;
        keyBatch = false;
        currentKey.clearKey();
        return addKey();
    }

    final void setRowCount(int rows) {
        rowCount = rows;
    }

    /**
     * Inserts the key to the stream.
     */
    final void insertKeyAt(int block, int rows) throws borland.jbcl.dataset.DataSetException {
        // A batch inserts the first key of the loaded block, counted as rows rows. rowCount grows
        // by that many.
        keyAppend = false;
        keyStep = rows;
        keyBatch = true;
        positionCursor.resetPage(blockCursor.dataStart, blockCursor.dataEnd);
        positionCursor.nextKey();
        keyRow.setKey(true, blockCursor.data, positionCursor.dataStart,
                      positionCursor.keyLength); // Read
                                                 // the key
                                                 // directly
        currentKey.setKey(true, blockCursor.data, positionCursor.dataStart,
                          positionCursor.keyLength);
        currentKey.setChildPage(block);
        currentKey.rowCount = rows;
        addKey();
    }

    /**
     * Throws a dataset exception if already in the middle of an operation.
     */
    final void prepareWrite() throws borland.datastore.DataStoreException {
        // writing guards against nested writes. Only paths that reach writing = false allow the next
        // write.
        if (writing) {
            DataStoreException.throwUpdateFailed();
        }
        if (store.isReadOnly()) {
            DataStoreException.throwReadOnly(store.getFileName());
        }
        // Clearing the page number stops isBlockUnused from reporting that page as in use.
        blockCursor.pageNumber = -1;
        writing = true;
    }

    /**
     * Adds the key value to the row owner.
     */
    private final boolean addKey() throws borland.jbcl.dataset.DataSetException {
        modCount++;
        stateCode++;
        keyRow.clearChildPage();
        prepareWrite();
        blockCursor.set(rootBlock);
        blockCursor.modified = false;
        addKey(keyRow, currentKey, 0);
        dirty = true;
        if (blockCursor.modified) {
            rowCount += keyStep;
            // A key still pending after the descent reached the root, so the tree gains a level.
            if (currentKey.hasKey()) {
                splitBlock();
            }
            writing = false;
            return true;
        }
        // A key already there adds nothing, and the write is over as well.
        writing = false;
        return false;
    }

    /**
     * Splits the root block: its contents are moved to a newly allocated block and
     * the root is re-initialized with the current key.
     */
    private void splitBlock() throws borland.jbcl.dataset.DataSetException {
        int newPageIndex = store.allocateBlock(this);
        blockCursor.set(rootBlock);
        int rootRows;
        // Counts the root's rows before it is moved. A leaf root counts one per key. An interior
        // root sums the leftmost row count and every key's counter, so counters of 10 and 5 with a
        // leftmost count of 3 give 18.
        if (blockCursor.compressed) {
            rootRows = 0;
            while (positionCursor.nextKey()) {
                ++rootRows;
            }
        }
        else {
            rootRows = blockCursor.getLeftmostRowCount();
            while (positionCursor.nextKey()) {
                rootRows += positionCursor.readValue();
            }
        }
        // Order matters: the old root contents go to the new page before the root is reset. The
        // reset root then holds only the promoted key, with the new page as its leftmost child.
        blockCursor.compactPageInto(newPageIndex);
        blockCursor.initializePage(rootBlock, false, true);
        blockCursor.addKey(currentKey, null, false);
        blockCursor.setLeftmostChild(newPageIndex);
        blockCursor.setLeftmostRowCount(rootRows);
        ++blockCount;
    }

    /**
     * Returns the first leaf block of the stream.
     */
    final int getFirstLeafBlock() throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        blockCursor.set(rootBlock);
        // Descends through the first key of each interior page until a leaf is reached.
        int blockNumber;
        if (blockCursor.compressed) {
            blockNumber = rootBlock;
        }
        else {
            while (true) {
                blockCursor.resetCursor();
                blockNumber = positionCursor.readKeyInt();
                blockCursor.set(blockNumber);
                if (blockCursor.compressed) {
                    break;
                }
            }
        }
        return blockNumber;
    }

    //~ Insert (Phase 2: Key) ------------------------------------------------

    /**
     * Adds a key value to this cursor.
     *
     * @param depth the depth of the cursor
     */
    private void addKey(KeyRow row, KeyRow forward, int depth)
            throws borland.jbcl.dataset.DataSetException {
        blockCursor.page.markDirty();
        if (blockCursor.compressed) {
            blockCursor.addKey(row, forward, keyAppend);
        }
        else {
            int thisBlock = blockCursor.getPageNumber();
            int pos;
            if (keyAppend) {
                pos = blockCursor.resetCursor();
            }
            else {
                pos = blockCursor.findClosest(row);
            }
            int childBlock = nextBlock(pos, blockCursor, false);
            // The counter is raised before descending, and its offset is kept so the change can be
            // undone. If the child pushed a key up, that key's rows are taken back from this
            // counter and the key is added here. If nothing changed below, the whole increase is
            // taken back.
            int counterPos = adjustCounter(pos, keyStep);
            blockCursor.set(childBlock);
            // A sorted batch stops at depth blockCount - 1 instead of descending to the leaf.
            if (!keyBatch || depth < blockCount - 1) {
                addKey(row, forward, depth + 1);
            }
            if (forward.hasKey()) {
                blockCursor.set(thisBlock);
                blockCursor.cursor.addToValue(counterPos, -forward.rowCount);
                blockCursor.addKey(forward, forward, false);
            }
            else if (!blockCursor.modified) {
                blockCursor.set(thisBlock);
                blockCursor.cursor.addToValue(counterPos, -keyStep);
            }
        }
    }

    //~ Key update (insert, remove)-------------------------------------------

    /**
     * Updates the position of the current key. (Adjusts position information
     * up the tree.)
     */
    final void updateKeyPosition(int pos) throws borland.jbcl.dataset.DataSetException {
        modCount++;
        stateCode++;
        // keyStep is the signed change applied to every counter on the path, and to rowCount. A
        // pos of -2 lowers each by 2.
        keyStep = pos;
        positionCursor.resetPage(blockCursor.dataStart, blockCursor.dataEnd);
        positionCursor.nextKey();
        keyRow.setKey(true, blockCursor.data, positionCursor.dataStart, positionCursor.keyLength);
        prepareWrite();
        blockCursor.set(rootBlock);
        updateParents();
        writing = false;
        rowCount += pos;
    }

    /**
     * Adjusts the position counters of the parent page for the current node.
     */
    private void updateParents() throws borland.jbcl.dataset.DataSetException {
        blockCursor.page.markDirty();
        if (!blockCursor.compressed) {
            int thisBlock = blockCursor.getPageNumber();
            int pos = blockCursor.findClosest(keyRow);
            int childBlock = nextBlock(pos, blockCursor, false);
            adjustCounter(pos, keyStep);
            blockCursor.set(childBlock);
            updateParents();
        }
    }

    //~ Deletion -------------------------------------------------------------

    /**
     * Deletes the row specified by the row-id.
     */
    final void deleteRow(long rowId) throws borland.jbcl.dataset.DataSetException {
        keyRow.setInternalRow(rowId);
        deleteKey();
    }

    /**
     * Delete the specified row from the table.
     */
    final void deleteRowAt(int pos) throws borland.jbcl.dataset.DataSetException {
        findPosition(pos);
        keyRow.copyKeyFrom(keyRow, true);
        deleteKey();
    }

    /**
     * Deletes the key from the file.
     */
    final void deleteKey() throws borland.jbcl.dataset.DataSetException {
        keyAppend = false;
        modCount++;
        stateCode++;
        currentKey.clearKey();
        keyRow.leftPageRows = 0;
        prepareWrite();
        blockCursor.set(rootBlock);
        blockCursor.modified = false;
        try {
            deleteKey(0, 0);
        } catch (Throwable e) {
            // A write that throws is over as well; the next one may start.
            writing = false;
            throw e;
        }
        // A cascade leaves rowCount alone here. deleteRowsCascade subtracts cascadeCount instead.
        if (!deleting && blockCursor.modified) {
            rowCount--;
        }
        blockCursor.set(rootBlock);
        // An emptied interior root takes over its leftmost child, the child page is freed,
        // and the tree loses a level.
        if (blockCursor.dataEnd == blockCursor.dataStart && !blockCursor.compressed) {
            blockCursor.set(blockCursor.getLeftmostChild());
            blockCursor.compactRight(rootBlock);
            store.releaseBlock(blockCursor.pageNumber, this); // Free the page
            --blockCount;
        }
        writing = false;
        dirty = true;
    }

    /**
     * Deletes a key value to this cursor.
     *
     * @param  childMode  the delete mode for the child
     */
    private void deleteKey(int childMode, int depth) throws borland.jbcl.dataset.DataSetException {
        blockCursor.page.markDirty();
        if (blockCursor.compressed) {
            blockCursor.deleteKey(keyRow, currentKey, childMode);
        }
        else if (deleting && depth == blockCount - 1) {
            cascadeCount = blockCursor.removeKeysMatching(keyRow, currentKey, childMode,
                                                          pendingDelete);
        }
        else {
            int thisBlock = blockCursor.pageNumber;
            int forward = -1;
            int deleteCount = 0;

            // Find the position of the row to delete in the child key
            int pos = blockCursor.findClosest(keyRow);
            int forwardMode = getDeleteMode(pos);

            // Adjust the counter of the current page to exclude one row
            // If deleting all, it will not be adjusted
            int counterPos;
            if (deleting) {
                counterPos = adjustCounter(pos, 0);
            }
            else {
                counterPos = adjustCounter(pos, -1);
            }

            blockCursor.set(nextBlock(pos, blockCursor, false));
            deleteKey(forwardMode, depth + 1);

            // (pos & 0x300) == 768 means both the 0x100 and 0x200 bits are set. During
            // deleteRowsByKey, if the first child removed nothing, the search is retried in the
            // subtree that nextBlock returns for 513.
            if (!blockCursor.modified && inDeleteAll && (pos & 0x300) == 768) {
                blockCursor.set(thisBlock);
                blockCursor.cursor.addToValue(counterPos, 1);
                blockCursor.findClosest(keyRow);
                int rightChild = nextBlock(513, blockCursor, false);
                if (rightChild > 0) {
                    counterPos = adjustCounter(513, -1);
                    forwardMode = getDeleteMode(513);
                    blockCursor.set(rightChild);
                    deleteKey(forwardMode, depth + 1);
                }
            }
            if (deleting && cascadeCount != 0) {
                blockCursor.set(thisBlock);
                blockCursor.cursor.addToValue(counterPos, -cascadeCount);
            }

            // If a key was deleted then update this page
            if (blockCursor.modified) {
                if (keyRow.hasKey()) {
                    blockCursor.set(thisBlock);
                    if (!deleting) {
                        // When the child reports a change but the key is still set, the counter is
                        // restored here, and this page's entry is then replaced or removed.
                        blockCursor.cursor.addToValue(counterPos, 1);
                    }
                    if (keyRow.leftPageRows > 0) {
                        blockCursor.replaceValue(keyRow.leftPage, keyRow.leftPageRows);
                        keyRow.leftPageRows = 0;
                    }
                    if (currentKey.hasKey()) {
                        blockCursor.deleteKey(keyRow, null, 0);
                        blockCursor.set(thisBlock);
                        blockCursor.addKey(currentKey, currentKey, false);
                    }
                    else {
                        blockCursor.deleteKey(keyRow, currentKey, childMode);
                    }
                }
            }
            else if (!deleting) {
                blockCursor.set(thisBlock);
                blockCursor.cursor.addToValue(counterPos, 1);
            }
        }
    }

    /**
     * Returns the mode for the next delete.
     */
    private final int getDeleteMode(int child) {
        // Mode 1 goes to the leftmost child's side, and mode 3 means keys remain after the read
        // position. Otherwise the mode is 2.
        if ((child & 0x104) == 260) {
            return 1;
        }
        if (blockCursor.cursor.getReadPos() <= blockCursor.dataEnd) {
            return 3;
        }
        return 2;
    }

    //~ Search ---------------------------------------------------

    /**
     * Finds the specified split page next in the chain.
     */
    static int nextBlock(int side, IndexNode block, boolean keyModified) {
        // 0x104 is tested first because it also contains the 0x100 bit that the next branch
        // checks.
        if ((side & 0x104) == 260) {
            return block.getLeftmostChild();
        }
        // With keyModified set, a result that has both 0x100 and 0x200 bits follows the key at the
        // cursor instead of the preceding child.
        if ((side & 0x100) == 256 && (!keyModified ||
                                      (side & 0x300) != 768)) {
            return block.getPrecedingChild();
        }
        return block.getCursorKeyPage();
    }

    /**
     * Sets the counter position for the specified search direction.
     */
    private int adjustCounter(int side, int rows) {
        int counterOffset = 0;
        if ((side & 0x104) == 260) {
            // Offset 31 is where the counter for the leftmost child's side is adjusted.
            counterOffset = 31;
        }
        else if ((side & 0x100) == 256) {
            counterOffset = positionCursor.getPrevKeyPos();
        }
        else {
            counterOffset = positionCursor.keyStart;
        }
        positionCursor.addToValue(counterOffset, rows);
        return counterOffset;
    }

    //~ Count Ops ------------------------------------------------------------

    /**
     * Finds a key in the stream. Returns a bitwise common code.
     */
    final int findKey(KeyRow row) throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        return findKey(rootBlock, row);
    }

    /**
     * Find a key.  Returns a bitwise position code.
     */
    private int findKey(int block, KeyRow row) throws borland.jbcl.dataset.DataSetException {
        blockCursor.set(block);
        int child = blockCursor.findClosest(row);
        if (blockCursor.compressed) {
            return child;
        }
        int next = findKey(nextBlock(child, blockCursor, false), row);
        // If this page matched with both 0x100 and 0x200 bits but the child search did not, the
        // search is repeated in the subtree that nextBlock returns for 513.
        if (next != 513 && (next & 0x300) != 768 &&
            (child & 0x300) == 768) {
            blockCursor.set(block);
            blockCursor.findClosest(row);
            return findKey(nextBlock(513, blockCursor, false), row);
        }
        else {
            return next;
        }
    }

    /**
     * Finds the position of the key starting at the given block. Returns the position code.
     */
    private final int findKeyPosition(int block) throws borland.jbcl.dataset.DataSetException {
        blockCursor.set(block);
        int child = blockCursor.findClosest(keyRow);
        if (blockCursor.compressed) {
            // Result 2 in a leaf moves past its last key. All its rows are counted, plus one, and
            // the search continues in the right sibling. A sibling of 0 ends the search with
            // result 2.
            if (child == 2) {
                cursorRow += blockCursor.getRecordPosition(child, keyRow) + 1;
                int sibling = blockCursor.getRightSibling();
                if (sibling == 0) { // Can't go any further
                    return child;
                }
                return findKeyPosition(sibling);
            }
            cachedBlock = block;
            cachedStart = cursorRow;
            cursorBlockPos = positionCursor.readPos;
            cursorRow += blockCursor.getRecordPosition(child, keyRow);
            return child;
        }
        // cursorRow adds the rows before the chosen child at each level, so it holds the absolute
        // row on reaching the leaf.
        cursorRow += blockCursor.getRecordPosition(child, keyRow);
        return findKeyPosition(nextBlock(child, blockCursor, keyRow.modified));
    }

    //~ GetOps ---------------------------------------------------------------

    /**
     * Finds the position of the current value.
     */
    private void findPosition(int block, KeyRow value) throws borland.jbcl.dataset.DataSetException {
        blockCursor.set(block);
        if (blockCursor.compressed) {
            cachedBlock = blockCursor.pageNumber;
            // On reaching a leaf, remainingRows is the offset of the row within it, so the leaf's
            // first row is cursorRow minus it. With remainingRows 7, nextKey is called eight
            // times.
            cachedStart = cursorRow - blockCursor.remainingRows;
            while (positionCursor.nextKey() && blockCursor.remainingRows > 0) {
                --blockCursor.remainingRows;
            }
            cursorBlockPos = positionCursor.readPos;
        }
        else {
            findPosition(nextBlock(blockCursor.scanRecordOffset(value), blockCursor, false),
                         value);
        }
    }

    // Get the next row no boundaries
    final int advanceRow() throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        // One less than modCount marks the cached position stale, so the next findPosition
        // descends from the root.
        cursorStamp = modCount - 1;
        return blockCursor.nextKey(keyRow);
    }

    /**
     * Moves the current position to the next key in the sequential list.
     */
    final boolean nextKey() throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        cursorStamp = modCount - 1;
        return blockCursor.nextKey();
    }

    /**
     * Find row by internal row position.
     */
    final int findRowByInternal(long internal) throws borland.jbcl.dataset.DataSetException {
        goToInternalRow(internal);
        return currentKey.validateKey(blockCursor.data, positionCursor.dataStart, positionCursor.readPos);
    }

    /**
     * Finds the row by searching above and below.
     */
    int locate(KeyRow value, int row, int mode, DirectRowIndex operation)
            throws borland.jbcl.dataset.DataSetException {
        // An empty stream has no row to find.
        if (rowCount < 1) {
            return -1;
        }
        findPosition(row);

        // For partial match, work from the starting position of the current
        // page
        if ((mode & 0x44) != 0) {
            int rowMatch = -1;
            blockCursor.set(cachedBlock);
            int scanRow = cachedStart - 1;
            boolean scan = true;
            // Partial match scans the cached leaf from its first row up to the requested row. It
            // keeps the last match, so the closest match at or before the row wins. A -2 result
            // stops the walk into left siblings.
            while (positionCursor.nextKey() && ++scanRow <= row) {
                int cmp = operation.locateRow(positionCursor);
                if (cmp == 0) {
                    rowMatch = scanRow;
                    continue;
                }
                if (cmp == -2) {
                    scan = false;
                }
            } // Scan to cursor
            if (rowMatch != -1) {
                return rowMatch;
            }
            if (!scan) {
                return -1;
            }
            if (!blockCursor.moveToLeftSibling()) {
                return -1;
            }
            // The left sibling ends just before cachedStart, so current starts as the row of its
            // last key. It drops by each page's key count as the walk moves further left.
            int current = cachedStart - 1;
            int total = 0;
            while (true) {
                if (positionCursor.nextKey()) {
                    ++total;
                    int cmp = operation.locateRow(positionCursor);
                    if (cmp == 0) {
                        rowMatch = total;
                        continue;
                    }
                    if (cmp == -2) {
                        scan = false;
                    }
                }
                else { // Reached end of page
                    if (rowMatch != -1) {
                        // Converts a match in a left-sibling page to a stream row. Example:
                        // current 49 (the last row of that page), total 10 and match at the 4th
                        // key gives 49 - (10 - 4) = 43.
                        return rowMatch != -1 ? current - (total - rowMatch) : -1;
                    }
                    if (!scan) {
                        return -1;
                    }
                    if (!blockCursor.moveToLeftSibling()) {
                        return -1;
                    }
                    current -= total;
                    total = 0;
                }
            }
        }
        else {
            // Exact mode scans forward from the row. Crossing into a right sibling moves the cache
            // base to that page.
            seekRow(cursorRow);
            // A miss leaves the page cursor past the keys it read, so the cached position is stale.
            cursorStamp = modCount - 1;
            for (;;) {
                int cmp = operation.locateRow(positionCursor);
                if (cmp == 0) {
                    cursorStamp = modCount;
                    cursorRow = row;
                    cursorRowId = value.getInternalRow(row);
                    cursorBlockPos = positionCursor.readPos;
                    return row;
                }
                if (cmp == -2) {
                    return -1;
                }
                ++row;
                if (!positionCursor.nextKey()) { // End of record reached
                    if (blockCursor.moveToRightSibling()) {
                        cachedBlock = blockCursor.pageNumber;
                        cachedStart = row;
                        if (!positionCursor.nextKey()) { // Moved past end
                            return -1;
                        }
                    }
                    else { // No more pages
                        return -1;
                    }
                }
            }
        }
    }

    int getRowPosition(int position) {
        return -1;
    }

    //~ Positioning ----------------------------------------------------------

    /**
     * Moves to the row with the given row-id; throws if it is not found.
     */
    final void goToInternalRow(long rowId) throws borland.jbcl.dataset.DataSetException {
        // Get a start to work from
        if (rowCount > cursorRow) {
            findClosest(rowId, cursorRow);
        }

        // If this is new row, key or block then search
        if (cursorRowId != rowId || !blockCursor.isLoaded(cachedBlock) ||
            rowId != keyRow.getInternalRow(cursorRow)) {
            keyRow.setInternalRow(rowId);
            findKeyPosition(false);
            if (cursorRowId != rowId) {
                DataStoreException.throwRowNotFound(rowId);
            }
        }
    }

    /**
     * Move to a new row
     */
    final void seekRow(int row) throws borland.jbcl.dataset.DataSetException {
        // If this is another row
        if (row != cursorRow) {
            findPosition(row);
        }
        // If position changed or block invalidated
        else if (!blockCursor.isLoaded(cachedBlock) || positionCursor.readPos != cursorBlockPos) {
            // Making the stamp differ from modCount forces findPosition past its fast path.
            cursorStamp--;
            findPosition(row);
        }
    }

    final void findPosition(int row) throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        // An empty stream resets the cursor to row 0 with id 0.
        if (rowCount < 1) {
            cursorRowId = 0;
            cursorRow = 0;
            return;
        }

        // If nothing has changed, scan forward from the cached block
        if (modCount == cursorStamp) {
            if (row == cursorRow) {
                return;
            }
            // The fast path is valid only while nothing changed since the stamp. It covers rows
            // from cachedStart to cursorRow + 31. Example: cursorRow 100 and row 120 steps 20 keys
            // forward, while row 132 descends from the root again.
            if (row >= cachedStart && row < cursorRow + 32) {
                // If the target lies behind the cursor, or the page was moved or unloaded,
                // scanning restarts from the first key of the cached block.
                if (cursorRow > row || cursorBlockPos != positionCursor.readPos ||
                    !blockCursor.isLoaded(cachedBlock)) {
                    blockCursor.set(cachedBlock);
                    cursorRow = cachedStart - 1;
                }
                else if (cursorRow == row) {
                    return;
                }
                while (blockCursor.nextKey()) {
                    ++cursorRow;
                    // Crossing into the next leaf moves the cache base, so later scans start from
                    // that page, also when the crossing key is the row sought.
                    if (blockCursor.pageNumber != cachedBlock) {
                        cachedBlock = blockCursor.pageNumber;
                        cachedStart = cursorRow;
                    }
                    if (cursorRow == row)
                        break;
                }
                cursorBlockPos = positionCursor.readPos;
                cursorRowId = keyRow.getInternalRow(cursorRow);
                return;
            }
        }

        // Reposition
        cursorRow = row;
        // remainingRows carries the target row offset down the tree. It ends as the offset inside
        // the leaf.
        blockCursor.remainingRows = row;
        findPosition(rootBlock, keyRow);
        cursorBlockPos = positionCursor.readPos;
        cursorRowId = keyRow.getInternalRow(cursorRow);
        cursorStamp = modCount;
    }

    /**
     * Positions near the given row, looking for the given row-id.
     */
    final void findClosest(long rowId, int row) throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        // See if we can start with previous page
        int start;
        if (cursorStamp == modCount) {
            if (rowId == cursorRowId) {
                return;
            }
            if (rowCount < 1) {
                cursorRow = 0;
                cursorRowId = 0;
                return;
            }
            // Rows past the end are clamped to the last row count.
            if (row > rowCount) {
                row = rowCount;
            }
            // Near the current row, the search starts from the cached leaf, with the offset taken
            // relative to its first row. Otherwise it starts from the root with the absolute row.
            if (row > cachedStart && row < cursorRow + 3) {
                blockCursor.remainingRows = row - cachedStart;
                start = cachedBlock;
            }
            else {
                blockCursor.remainingRows = row;
                start = rootBlock;
            }
        }
        else {
            blockCursor.remainingRows = row;
            start = rootBlock;
        }

        // Do a find from here
        cursorRow = row;
        findClosest(start, keyRow, rowId);
        // If the positional guess missed, a row-id key search follows. If that also misses, the
        // cursor falls back to the plain row position.
        if (rowIdEnabled && cursorRowId != rowId) {
            keyRow.setInternalRow(rowId);
            findKeyPosition(false);
            if (cursorRowId != rowId) {
                findPosition(row);
            }
        }
        cursorStamp = modCount;
    }

    /**
     * Finds the closest row to a given row position.
     */
    private void findClosest(int block, KeyRow value, long internalRow)
            throws borland.jbcl.dataset.DataSetException {
        blockCursor.set(block);
        if (blockCursor.compressed) {
            cachedBlock = block;
            cachedStart = cursorRow - blockCursor.remainingRows;
            int end = blockCursor.remainingRows + 1;
            boolean query = rowIdEnabled;
            // The loop checks rows up to two past the target, since end runs down to -2. While row
            // ids are on, the first key read is a probe. If its id is already above the target, or
            // too far below to be reached (currentId + end * 2 < internalRow), the search stops on
            // that key. Example: end 5, id 100, target 115 gives 110 < 115, so it stops.
            while (positionCursor.nextKey() && --end > -3) { // up to 2 records beyond
                if (query) {
                    query = false;
                    long currentId = value.getInternalRow(cursorRow - end);
                    if (currentId > internalRow || currentId + end * 2 < internalRow) {
                        cursorBlockPos = positionCursor.readPos;
                        cursorRowId = currentId;
                        cursorRow -= end;
                        return;
                    }
                }
                // Ids are compared only within two rows either side of the target. At end 0 the
                // cursor row id is recorded even without a match, so the caller can tell a miss by
                // cursorRowId != rowId.
                if (end < 3) {
                    long currentId = value.getInternalRow(cursorRow - end);
                    cursorBlockPos = positionCursor.readPos;
                    if (currentId == internalRow) {
                        cursorRowId = currentId;
                        cursorRow -= end;
                        return;
                    }
                    if (end == 0) {
                        cursorRowId = currentId;
                    }
                }
            }
        }
        else {
            findClosest(nextBlock(blockCursor.scanRecordOffset(value), blockCursor, false), value,
                        internalRow);
        }
    }

    /**
     * Whether we are at the specified row and nothing changed since it was located.
     */
    final boolean isCurrentRow(long rowId) {
        return cursorRowId == rowId && modCount == cursorStamp;
    }

    /**
     * Finds the position of the key row. Returns the position code, or 0 if the stream is empty.
     */
    final int findKeyPosition(boolean intact) throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        int found = 0;
        if (rowCount > 0) {
            cursorRow = 0;
            found = findKeyPosition(rootBlock);
            // Cursor fields are set only for these result codes.
            if (found == 513 || (found & 0x300) == 768 ||
                (intact && (found & 0x101) == 257)) {
                cursorRowId = keyRow.getInternalRow(cursorRow);
                cursorBlockPos = positionCursor.readPos;
                cursorStamp = modCount;
            }
            else {
                // A miss moved cursorRow but not cursorRowId, so the cached position is stale.
                cursorStamp = modCount - 1;
            }
        }
        else {
            cursorRowId = 0;
            cursorRow = 0;
        }
        return found;
    }

    //~ KillOps --------------------------------------------------------------

    /**
     * Clears the index.
     */
    final boolean clearAll() throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        if (blockCount <= 1) {
            if (blockCount == 1) {
                blockCursor.set(rootBlock);
                blockCursor.page.markDirty();
                // A one-level tree frees its preceding child and every page a root key
                // points to before the root becomes an empty leaf.
                store.releaseBlock(blockCursor.getPrecedingChild(), this);
                while (positionCursor.nextKey()) {
                    store.releaseBlock(positionCursor.readKeyInt(), this);
                }
            }
            blockCursor.initializePage(rootBlock, true, true);
            blockCount = 0;
            rowCount = 0;
        }
        else {
            // Deeper trees are cleared by a cascade delete starting at row 0.
            findPosition(0);
        }
        if (blockCount > 0 && blockCursor.pageNumber != rootBlock) {
            keyRow.copyKeyFrom(keyRow, true);
            pendingDelete = true;
            deleteRowsCascade();
            if (ownedBlocks > 1) {
                dirty = true;
            }
            return false;
        }
        if (keyRow.storage != null) {
            keyRow.storage.open();
            return keyRow.storage.dataSet.clearAll();
        }
        return true;
    }

    /**
     * Destroys the stream after it was opened.
     */
    final void destroy() throws borland.jbcl.dataset.DataSetException {
        // The blob data set is destroyed first. close reads the root block, so the root is
        // released only after it.
        if (keyRow.storage != null) {
            keyRow.storage.open();
            keyRow.storage.dataSet.destroy();
        }
        close();
        store.releaseBlock(rootBlock, this); // Release the root block
    }

    //~ Delete Restructure Ops -----------------------------------------------

    /**
     * Deletes all records matching a row's primary keys.
     */
    final void deleteRowsByKey(RowVariant[] row, int keyLength, boolean cascade)
            throws borland.jbcl.dataset.DataSetException {
        if (cascade) {
            // Cascade passes repeat until one removes nothing. Single deletes then repeat while
            // something is still removed.
            do {
                keyRow.setKey(row, 0, keyLength);
                pendingDelete = false;
                deleteRowsCascade();
            } while (cascadeCount != 0);
        }
        try {
            inDeleteAll = true;
            do {
                keyRow.setKey(row, 0, keyLength);
                deleteKey();
            } while (blockCursor.modified);
        }
        finally {
            // Reset in finally so later single deletes skip the right-subtree retry.
            inDeleteAll = false;
        }
    }

    /**
     * Deletes the key with the cascade logic enabled and subtracts the
     * cascaded rows from the row count.
     */
    private final void deleteRowsCascade() throws borland.jbcl.dataset.DataSetException {
        stateCode++;
        deleteCount = 0;
        cascadeCount = 0;
        deleting = true;
        try {
            deleteKey();
        }
        finally {
            // Reset in finally so an exception cannot leave later deletes in cascade mode.
            deleting = false;
        }
        rowCount -= cascadeCount;
    }

    //~ Properties -----------------------------------------------------------

    /**
     * Returns the number of rows in the stream.
     */
    final int getRowCount() {
        return rowCount;
    }

    /**
     * Returns the blob stream used by the stream.
     */
    final BlobColumn getDetail() {
        return keyRow.storage;
    }

    //~ Performance Monitoring -----------------------------------------------

    /**
     * Returns the block cursor's next page reference.
     */
    final int getNextPageRef() {
        return blockCursor.nextPageRef;
    }

    //~ Misc. Support Methods ------------------------------------------------

    /**
     * Returns the root block number for this stream.
     */
    final int getRootBlock() {
        return rootBlock;
    }

    /**
     * Returns true if there is a pending open operation.
     */
    final boolean hasPendingChanges() {
        if (writing) {
            return true;
        }
        else if (keyRow.storage != null && keyRow.storage.dataSet != null) {
            return keyRow.storage.dataSet.hasPendingChanges();
        }
        return false;
    }
}
