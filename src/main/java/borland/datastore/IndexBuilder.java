/*
 * Builds a sorted key index over a table's stored rows with an external merge sort. createIndex
 * walks the rows, optionally through a row filter, and fillRun packs each accepted row's key into
 * a byte buffer as a two-byte length followed by the key bytes, then sorts an array of entry
 * offsets by unsigned byte order with quickSort and insertionSort. If every row fits in one pass
 * the sorted keys go straight to a RowWriter; otherwise each pass is spilled to a numbered temp
 * file, and mergeRuns merges the files through a chain of readers kept ordered by their current
 * key. Each key is written with the count of leading bytes it shares with the previous one. On any
 * failure abort drops the index stream and deletes the run files.
 */
package borland.datastore;

import borland.jbcl.dataset.DataRow;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.LoadCancel;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.RowFilterResponse;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.io.FastBufferedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The fields carry one build's state between the private methods; createIndex sets them before any
 * other method runs, and the data set reaches cancelLoad through LoadCancel.
 */
class IndexBuilder implements LoadCancel {
    /**
     * Set by cancelLoad and polled between spilled runs and on each merge step, never while a run
     * is being filled.
     */
    private boolean cancelled;
    /**
     * Entries of a two-byte big-endian key length followed by the key bytes, packed from offset 0;
     * released before merging.
     */
    private byte[] sortBuffer;
    /**
     * Offset of each entry's key bytes, just past its length prefix, for the rows of the current
     * run; sorting reorders these, not the bytes.
     */
    private int[] rowOffsets;
    private static final int BUFFER_SIZE = 65536;
    static final int INITIAL_CAPACITY = 16384;
    static final int LENGTH_PREFIX_SIZE = 2;
    private static final int ENTRY_OVERHEAD = LENGTH_PREFIX_SIZE + 6;
    /**
     * Runs are merged into an intermediate file this many at a time, and the final merge opens no
     * more than this many.
     */
    private static final int MERGE_FAN_IN = 10;
    /**
     * First eight unsigned bytes of the current quicksort pivot key, cached so comparePivot does
     * not read them from the buffer.
     */
    private int pivot0;
    private int pivot1;
    private int pivot2;
    private int pivot3;
    private int pivot4;
    private int pivot5;
    private int pivot6;
    private int pivot7;
    /**
     * Stored-layout ordinals of the sort key columns, in key order.
     */
    private int[] keyColumns;
    private StreamDataSet rowPositioner;
    private KeyRow rowKeyBuilder;
    private StreamDataSet indexStream;
    private KeyRow indexKeyBuilder;
    private RowVariant[] rowBuffer;
    /**
     * Highest key ordinal during setup, then incremented to the number of leading columns
     * computeVariantOffsets is asked for.
     */
    private int maxKeyColumn;
    /**
     * fillRun starts no new entry once bufferPos reaches this; the gap up to the buffer end leaves
     * room for a header-sized key, its prefix and eight more bytes.
     */
    private int bufferLimit;
    private int bufferPos;
    private int runCapacity;
    /**
     * Number of run files created so far, intermediate merge outputs included; their names use
     * indexes 0 to runCount-1.
     */
    private int runCount;
    private StorageDataSet dataSet;
    private String tempDirPath;
    private DataStore dataStore;
    private int keyLength;
    private int indexId;
    /**
     * Head of a chain of open run readers linked through chained, ordered so the head holds the
     * smallest current key.
     */
    private RecordFileReader runReaders;
    /**
     * Starts at the table's row count and drops by one for each row the filter rejects, so it ends
     * as the number of rows in the index.
     */
    private int rowCount;
    private RowFilterListener filterListener;
    private DataRow filterRow;
    private RowVariant[] filterVariants;
    private ColumnMap restructure;

    /**
     * Holds the data set's lock for the whole build and returns the new index; if anything throws,
     * abort runs before the exception leaves.
     */
    FilteredKeyIndex createIndex(DataStore store, StorageDataSet storageDataSet, SortDescriptor sortDescriptor, RowFilterListener rowFilterListener, DataRow dataRow, RowVariant[] rowVariants, int sortFlags, int indexFlags) throws DataSetException {
        FilteredKeyIndex index = null;
        synchronized(storageDataSet) {
            this.dataSet = storageDataSet;
            this.dataStore = store;
            this.filterListener = rowFilterListener;
            this.filterRow = dataRow;
            this.filterVariants = rowVariants;
            String[] keys;
            // A null descriptor gives an index with no key columns.
            if (sortDescriptor == null) keys = new String[0]; else keys = sortDescriptor.getKeys();
            this.keyColumns = new int[keys.length];
            MatrixData matrixData = MatrixData.getMatrixData(storageDataSet);
            TableDataStore tableData = (TableDataStore) matrixData;
            this.rowPositioner = tableData.btree;
            this.rowKeyBuilder = rowPositioner.getKey();
            matrixData.setLoadCancel(storageDataSet, this);
            try {
                this.indexStream = store.createSortedIndex(tableData.tableDescriptor, sortDescriptor, rowFilterListener, sortFlags, indexFlags, -16377);
                this.indexId = indexStream.getRootBlock();
                this.indexKeyBuilder = indexStream.getKey();
                // Rows and key columns are in the stored layout while a restructure is pending.
                this.restructure = tableData.pendingRestructure;
                this.rowBuffer = StoreRestructurer.createRowVariants(this.restructure == null ? storageDataSet : this.restructure.target);
                this.maxKeyColumn = -1;
                int keyIndex;
                int runSize;
                for (keyIndex = 0; keyIndex < keys.length; keyIndex++) {
                    // Key names resolve through the data set's columns, and mapOrdinal turns each
                    // into a stored position.
                    this.keyColumns[keyIndex] = tableData.mapOrdinal(storageDataSet.getColumn(keys[keyIndex]).getOrdinal());
                    if (this.keyColumns[keyIndex] > this.maxKeyColumn) this.maxKeyColumn = this.keyColumns[keyIndex];
                }
                this.rowCount = rowPositioner.getRowCount();
                runSize = 0;
                int bufferSize;
                this.runCapacity = this.rowCount;
                this.keyLength = this.indexKeyBuilder.getHeaderSize();
                // Room for every row's key and prefix plus one extra entry and nine spare bytes,
                // so a table that fits is sorted in a single pass.
                bufferSize = (this.rowCount + 1) * (this.keyLength + LENGTH_PREFIX_SIZE) + 8 + 1;
                int maxSortBuffer = store.getMaxSortBuffer();
                // When the buffer plus four bytes per offset would pass the store's limit, the
                // limit is split between offsets and keys. Example: a limit of 1,000,000 and an
                // 8-byte header give runCapacity 1,000,000 / 10 * 2 = 200,000 offsets (800,000
                // bytes) and a 200,000-byte key buffer.
                if (bufferSize + this.runCapacity * 4 > maxSortBuffer) {
                    this.runCapacity = maxSortBuffer / (this.keyLength + LENGTH_PREFIX_SIZE) * 2;
                    bufferSize = maxSortBuffer - this.runCapacity * 4;
                }
                this.sortBuffer = new byte[bufferSize];
                this.rowOffsets = new int[this.runCapacity];
                this.maxKeyColumn++;
                this.bufferLimit = bufferSize - (LENGTH_PREFIX_SIZE + this.keyLength + 8);
                // Positions on the first row; fillRun steps with nextKey, so each call resumes
                // where the previous one stopped.
                this.rowPositioner.findPosition(0);
                int rowsRead = 0;
                this.runCount = 0;
                // Sort as many rows as fit in memory; spill each sorted run to a temp file when more remain
                for (;;) {
                    // fillRun may lower rowCount for rejected rows, so the end test compares
                    // against the updated count.
                    runSize = this.fillRun(this.rowCount - rowsRead);
                    rowsRead += runSize;
                    // The run that reaches the last row is not spilled here: with no earlier runs
                    // it stays in memory, otherwise the line after the loop spills it.
                    if (rowsRead >= this.rowCount) break;
                    // Cancellation is only seen between runs here, so a build whose rows fit in
                    // one run is never interrupted.
                    if (this.cancelled) this.checkCancelled();
                    this.flushRun(this.runCount++, runSize, this.rowCount);
                }
                // runSize is zero when the last fill kept no rows, for instance when the filter
                // rejected all that remained, and then no empty file is written.
                if ((this.runCount > 0) && (runSize > 0)) this.flushRun(this.runCount++, runSize, this.rowCount);
                RowWriter writer = new RowWriter();
                writer.startBlock(this.indexStream, this.indexStream.rootBlock);
                // With no spilled runs the sorted offsets are still in memory and are written
                // directly.
                if (this.runCount < 1) this.writeSortedRows(writer, this.rowCount);
                // Merging reads the run files through record readers, so the in-memory buffers are
                // dropped first.
                this.sortBuffer = null;
                this.rowOffsets = null;
                if (this.runCount > 0) this.mergeRuns(writer, this.runCount);
                writer.close();
                String filterClassName = null;
                if (rowFilterListener != null) {
                    filterClassName = rowFilterListener.getClass().getName();
                }
                index = new FilteredKeyIndex(tableData.tableDescriptor, tableData, this.indexStream, filterClassName, rowFilterListener, sortDescriptor, sortFlags, indexFlags);
            } catch (IOException ioException) {
                this.abort();
                // abort has already run; finally sees index still null and runs it again, finding
                // the stream and readers cleared.
                DataSetException.IOException(ioException);
            } finally {
                // index is assigned only at the very end, so this also catches cancellation and
                // every other exception.
                if (index == null) this.abort();
            }
        }
        return (index);
    }

    /**
     * Drops the partly written index stream, closes every open run reader and deletes every run
     * file named up to runCount, rethrowing IOExceptions as DataSetException.
     */
    private final void abort() throws DataSetException {
        try {
            if (this.indexStream != null) this.dataStore.dropIndexStream(this.dataSet.getStoreName(), this.indexStream);
            this.indexStream = null;
            while (this.runReaders != null) {
                this.runReaders.close();
                this.runReaders = this.runReaders.chained;
            }
            // Runs spilled but not yet opened by the merge are deleted too.
            for (int run = 0; run < this.runCount; run++) new File(this.runFileName(run)).delete();
        } catch (IOException ioException) {
            DataSetException.IOException(ioException);
        }
    }

    // Fills the sort buffer with length-prefixed keys of the next rows and sorts their offsets
    private int fillRun(int count) throws DataSetException {
        int rowsInRun = 0;
        this.bufferPos = 0;
        int entryStart = 0;
        // rowOffsets is grown only while the buffer is under 80% full; past that the run ends when
        // rowOffsets fills.
        int growThreshold = this.bufferLimit * 80 / 100;
        int capacity = count;
        if (capacity > this.runCapacity) capacity = this.runCapacity;
        boolean accepted = true;
        RowFilterResponse response = null;
        if (this.filterListener != null) response = new RowFilterResponse();
        while (this.bufferPos < this.bufferLimit) {
            if (rowsInRun == capacity) {
                // Stops when every remaining row is in this run or the buffer is mostly used;
                // otherwise rowOffsets filled before the bytes did and is grown.
                if ((count <= capacity) || (this.bufferPos >= growThreshold)) break;
                // Projects the current bytes per row over the whole buffer limit. Example:
                // runCapacity 1,000, bufferLimit 100,000 and bufferPos 50,000 give 2,000 slots.
                int newCapacity = (int) ((double) this.runCapacity * this.bufferLimit / this.bufferPos);
                int[] grownOffsets = new int[newCapacity];
                System.arraycopy(this.rowOffsets, 0, grownOffsets, 0, capacity);
                this.rowOffsets = grownOffsets;
                capacity = Math.min(newCapacity, count);
                this.runCapacity = newCapacity;
            }
            if (this.filterListener != null) {
                this.filterRow.clearValues();
                // During a pending restructure the stored row is read whole, then mapped to the
                // data set's columns the filter sees.
                if (this.restructure == null) this.rowKeyBuilder.readVariants(this.filterVariants);
                else {
                    this.rowKeyBuilder.readVariants(this.rowBuffer);
                    this.restructure.mapVariants(this.rowBuffer, this.filterVariants);
                }
                // Reset before each row so one row's answer does not carry over to the next.
                response.ignore();
                this.filterListener.filterRow(this.filterRow, response);
                accepted = response.canAdd();
            }
            if (accepted) {
                this.rowKeyBuilder.computeVariantOffsets(this.rowBuffer, this.maxKeyColumn);
                entryStart = this.bufferPos;
                this.bufferPos += LENGTH_PREFIX_SIZE;
                // The recorded offset points past the length prefix, at the key bytes that sorting
                // compares.
                this.rowOffsets[rowsInRun] = this.bufferPos;
                this.bufferPos = this.indexKeyBuilder.writeFromRow(this.rowKeyBuilder, this.rowBuffer, this.keyColumns, this.sortBuffer, this.bufferPos);
                int keyLen = this.bufferPos - entryStart - LENGTH_PREFIX_SIZE;
                // Big-endian length, so a key of up to 65,535 bytes fits the prefix.
                this.sortBuffer[entryStart] = (byte) (keyLen >> 8);
                this.sortBuffer[entryStart + 1] = (byte) keyLen;
                rowsInRun++;
            } else {
                // A rejected row uses no slot: count and rowCount drop so the callers' totals stay
                // consistent, and capacity only where it would pass the rows that remain.
                if (capacity == count) capacity--;
                count--;
                this.rowCount--;
            }
            // Every row, accepted or not, advances the cursor.
            this.rowPositioner.nextKey();
        }
        // quickSort leaves short ranges unsorted but each within its final partition, so one
        // insertion pass finishes the order.
        this.quickSort(0, rowsInRun - 1);
        this.insertionSort(rowsInRun);
        return rowsInRun;
    }

    /**
     * Writes the run's keys in sorted order, each with the count of leading bytes it shares with
     * the previous key, zero for the first.
     */
    private void writeSortedRows(RowWriter writer, int count) throws DataSetException {
        int prevOffset = -1;
        for (int i = 0; i < count; i++) {
            int offset = this.rowOffsets[i];
            int length = ((this.sortBuffer[offset - 2] & 255) << 8) + (this.sortBuffer[offset - 1] & 255);
            int shared = 0;
            if (i > 0) {
                int prevPos = prevOffset - 1;
                int curPos = offset - 1;
                while (this.sortBuffer[++prevPos] == this.sortBuffer[++curPos]) ;
                shared = curPos - offset;
            }
            writer.writeRaw(this.sortBuffer, offset, length, shared);
            prevOffset = offset;
        }
    }

    /**
     * Unsigned byte order from the key start, stopping at the first differing byte; lengths are
     * not checked, so only identical offsets compare equal.
     */
    private final int compareRows(int offset1, int offset2) {
        if (offset1 == offset2) return (0);
        offset1--;
        offset2--;
        int diff;
        do {
            diff = (this.sortBuffer[++offset1] & 255) - (this.sortBuffer[++offset2] & 255);
        } while (diff == 0);
        return (diff);
    }

    /**
     * Same byte order as compareRows, applied to the current record of two run readers.
     */
    private final int compareReaderHeads(RecordFileReader reader1, RecordFileReader reader2) {
        int pos1 = reader1.recPos - 1;
        byte[] buf1 = reader1.readBuf;
        int pos2 = reader2.recPos - 1;
        byte[] buf2 = reader2.readBuf;
        int diff;
        do {
            diff = (buf1[++pos1] & 255) - (buf2[++pos2] & 255);
        } while (diff == 0);
        return (diff);
    }

    // Compares against the pivot key, whose first eight bytes are cached in pivot0..pivot7
    private final int comparePivot(int offset, int pivotOffset) {
        // The pivot compares equal to itself, which stops the partition scans on it.
        if (offset == pivotOffset) return (0);
        int diff = (this.sortBuffer[offset] & 255) - this.pivot0;
        if (diff != 0) return (diff);
        diff = (this.sortBuffer[++offset] & 255) - this.pivot1;
        if (diff != 0) return (diff);
        diff = (this.sortBuffer[++offset] & 255) - this.pivot2;
        if (diff != 0) return (diff);
        diff = (this.sortBuffer[++offset] & 255) - this.pivot3;
        if (diff != 0) return (diff);
        diff = (this.sortBuffer[++offset] & 255) - this.pivot4;
        if (diff != 0) return (diff);
        diff = (this.sortBuffer[++offset] & 255) - this.pivot5;
        if (diff != 0) return (diff);
        diff = (this.sortBuffer[++offset] & 255) - this.pivot6;
        if (diff != 0) return (diff);
        diff = (this.sortBuffer[++offset] & 255) - this.pivot7;
        if (diff != 0) return (diff);
        // The eight cached bytes matched, so the byte loop resumes at byte eight of both keys.
        pivotOffset += 7;
        do {
            diff = (this.sortBuffer[++offset] & 255) - (this.sortBuffer[++pivotOffset] & 255);
        } while (diff == 0);
        return (diff);
    }

    // Median-of-three quicksort; short ranges are left for insertionSort
    private final void quickSort(int lo, int hi) {
        // Ranges of five or fewer entries are left for insertionSort.
        while (hi - lo > 4) {
            int mid = (lo + hi) / 2;
            int tmp;
            // These three swaps order lo, mid and hi, so lo is not above the median and hi not
            // below it.
            if (this.compareRows(this.rowOffsets[lo], this.rowOffsets[mid]) > 0) {
                tmp = this.rowOffsets[lo];
                this.rowOffsets[lo] = this.rowOffsets[mid];
                this.rowOffsets[mid] = tmp;
            }
            if (this.compareRows(this.rowOffsets[lo], this.rowOffsets[hi]) > 0) {
                tmp = this.rowOffsets[lo];
                this.rowOffsets[lo] = this.rowOffsets[hi];
                this.rowOffsets[hi] = tmp;
            }
            if (this.compareRows(this.rowOffsets[mid], this.rowOffsets[hi]) > 0) {
                tmp = this.rowOffsets[mid];
                this.rowOffsets[mid] = this.rowOffsets[hi];
                this.rowOffsets[hi] = tmp;
            }
            int left = lo;
            int right = hi - 1;
            // The median moves to hi-1 and becomes the pivot; lo and hi already sit on the correct
            // sides and are not scanned.
            tmp = this.rowOffsets[mid];
            this.rowOffsets[mid] = this.rowOffsets[right];
            this.rowOffsets[right] = tmp;
            int pivot = this.rowOffsets[right];
            this.pivot0 = this.sortBuffer[pivot] & 255;
            this.pivot1 = this.sortBuffer[pivot + 1] & 255;
            this.pivot2 = this.sortBuffer[pivot + 2] & 255;
            this.pivot3 = this.sortBuffer[pivot + 3] & 255;
            this.pivot4 = this.sortBuffer[pivot + 4] & 255;
            this.pivot5 = this.sortBuffer[pivot + 5] & 255;
            this.pivot6 = this.sortBuffer[pivot + 6] & 255;
            this.pivot7 = this.sortBuffer[pivot + 7] & 255;
            // left stops at the pivot at hi-1 at the latest and right at lo, whose key is not
            // above the pivot, so neither scan leaves the range.
            for (;;) {
                while (this.comparePivot(this.rowOffsets[++left], pivot) < 0) ;
                while (this.comparePivot(this.rowOffsets[--right], pivot) > 0) ;
                if (left >= right) break;
                tmp = this.rowOffsets[left];
                this.rowOffsets[left] = this.rowOffsets[right];
                this.rowOffsets[right] = tmp;
            }
            // Places the pivot between the two partitions.
            tmp = this.rowOffsets[left];
            this.rowOffsets[left] = this.rowOffsets[hi - 1];
            this.rowOffsets[hi - 1] = tmp;
            // Recurses on the smaller side and loops on the larger, keeping recursion depth
            // logarithmic.
            if (left - lo > hi - left) {
                this.quickSort(left + 1, hi);
                hi = left - 1;
            } else {
                this.quickSort(lo, left - 1);
                lo = left + 1;
            }
        }
    }

    /**
     * Inserts each entry after the nearest earlier one that is not greater, shifting the entries
     * between up one slot; equal keys keep their order.
     */
    private final void insertionSort(int count) {
        int i = 0;
        while (++i < count) {
            int j;
            for (j = i; --j > -1; ) {
                if (this.compareRows(this.rowOffsets[j], this.rowOffsets[i]) <= 0) break;
            }
            if (++j < i) {
                int value = this.rowOffsets[i];
                int k;
                for (k = i; j < k; ) this.rowOffsets[k] = this.rowOffsets[--k];
                this.rowOffsets[k] = value;
            }
        }
    }

    /**
     * Writes each entry with its two-byte prefix in sorted order to the file for run, the same
     * layout mergeGroup writes and openRuns reads back.
     */
    private void flushRun(int run, int rowsInRun, int totalRows) throws DataSetException {
        // Reports progress with the run number, its row count and the expected total.
        this.dataSet.statusMessage(11, DataStoreMessages.format(27, Integer.toString(run), Integer.toString(rowsInRun), Integer.toString(totalRows)));
        this.runFileName(run);
        FastBufferedOutputStream stream = null;
        try {
            FileOutputStream fileStream = new FileOutputStream(this.runFileName(run));
            stream = new FastBufferedOutputStream(fileStream, BUFFER_SIZE);
            for (int i = 0; i < rowsInRun; i++) {
                int offset = this.rowOffsets[i];
                int length = (this.sortBuffer[offset - 2] & 255) << 8 | (this.sortBuffer[offset - 1] & 255);
                stream.write(this.sortBuffer, offset - LENGTH_PREFIX_SIZE, length + LENGTH_PREFIX_SIZE);
            }
            stream.close();
        } catch (IOException ioException) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeException) {
                    DataSetException.IOException(closeException);
                }
            }
            DataSetException.IOException(ioException);
        }
    }

    /**
     * Builds the prefix once per builder and afterwards only appends the run index, so abort can
     * rebuild every name from runCount; run 3 becomes the prefix followed by 3.
     */
    private String runFileName(int idx) {
        if (this.tempDirPath == null) {
            this.tempDirPath = this.dataStore.getTempDirName();
            // Without a configured temp directory the data store file's directory is used; with no
            // separator, or one only at the start, the directory part is empty.
            if (this.tempDirPath == null) {
                this.tempDirPath = new File(this.dataStore.getFileName()).getAbsolutePath();
                int lastSeparator = this.tempDirPath.lastIndexOf(File.separatorChar);
                if (lastSeparator > 0) this.tempDirPath = this.tempDirPath.substring(0, lastSeparator); else this.tempDirPath = "";
            }
            if (this.tempDirPath.length() > 0) this.tempDirPath += File.separator;
            // Adds the low 32 bits of the current time in hex and the index root block to the
            // prefix.
            this.tempDirPath += "TEMP_" + Integer.toHexString((int) System.currentTimeMillis()) + "_" + this.indexId + "_";
        }
        return (this.tempDirPath + Integer.toString(idx));
    }

    // Merges the run files, writing each key with the length of the prefix it shares with the previous one
    private void mergeRuns(RowWriter writer, int count) throws IOException, DataSetException {
        byte[] prevBuf = null;
        int prevPos = 0;
        int written = 0;
        // Reduces the runs to at most ten and opens those as the reader chain.
        this.mergeRunGroups(0);
        this.dataSet.statusMessage(11, DataStoreMessages.format(26, Integer.toString(prevPos), Integer.toString(count)));
        // The head always holds the smallest current key, so writing it and then advancing emits
        // keys in order.
        do {
            int shared = 0;
            // The first record has no predecessor and shares nothing; later ones count equal bytes
            // against the previous record's buffer and position, as writeSortedRows does.
            if (prevBuf != null) {
                int pos = this.runReaders.recPos - 1;
                int prev = prevPos - 1;
                byte current;
                do {
                    current = this.runReaders.readBuf[++pos];
                    prev++;
                }
                while (current == prevBuf[prev]);
                shared = prev - prevPos;
            }
            prevBuf = this.runReaders.readBuf;
            prevPos = this.runReaders.recPos;
            written++;
            writer.writeRaw(this.runReaders.readBuf, this.runReaders.recPos, this.runReaders.recLen, shared);
        }
        while (this.advance());
    }

    /**
     * While more than ten runs remain from lo, merges the next ten into a new file at the end,
     * which later rounds include. Example: with 25 runs, 0-9 become run 25, 10-19 become run 26,
     * then runs 20 to 26, seven, are opened for the final merge.
     */
    private void mergeRunGroups(int lo) throws IOException, DataSetException {
        while (this.runCount - lo > MERGE_FAN_IN) {
            this.mergeGroup(lo);
            lo += MERGE_FAN_IN;
        }
        this.openRuns(lo, this.runCount - lo);
    }

    /**
     * Opens runs lo to lo+9, copies their records with prefixes in merged order to a new file
     * numbered runCount, and ends with the reader chain empty.
     */
    private void mergeGroup(int lo) throws IOException, DataSetException {
        this.openRuns(lo, MERGE_FAN_IN);
        FastBufferedOutputStream stream = null;
        try {
            FileOutputStream fileStream = new FileOutputStream(this.runFileName(this.runCount++));
            stream = new FastBufferedOutputStream(fileStream, BUFFER_SIZE);
            do {
                stream.write(this.runReaders.readBuf, this.runReaders.recPos - LENGTH_PREFIX_SIZE, this.runReaders.recLen + LENGTH_PREFIX_SIZE);
            }
            while (this.advance());
            stream.close();
        } catch (IOException ioException) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeException) {
                    DataSetException.IOException(closeException);
                }
            }
            DataSetException.IOException(ioException);
        }
    }

    /**
     * Opens runs from the highest index down, pushing each reader onto the head and sinking it
     * into key order, so the chain is sorted once all are open.
     */
    private void openRuns(int lo, int count) throws IOException, DataSetException {
        while (--count >= 0) {
            RecordFileReader reader = new RecordFileReader(this.runFileName(lo + count), this.keyLength);
            reader.open();
            if (this.runReaders == null) this.runReaders = reader; else {
                reader.chained = this.runReaders;
                this.runReaders = reader;
                this.reorderHeads();
            }
        }
    }

    /**
     * Moves the head reader to its next record, dropping it when exhausted, and reorders so the
     * head again holds the smallest key; returns false once every reader is done.
     */
    private final boolean advance() throws IOException, DataSetException {
        if (this.cancelled) this.checkCancelled();
        if (!this.runReaders.advanceRecord()) {
            this.runReaders.close();
            this.runReaders = this.runReaders.chained;
            if (this.runReaders == null) return (false);
        }
        // A single remaining reader needs no reordering.
        if (this.runReaders.chained != null) this.reorderHeads();
        return (true);
    }

    // Moves the head reader down the chain so the readers stay ordered by their current key
    private final void reorderHeads() {
        RecordFileReader insertAfter = null;
        RecordFileReader candidate = this.runReaders.chained;
        RecordFileReader head = this.runReaders;
        // Only a greater key moves the head past a candidate, so it stays in front of an equal
        // one.
        while ((candidate != null) && (this.compareReaderHeads(head, candidate) > 0)) {
            insertAfter = candidate;
            candidate = candidate.chained;
        }
        // Unlinks the head and splices it in after the last reader with a smaller key.
        if (insertAfter != null) {
            RecordFileReader newHead = this.runReaders.chained;
            insertAfter.chained = head;
            head.chained = candidate;
            this.runReaders = newHead;
        }
    }

    /**
     * Throws the data store's operation-cancelled exception; callers test the flag first.
     */
    private final void checkCancelled() throws DataStoreException {
        DataStoreException.throwOperationCanceled();
    }

    /**
     * Only sets the flag; the build stops at the next check between runs or on the next merge
     * step.
     */
    public final void cancelLoad() {
        this.cancelled = true;
    }
}
