package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DirectIndex;
import borland.jbcl.dataset.Index;
import borland.jbcl.dataset.InternalRow;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.RowFilterResponse;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.util.Variant;

/**
 * Provides an index for a subset of rows matching a specified user filter and
 * sort order.
 */
class FilteredKeyIndex extends DirectRowIndex {


/**
 * Static counter; not referenced by this class.
 */
static int instanceCounter;

/**
 * A synchronization lock to provide thread-safety for index usage.
 */
Object lock;

/**
 * The table that this index is associated with.
 */
private TableDataStore table;

/**
 * The B-tree of the parent table.
 */
private StreamDataSet tableBtree;

/**
 * A key set up for sorting rows using the primary index sort order.
 */
private KeyRow primaryKey;

/**
 * An array of ordinals of the columns comprising the sort key of this index.
 */
private int[] keyColumnOrdinals;

/**
 * An array of Variant values used to locate rows by key value.
 */
private RowVariant[] searchValues;

/**
 * The number of locate columns that are part of the key of this index.
 */
private int searchColumnCount;

/**
 * The last matched column found by iterating over the search columns.
 */
private int lastMatchedColumn;

/**
 * The last result of key comparison.
 */
private int lastCompareResult;

/**
 * Whether the current locate scans toward earlier rows (prior or last).
 */
private boolean scanBack;

/**
 * The ordinal of the column used in partial locate searches.
 */
private int partialOrdinal;

/**
 * Indicates whether an update has been flagged for this row because it may
 * affect application of the filter.
 */
private boolean updatePending;

/**
 * Whether the view ignores case; compared with the 0x8 locate option to tell
 * whether a locate's case rule is the view's own.
 */
private boolean caseInsensitive;

/**
 * The class name of the filter if specified as a string instead of a
 * listener.
 */
String filterClassName;

/**
 * Contains values used to signal the action taken by the filter when it is
 * run on a row.
 */
private RowFilterResponse filterResponse;

/**
 * Indicates whether the filtered order is descending, which inverts the
 * ordering of StreamDataSet.
 */
private boolean descending;

/**
 * A buffer holding the row id used as key when deleting a row from the
 * B-tree index.
 */
private RowVariant[] deleteKeyBuffer;

/**
 * Whether filtering needs to be applied by this index to the results of a
 * locate.
 */
private boolean refilterNeeded;


/**
 * Creates an index over the rows of a table that pass a filter.
 *
 * @param rowIndexChain Supplies the columns of the key.
 * @param table The table whose rows are indexed.
 * @param btree A B-tree used to implement this index.
 * @param filterClassName The class name of the filter.
 * @param rowFilterListener Filter that evaluates rows and determines if
 *        they should be included in this index.
 * @param descriptor A description of the key columns and sort order.
 * @param role Passed to the base index.
 * @param loadColumns Passed to the base index.
 */
FilteredKeyIndex(DataSetChain rowIndexChain, TableDataStore table,
            StreamDataSet btree, String filterClassName,
            RowFilterListener rowFilterListener,
            SortDescriptor descriptor, int role,
            int loadColumns)
         throws DataSetException {

    // The lock is the table itself, so this index and the table serialize on the same monitor.
    super(table, role, loadColumns);

    // Reference the table (StoreMatrixData).
    this.table = table;

    // Use the same lock object as the table to synchronize index access.
    this.lock = table;

    // The key belongs to this B-tree, so encoding search values into key positions this B-tree's
    // searches.
    super.btree = btree;
    super.key = btree.getKey();
    // The table's own B-tree gives the primary key layout that row values are loaded through when
    // building keys of this index.
    tableBtree = table.btree;
    primaryKey = tableBtree.getKey();
    super.descriptor = descriptor;

    // Collect the column ordinals of the key used for this view. This is
    // used to determine whether updates can affect the contents of the
    // view.
    String[] keyColumnNames = descriptor == null ? new String[0] :
        descriptor.getKeys();
    // A null descriptor gives zero key columns, so markForUpdate then only reacts when a filter is
    // present.
    keyColumnOrdinals = new int[keyColumnNames.length];
    rowIndexChain.getColumns();
    // Stored ordinals: during a pending restructure the rows keep the stored layout.
    for (int c = 0; c < keyColumnNames.length; c++)
        keyColumnOrdinals[c] = table.mapOrdinal(rowIndexChain.getColumn(keyColumnNames[c]).
            getOrdinal());

    this.filterClassName = filterClassName;
    super.rowFilterListener = rowFilterListener;

    // Create a response object to be reused in calling filters.
    this.descending = descriptor != null && descriptor.isDescending();
    this.caseInsensitive = descriptor != null && descriptor.isCaseInsensitive();
    // The response is created only when a filter is given, and hasRowFilterListener sets a
    // listener only when a class name exists. So canAdd always has a response here.
    if (rowFilterListener != null || filterClassName != null)
        this.filterResponse = new RowFilterResponse();
    this.refilterNeeded = false;
}


/**
 * Obtains the store row id at a view position.
 *
 * @param position The row ordinal for which the store row is needed.
 * @return The rowId for the indicated ordinal in the view.
 */
public final long internalRow(int position) throws DataSetException {
    synchronized (lock) {
        // A descending view reverses B-tree order: with 10 rows, view position 0 is B-tree row 9
        // and position 9 is row 0.
        if (this.descending)
            position = btree.getRowCount() - 1 - position;
        btree.findPosition(position);
        internalRow = btree.cursorRowId;
        return internalRow;
    }
}


/**
 * Finds the view row position of the store row with the specified id, or
 * the closest position when the row is not found in this index.
 *
 * @param storeRowId The id of the store row for findClosest.
 * @param bias The view row position at which to start the search.
 * @return The ordinal row number of the closest matching row.
 */
public int findClosest(long storeRowId, int bias) throws DataSetException {

    synchronized (lock) {

        // Map the view position onto the B-tree order.
        if (descending)
            bias = btree.getRowCount() - 1 - bias;

        // An empty view answers 0 and sets internalRow to 0 without searching.
        if (btree.getRowCount() < 1) {

            // Special case for an empty view, return the first row.
            internalRow = 0;
            return 0;
        }

        // Search this index for the store row near the given position.
        btree.findClosest(storeRowId, bias);
        int row = btree.cursorRow;
        internalRow = btree.cursorRowId;
        // The keyed search below moves the cursor, so the first result's block and offset are
        // saved to restore the cursor if that search fails.
        if (internalRow != storeRowId) {

            // The row was not found near the position; look it up by key.
            int block = btree.cachedBlock;
            int offset = btree.cachedStart;
            table.btree.findClosest(storeRowId, 0);
            if (table.btree.cursorRowId == storeRowId) {

                // Build the key of this index from the values of the row.
                table.ensureRowLoaded(storeRowId);
                key.setKeyFrom(primaryKey,
                    table.rowVariants, keyColumnOrdinals);

                // A key match alone is not enough, since several rows may share a key; the cursor
                // must also sit on the requested row id.
                if (btree.findKeyPosition(false) == 0x201 &&
                    btree.cursorRowId == storeRowId) {
                    internalRow = btree.cursorRowId;
                    if (this.descending)
                        return btree.getRowCount() - 1 - btree.cursorRow;
                    else
                        return btree.cursorRow;
                }
            }
            // Restore the cursor state from the first search.
            btree.cursorRowId = internalRow;
            btree.cursorRow = row;
            btree.cachedBlock = block;
            btree.cachedStart = offset;
        }
        if (this.descending)
            return btree.getRowCount() - 1 - row;
        else
            return row;
    }
}


/**
 * Finds the row that is closest to the underlying store row with specified
 * id, starting from the current cursor position.
 *
 * @param storeRowId The id of the store row for findClosest.
 * @return The ordinal row number of the closest matching row.
 */
public int findClosest(long storeRowId) throws DataSetException {

    synchronized (lock) {
        findClosest(storeRowId, btree.cursorRow);
        if (this.descending)
            return btree.getRowCount() - 1 - btree.cursorRow;
        else
            return btree.cursorRow;
    }
}


/**
 * Returns the last row number in the view.
 *
 * @return The last row in the view.
 */
public final int lastRow() {
    // Gives -1 for an empty view. It needs no descending mapping because the count is the same in
    // both directions.
    return btree.getRowCount() - 1;
}


/**
 * Stores a cache of values in the index that can be used for locate.
 *
 * @param columns Columns to which the Variants correspond.
 * @param values Values to load into the index.
 */
public final void loadSearchValues(Column[] columns, RowVariant[] values)
        throws DataSetException {
    // The caller's values are kept for the primary index, which maps them itself; the key
    // columns take theirs through the restructure, as the rows are stored.
    this.searchValues = values;
    if (table.pendingRestructure != null)
        values = table.applyRestructure(values);
    this.searchColumnCount = 0;
    locateColumns = columns;
    locateColumnCount = columns.length;
    // Counts the locate columns that are also key columns of this index.
    for (int c = 0; c < locateColumnCount; c++) {
        int ordinal = table.mapOrdinal(columns[c].getOrdinal());
        for (int k = 0; k < keyColumnOrdinals.length; k++) {
            if (keyColumnOrdinals[k] == ordinal) {
                searchColumnCount++;
                break;
            }
        }
    }
    // The arrays are reused when the count is unchanged.
    if (ordinals == null || ordinals.length != searchColumnCount) {
        ordinals = new int[searchColumnCount];
        variants = new RowVariant[searchColumnCount];
    }
    int n = 0;
    for (int c = 0; c < locateColumnCount; c++) {
        int ordinal = table.mapOrdinal(columns[c].getOrdinal());
        for (int k = 0; k < keyColumnOrdinals.length; k++) {
            if (keyColumnOrdinals[k] == ordinal) {
                // Entries sit at their key position, so ordinals[c] == c marks a leading run of
                // key columns. With key (A, B, C), locating on A and B fills positions 0 and 1.
                ordinals[n] = k;
                variants[n++] = values[ordinal];
                break;
            }
        }
    }
    sortColumns();
}


/**
 * Initiates a locate search.
 *
 * @param start The view row position to start the search.
 * @param options Options defining the search and locate behavior.
 * @return The view row where the search matches, or -1 if not found.
 */
public int locate(int start, int options) throws DataSetException {
    // Option 0x10 matches the last locate column as a prefix.
    locatePartialIndex = (options & 0x10) != 0 ? locateColumnCount - 1 : -1;

    // A start equal to the row count is still accepted; only one beyond it fails.
    if (start > btree.getRowCount())
        return -1;
    if (this.descending) {

        // Invert the start row and search options to be compatible with
        // the ordering of rows in StreamDataSet.
        start = btree.getRowCount() - 1 - start;
        // Descending reverses scan direction, so options 0x40 and 0x20 trade places.
        if ((options & 0x40) != 0)
            options = (options & ~0x40) | 0x20;
        else if ((options & 0x20) != 0)
            options = (options & ~0x20) | 0x40;
        if ((options & 2) != 0)
            options = (options & ~2) | 4;
        else if ((options & 4) != 0)
            options = (options & ~4) | 2;
    }
    scanBack = (options & 0x44) != 0;
    {

        // Initial setup to search by key if possible.
        boolean sameCaseRule = ((options & 8) != 0) ==
            caseInsensitive;
        lastCompareResult = 0;
        // lastMatchedColumn ends as the last column of the leading key prefix that has usable
        // values. It is -1 when the first column breaks the prefix. A type 16 value ends the
        // prefix unless the locate follows the view's case rule.
        lastMatchedColumn = ordinals.length - 1;
        for (int c = 0; c < ordinals.length; c++) {
            if (ordinals[c] != c ||
                (!sameCaseRule && variants[c].getType() == Variant.STRING)) {
                lastMatchedColumn = c - 1;
                break;
            }
        }
        // A string key answers only under the view's case rule, and a collation key not for the
        // value itself, so the rows are checked then.
        refilterNeeded = false;
        for (int c = 0; c < ordinals.length; c++) {
            if (variants[c].getType() == Variant.STRING &&
                (!sameCaseRule || key.hasCollator(ordinals[c])))
                refilterNeeded = true;
        }
        partialOrdinal = -1;
        if (locatePartialIndex > -1)
            partialOrdinal = locateColumns[locatePartialIndex].getOrdinal();
        // A partial locate can use the key directly only when every locate column lies in the
        // matched prefix and the partial column ends it. Otherwise -1 forces the scan in
        // locateInternal.
        if (locatePartialIndex != -1 &&
            (locateColumnCount != lastMatchedColumn + 1 ||
             keyColumnOrdinals[lastMatchedColumn] != partialOrdinal)) {
            lastMatchedColumn = -1;
        }
        key.setSortOrder(options, partialOrdinal);
        // Option 1 with a collated last key column means a key match must be checked again by
        // scanning.
        if ((options & 1) != 0 && ordinals.length > 0 &&
            key.hasCollator(ordinals[ordinals.length - 1])) {

            // A collation key in the last key column means the result must be
            // checked again after the key search.
            refilterNeeded = true;
        }
        int rowNo = -1;
        if ((options & 2) != 0) {
            rowNo = locateInternal(start, options, searchColumnCount,
                lastMatchedColumn);
        } else if ((options & 4) != 0) {
            rowNo = locateInternal(start, options, searchColumnCount,
                lastMatchedColumn);
}
        else {
            // The current index is used unless 0x40 is set without 0x20.
            boolean currentIndex = (options & 0x40) == 0;
            if ((options & 0x20) != 0)
                currentIndex = true;

            if (lastMatchedColumn == -1)
                rowNo = locateInternal(start, options, searchColumnCount,
                    lastMatchedColumn);
            else {

                // Encode the key up to the last matched column and search
                // for it directly in the B-tree.
                key.encodeColumns(ordinals, variants,
                    lastMatchedColumn + 1, true);
                int lastResult = 0x0;
                if (currentIndex) {
                    lastResult = btree.findKeyPosition(false);
                } else {
                    try {
                        // modified is raised only for this search, and the finally block clears it
                        // even if the search throws.
                        key.modified = true;
                        lastResult = btree.findKeyPosition(false);
                    } finally {
                        key.modified = false;
                    }
                }

                // When all locate columns are in the prefix, the key search result is the answer.
                // 0x201, or both 0x300 bits, counts as a match, as in findClosest and locateRow.
                if (locateColumnCount == lastMatchedColumn + 1) {

                    // If it is an exact match, the search is done unless
                    // filtering is needed.
                    if (lastResult == 0x201 ||
                        (lastResult & 0x300) == 0x300) {
                        rowNo = btree.cursorRow;
                    }

                    // Filtering of the resulting row is required.
                    if (refilterNeeded) {
                        rowNo = locateInternal(btree.cursorRow, options,
                                searchColumnCount, lastMatchedColumn);
                    }
                } else {
                    // Only a prefix was matched, so the key search just positions the cursor and
                    // the scan from there checks the rest.
                    if (lastResult == 0x201 ||
                        (lastResult & 0x300) == 0x300) {
                        rowNo = locateInternal(btree.cursorRow, options,
                            searchColumnCount, lastMatchedColumn);
                    }
                }
            }
        }

        // If the result is positive then the row ordinal in the cursor must
        // be projected to the view rather than the underlying StreamDataSet.
        if (this.descending && rowNo > -1)
            return btree.getRowCount() - 1 - rowNo;
        else
            return rowNo;
    }
}


/**
 * Does the work of locating the row after the search columns are ready.
 */
private final int locateInternal(int start, int options, int searchCount,
                                     int lastMatched) throws DataSetException {

    key.resetCompare();
    lastMatchedColumn = searchCount > lastMatched + 1 ? -1 : lastMatched;

    // Expand the entire key to the column boundary.
    key.encodeColumns(ordinals, variants, ordinals.length, true);

    // When the key does not cover every locate column, or rows need filtering, the primary row
    // index gets the same values and options so rows can be checked there.
    if (this.refilterNeeded ||
        searchCount != locateColumnCount) {

        // The search values do not cover the locate columns or the result
        // must be filtered, so load them into the table's primary row index.
        table.primaryIndex.loadSearchValues(locateColumns, searchValues);

        // Use options for the primary index.
        table.primaryIndex.rowKey.setSortOrder(options, partialOrdinal);
        start = btree.locate(key, start, options, this);
    } else {

        // Otherwise, just do the search using the columns provided.
        start = btree.locate(key, start, options, this);
    }
    return start;
}


/**
 * Closes the underlying B-tree used by this index.
 */
public void close() throws DataSetException {
    synchronized (lock) {
        // With btree set to null, dropIndex skips the drop.
        if (!this.descending)
            btree.close();
        btree = null;
    }
}


/**
 * Returns true indicating that this index is automatically maintained as
 * opposed to being on demand.
 *
 * @return True.
 */
public boolean isMaintained() {
    return true;
}


/**
 * Deletes the indexed value from the specified row directly from the store.
 * The key values are expected to be stored in this.key.
 *
 * @param rowId The id of the row being deleted from the index.
 */
public void deleteStore(long rowId) throws DataSetException {
    // The descending index is never changed by store operations. Adds, deletes, updates and key
    // preparation all return early for it.
    if (!this.descending) {

        // Delete the key corresponding to the row being deleted.
        btree.deleteKey();
    }
}

/**
 * Deletes the indexed value from the buffered row.
 *
 * @param rowId The id of the row being deleted from the index.
 */
public void delete(long rowId) throws DataSetException {
    // A one-element buffer of type 5 is allocated once and reused, holding the row id as the key
    // to delete.
    if (deleteKeyBuffer == null) {
        deleteKeyBuffer = new RowVariant[1];
        deleteKeyBuffer[0] = new RowVariant(Variant.LONG);
    }
    deleteKeyBuffer[0].setLong(rowId);
    key.setKey(deleteKeyBuffer, 0, deleteKeyBuffer.length);
    btree.deleteKey();
}


/**
 * Adds a row to the index if it passes the filter.
 */
public boolean addStore(long rowId) throws DataSetException {
    if (this.descending)
        return false;
    if (rowFilterListener != null && !canAdd())
        return false;
    // Appends the key loaded earlier by prepareInsert, so prepareInsert must run first.
    btree.addRowAppend(false);
    return true;
}


/**
 * Adds a row directly to the index during row load.
 */
public void loadStore(long rowId) throws DataSetException {
    if (this.descending)
        return;
    if (rowFilterListener == null || canAdd())
        btree.addRowAppend(false);
}


/**
 * Evaluates the filter to determine if the current pending row should be
 * added to the index.
 */
private final boolean canAdd() throws DataSetException {
    // Filters the pending row being added; canAddInternalRow instead reads the stored row by id.
    rowFilterListener.filterRow(table.pendingRow, filterResponse);
    return filterResponse.canAdd();
}


/**
 * Evaluates the filter using an InternalRow accessor.
 */
private final boolean canAddInternalRow(long rowId) throws DataSetException {
    InternalRow row = table.getInternalReadRow(table.tableDescriptor.getDataSet());
    row.setInternalRow(rowId);
    rowFilterListener.filterRow(row, filterResponse);
    return filterResponse.canAdd();
}


/**
 * Called after the update to add the row back to the index.
 */
public void updateStore(long rowId) throws DataSetException {
    // Runs after prepareUpdate removed the old key. The new key is built from rowState values,
    // while prepareUpdate used the old rowVariants.
    if (updatePending) {
        key.rebuildFrom(primaryKey, table.rowState.rowVariants,
            keyColumnOrdinals);
        if (this.rowFilterListener == null || canAddInternalRow(rowId))
            btree.addRowAppend(false);
    }
}


/**
 * Determines whether an update may affect this index.
 *
 * @param rowData Variant values representing changed fields.
 */
public boolean markForUpdate(RowVariant[] rowData) throws DataSetException {
    if (!this.descending) {
        // A filter may depend on any column, so every update is treated as affecting this index.
        if (this.rowFilterListener != null) {

            // Always check rows when filtering, since the filter result
            // may change with the update.
            updatePending = true;
            return true;
        }
        for (int c = 0; c < keyColumnOrdinals.length; c++) {
            // rowData is indexed by column ordinal and must cover every key column ordinal.
            if (rowData[keyColumnOrdinals[c]].changed) {
                updatePending = true;
                return true;
            }
        }
    }
    updatePending = false;
    return false;
}


/**
 * Called just before an update to remove the key from the index.
 */
public final void prepareUpdate() throws DataSetException {
    if (updatePending) {
        key.setKeyFrom(primaryKey,table.rowVariants,
            keyColumnOrdinals);
        // Removes the key built from the row's values before the update; updateStore adds it back
        // if it still qualifies.
        btree.deleteKey();
    }
}


/**
 * Called just before a delete to load the key of the row.
 */
public final void prepareDelete() throws DataSetException {
    if (!this.descending) {
        key.setKeyFrom(primaryKey,table.rowVariants,
            keyColumnOrdinals);
    }
}


/**
 * Called just before an add to load the key of the inserted row.
 */
public final void prepareInsert() throws DataSetException {
    if (!this.descending)
        key.rebuildFrom(primaryKey, table.insertVariants, keyColumnOrdinals);
}


//========================== Support internal to TableDataStore ==============


/**
 * Compares the key at the cursor with the search values during a locate.
 *
 * @return -2 if the key lies past the matching keys in the direction of the scan,
 *         otherwise the comparison or lookup result.
 */
int locateRow(KeyPageCursor keyCursor) throws DataSetException {
    // Returns -2 on a key past the matches and 0 on a full key match that needs no filtering.
    // Otherwise it returns the validateKey result or the primary index lookup, and -1 when neither
    // runs.
    int findRes = -1;
    if (searchColumnCount > 0) {
        if (lastMatchedColumn >= 0) {

            // Compare current key value with the key after encoding.
            if (key.matchPos == 0) {
                lastCompareResult = key.compareKeyBytes(0,
                    keyCursor.expandBytes(), 0, keyCursor.getLength());
            }
            else if (key.matchPos >= keyCursor.prefixLen)
                lastCompareResult = key.compareKeyBytes(keyCursor.prefixLen,
                    keyCursor.pageData, keyCursor.dataStart, keyCursor.
                    keyLength);
            if (lastCompareResult != 0x201 &&
                (lastCompareResult & 0x300) != 0x300) {
                // Only a key past the matching keys, in the direction of the scan, ends it.
                return (lastCompareResult == 2) == scanBack ? -2 : -1;
            } else if (!refilterNeeded &&
                       lastMatchedColumn == locateColumnCount - 1) {

                // Key matches to search without filter.
                return 0;
            }
        }
        if (!refilterNeeded &&
            lastMatchedColumn < searchColumnCount - 1) {

            findRes = key.validateKey(keyCursor.expandBytes(), 0,
                        keyCursor.readPos);
            if (findRes != 0)
                return findRes;
        }
    }
    if (!refilterNeeded && searchColumnCount == locateColumnCount) {
        return findRes;
    }
    else {

        // Filtering is needed or the key does not cover all locate
        // columns, so look the row up in the primary index.
        findRes = tableBtree.findRowByInternal(key.getInternalRow(0));
        return findRes;
    }
}


/**
 * Drops the stream that backs this index.
 */
public final void dropIndex() throws DataSetException {
    if (btree != null)
        btree.store.dropIndexStream(table.tableDescriptor.storeName, btree);
}


/**
 * Returns true if the same listener or if the filter class names are equal.
 */
public final boolean hasRowFilterListener(RowFilterListener filter) {
    // The same listener object matches first, before any class name is compared.
    if (this.rowFilterListener == filter)
        return true;

    // If a listener is passed, check the filter class names and make it active
    // if acceptable. If a name is defined then a filter object was previously
    // replaced with the string.
    if (filter != null && this.filterClassName != null) {
        // A listener whose class name matches the stored name is adopted, so later filtering calls
        // it.
        if (filter.getClass().getName().equals(filterClassName)) {
            this.rowFilterListener = filter;
            return true;
        }
    }
    return false;
}
}
