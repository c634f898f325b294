package borland.datastore;

import borland.jbcl.dataset.CalcAggFieldsListener;
import borland.jbcl.dataset.CalcFieldsListener;
import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataRow;
import borland.jbcl.dataset.DataSet;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DataSetView;
import borland.jbcl.dataset.DirectIndex;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ReadRow;
import borland.jbcl.dataset.ReadWriteRow;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.util.Locale;

/**
 *  <p> Transient and persistent indexes are handled here. <p>
 * <p>  For persistent indexes we have three additional special indexes to manage
 * <p> inserted, updated and deleted rows. <p>
 * <p>  updateIndex keeps the before images of updated rows. <p>
 * <p>  deleteIndex is opened and used if a row is deleted. <p>
 */
class TableDataStore extends StoreMatrixData {
  /**
   * <p> Restructurer running during restructure(), so it can be cancelled. <p>
   */
  private StoreRestructurer restructurer;
  IndexedStoreDataSet indexStores[];
  IndexedStoreDataSet fetchIndex;
  /**
   * <p> Stores kept for updated and deleted rows. <p>
   */
  private DataStoreView updateStore;
  private DataStoreView deleteStore;
  /**
   *  Index over all rows; used when no sort or filter is requested and for row status. <p>
   */
  IndexView primaryIndex;
  /**
   *  Index used to manage deleted rows. <p>
   */
  IndexView deleteView;
  /**
   *  Used to help manage row states for updates and deletes. <p>
   */
  PageHolder rowState;
  RowVariant insertVariants[];
  /**
   * <p> Used to hold variants for updates and restored rows
   */
  RowVariant originalVariants[];
    ReadRow pendingRow;
    long pendingRowNumber;

    boolean persistentIndexesOpen;
  /**
   * <p> Builder running while a sorted index is created, so it can be cancelled
   */
    private IndexBuilder indexBuilder;
    DataSetChain tableDescriptor;
    private boolean saveFlag;
    private long lastInternalRow;
    private int lastStoreVersion = -1;

    TableDataStore(DataStore store, String storeName, boolean resolvable) throws DataSetException {
        super(store, storeName);
        this.resolvable = resolvable;
    }

    /**
     * The btree opens only on the first call; later calls, even with another data set, leave it
     * unchanged.
     */
    public final void openData(StorageDataSet ds, boolean inplaceDS) throws DataSetException {
        if (btree == null) {
            btree = store.openBtree(ds, this,
                                    -32768, 0, 0, inplaceDS);
            initData(ds.getColumns());
        }
    }


    /**
     * Reuses an open index whose columns match ds by name and order; otherwise opens a stream for
     * rs and adds a new entry to indexStores.
     */
    final MatrixData openIndex(StorageDataSet ds, MatrixData index,
                                int rs) throws DataSetException {
        IndexedStoreDataSet ind = null;

        openPersistentIndexes();
        ind = findOpenIndex(ds);
        if (ind == null) {
            StreamDataSet stream = store.getStreamFor(ds, rs,
                    -16379);
            ind = addOpenIndex(ds.getColumns(), rs, stream);
        }
        return ind;
    }

    /**
     * The matched index is closed but stays in indexStores. Returns null when nothing matched.
     */
    final MatrixData closeIndex(StorageDataSet ds) throws DataSetException {
        IndexedStoreDataSet ind = null;
        ind = findOpenIndex(ds);
        if (null != ind) {
            ind.close();
        }
        return ind;
    }


    /**
     * Only the first call creates the fetch index. Later calls return it whatever ds and rs are,
     * until closeFetchIndex clears it.
     */
    final MatrixData openFetchIndex(StorageDataSet ds, MatrixData index,
                                     int rs) throws DataSetException {
        if (fetchIndex == null) {
            StreamDataSet stream = store.getIndexStream(ds, rs);
            fetchIndex = new IndexedStoreDataSet(store, ds.getColumns(), rs,
                    tableName, stream);
        }
        return fetchIndex;
    }

    /**
     * Always returns null, whether or not an index was open.
     */
    final MatrixData closeFetchIndex() throws DataSetException {
        if (null != fetchIndex) {
            fetchIndex.close();
            fetchIndex = null;
        }
        return null;
    }

    /**
     * A match needs the same column count and equal names at every position, so an index on (A, B)
     * does not match a data set with (B, A). The first match wins. Returns null when indexStores
     * is null or nothing matches.
     */
    final IndexedStoreDataSet findOpenIndex(StorageDataSet ds) {
        /*
        ** index should match at least one index opened here
        */
        IndexedStoreDataSet index;
        if (indexStores != null) {
            for (int i = 0; i < indexStores.length; i++) {
                index = indexStores[i];
                Column[] idx_cols = index.columns;
                Column[] ds_cols;
                if (idx_cols.length == ds.getColumnCount()) {
                    ds_cols = ds.getColumns();
                    /*
                     * Compare columns with passed index we should have
                     * same names.
                     */
                     int match;
                    // match reaches idx_cols.length only if no name differed.
                    for (match = 0; match < idx_cols.length; match++) {
                        if (!idx_cols[match].getColumnName().equals(
                                ds_cols[match].getColumnName())) {
                            break;
                        }
                    }
                    if (match >= idx_cols.length) {
                        return index;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Closes and forgets all open indexes
     */
    private final void closeOpenIndexes() throws DataSetException {
        if (indexStores != null) {
            for (int i = 0; i < indexStores.length; i++) {
                indexStores[i].close();
            }
            indexStores = null;
        }
    }

        /**
         * The array grows by one slot per call: with 3 open indexes a 4-slot array is built, the 3
         * are copied, and the new index goes in slot 3.
         */
        final IndexedStoreDataSet addOpenIndex(Column[] order, int rs, StreamDataSet stream) throws DataSetException {
            IndexedStoreDataSet ind = new IndexedStoreDataSet(store,
                order, rs, tableName, stream);
        /*
        ** add new index to list of index streams
        */
        int cnt = indexStores == null ? 0 : indexStores.length;
        IndexedStoreDataSet grown[] = new IndexedStoreDataSet[cnt + 1];
        // copy old list into this new one
        if (cnt > 0) {
            System.arraycopy(indexStores, 0, grown, 0, cnt);
        }
        indexStores = grown;
        indexStores[cnt] = ind;
        return ind;
    }

        void prepareSort(SortDescriptor desc) throws DataSetException {
    }

    /**
     * Used to get index for this data block
     * <p> A sort descriptor or a filter gets its own index. Otherwise, or if no such
     * <p> index could be built, insert requests (4) get the insert index and all
     * <p> others the primary index.
     */
        public DirectIndex createIndex(StorageDataSet ds,
                                       SortDescriptor descriptor,
                                       RowFilterListener filterListener,
                                       DataRow masterRow,
                                       RowVariant[] masterVariants,
                                       int storeRowsRequest,
                                       int loadCols) throws DataSetException {
        // The primary index is the fallback result, so it must exist before any branch returns.
        ensurePrimaryIndex();
        if (descriptor != null || filterListener != null) {
            FilteredKeyIndex index = createSortedIndex(ds,
                    descriptor,
                    filterListener,
                    masterRow,
                    masterVariants,
                    storeRowsRequest,
                    loadCols);
            if (null != index) {
                return index;
            }
        }
        // Insert requests get the shared insert index only when no sorted or filtered index was
        // returned.
        if (storeRowsRequest == 4) {
            ensureInsertIndex();
            return this.insertIndex;
        }
        return primaryIndex;
    }

    private final void ensurePrimaryIndex() throws DataSetException {
        if (primaryIndex == null) {
            primaryIndex = new IndexView(this,
                                         14,
                                         17);
        }
    }

    /**
     * A descending request is served by the ascending index on the same keys. That btree is
     * wrapped in a FilteredKeyIndex carrying the original descending descriptor.
     */
    private FilteredKeyIndex createSortedIndex(StorageDataSet ds,
            SortDescriptor sd, RowFilterListener filterListener,
            DataRow masterRow, RowVariant[] masterVariants,
            int storeRowsRequest, int loadCols) throws DataSetException {

        FilteredKeyIndex builtIndex = null;
        SortDescriptor buildDescriptor;
        boolean swap = false;

        /*
        * If order is decending then use the ascending index and
        * read back the rows in descending order
        */
        if (null != sd) {
            if (sd.isDescending()) {
                swap = true;
            }
        }
        buildDescriptor = sd;
        try {
            // Stored indexes are opened first, so one with this order is found without a rebuild.
            openPersistentIndexes();
            if (!swap) {
                FilteredKeyIndex index = (FilteredKeyIndex) findIndex(sd, ds.getLocale(),
                        filterListener, storeRowsRequest, loadCols);
                if (index != null)
                    return index;
            }
            if (swap) {
                SortDescriptor ascending = new SortDescriptor(sd.getKeys(),
                        sd.isCaseInsensitive(), false);
                // An existing ascending index is reused without a rebuild.
                FilteredKeyIndex index = (FilteredKeyIndex) findIndex(ascending, ds.getLocale(),
                        filterListener, storeRowsRequest, loadCols);
                if (index != null) {
                    return new FilteredKeyIndex(tableDescriptor, this,
                            index.btree,
                            index.filterClassName,
                            null,
                            sd,
                            storeRowsRequest, loadCols);
                }
                // Nothing suitable exists, so the ascending variant is built instead of the
                // descending one.
                buildDescriptor = ascending;
            }
            /*
            ** Its not an index we already have, so lets build it.
            */
            indexBuilder = new IndexBuilder();
            builtIndex = indexBuilder.createIndex(
                    store,
                    ds,
                    buildDescriptor,
                    filterListener,
                    masterRow,
                    masterVariants,
                    storeRowsRequest,
                    loadCols);
            // Changes are flushed before the new index is registered or returned.
            store.flushChanges();
            /*
            ** if decending lets hang on to this index
            */
            // The build is registered with addIndex, so it is maintained and found again. The
            // descending wrapper returned shares its btree.
            addIndex(builtIndex, storeRowsRequest);
            if (swap) {
                return new FilteredKeyIndex(tableDescriptor, this,
                        builtIndex.btree, builtIndex.filterClassName,
                        null, sd, storeRowsRequest, loadCols);
            }
        } finally {
            indexBuilder = null;
        }
        return builtIndex;
    }

    /**
     * Returns true only on the call that does the opening. The flag is set before the slot calls,
     * so a nested call made during them returns false at once.
     */
    public boolean openPersistentIndexes() throws DataSetException {
        if (!persistentIndexesOpen) {
            ensurePrimaryIndex();
            persistentIndexesOpen = true;
            store.openStoredIndexes(this, -16377);
            store.openStoredIndexes(this, -16379);
            createRowState();
            return true;
        }
        return false;
    }

    /**
     * Sized by rowVariants.length and rebuilt on every opening of the persistent indexes.
     */
    final void createRowState() {
        rowState = new PageHolder(
                key,
                rowVariants.length,
                this);
    }

    /**
     * Roles use the status bits: 1 deleted, 2 updated, 4 inserted. Other values are ignored.
     */
    public final void openPersistentIndex(int role) throws DataSetException {
        switch (role) {
        case 1: // deleted rows
            if (deleteIndex == null)
                ensureDeleteIndex();
            break;
        case 2: // before images of updated rows
            if (updateIndex == null)
                ensureUpdateIndex();
            break;
        case 4: // inserted rows
            if (insertIndex == null)
                ensureInsertIndex();
            break;
        default:
            break;
        }
    }

    final TableDataStore getUpdateStore() throws DataSetException {
        openPersistentIndex(2);
        // The cast relies on createIndexStore registering a DataStoreWriter for this role.
        return ((DataStoreWriter) updateIndex).owner;
    }

    final TableDataStore getDeleteStore() throws DataSetException {
        openPersistentIndex(1);
        return ((DataStoreWriter) deleteIndex).owner;
    }

    /**
     * openStoredIndexes may already fill insertIndex. Only if it is still null is a new sorted
     * stream with no sort keys created.
     */
    private final void ensureInsertIndex() throws DataSetException {
        openPersistentIndexes();
        /*
        ** If the store has no insert index yet, create one on a sorted stream.
        */
        if (insertIndex == null)
            store.openStoredIndexes(this, -16381);
        if (insertIndex == null) {
            SortDescriptor sd = new SortDescriptor(new String[0]);
            StreamDataSet stream = store.createSortedStream(tableDescriptor,
                sd, null, 4, 1, -16381);
            addIndex(new FilteredKeyIndex(tableDescriptor, this, stream,
                            null,
                            null,
                            sd,
                            4, 1)
                     , 4);
        }
    }

    /**
     * Always builds a new update store, so callers first check that updateIndex is null.
     */
    private final void ensureUpdateIndex() throws DataSetException {
        openPersistentIndexes();
        updateStore = createIndexStore(this,
                                       -16380,
                                       2,
                                       1);
        if (updateStore.key.storage != null)
            key.storage.overflow = updateStore.key.storage;
    }

    private final void ensureDeleteIndex() throws DataSetException {
        openPersistentIndexes();
        // The delete store passes no owning table and 0 for showDeleted. deleteView is the same
        // object as deleteIndex, used by setStatus.
        deleteStore = createIndexStore(null,
                                       -16382,
                                       1,
                                       0);
        deleteView = (IndexView)deleteIndex;
    }

    /**
     * <p> Creates a view of the datastore with its own table data set and adds a
     * <p> writer for it as a special index of this store. <p>
     */
    private final DataStoreView createIndexStore(TableDataStore tds, int dataSetType,
            int role, int showDeleted) throws DataSetException {

        // Builds a side table with its own data set and registers its writer under the given role.
        TableDataSet ds = new TableDataSet();
        ds.setStoreName(tableDescriptor.storeName);

        DataStoreView indexStore = new DataStoreView(
                store, this, tds, ds, dataSetType,
                role, showDeleted);
        ds.setStore(indexStore);
        // During a pending restructure the side table takes the target's columns, so saved rows
        // use the new layout.
        if (pendingRestructure == null) {
            ds.setColumns(tableDescriptor.cloneColumns());
        } else {
            ds.setColumns(pendingRestructure.target.cloneColumns());
        }
        ds.open();
        DataStoreWriter writer = new DataStoreWriter(this, indexStore, dataSetType, role,
                                                     showDeleted);
        addIndex(writer, role);
        // The store is copied so that later setRestructure calls and this store map ordinals the
        // same way. Only the update store takes it: getOriginalRow reads it in the caller's
        // columns, while the delete store is read through its side table, in the stored columns.
        if (role == 2)
            indexStore.pendingRestructure = pendingRestructure;
        return indexStore;
    }

    /**
     * The order matters: map the variants, stage the row in the btree, let every index prepare,
     * then addRow. A false result from addRow means a duplicate key and raises an exception.
     */
    public final long insertStoreRow(ReadRow row, RowVariant[] variants,
            int status) throws DataSetException {
        if (!persistentIndexesOpen)
            openPersistentIndexes();

        // Only resolvable tables keep an insert index, and only rows that ask for it with bit 4
        // use it.
        if (insertIndex == null && this.resolvable && (status & 4) != 0) {
                ensureInsertIndex();
        }

        if (pendingRestructure != null)
            variants = applyRestructure(variants);
        pendingRowNumber = btree.insertRow(variants, (short) status);
        pendingRow = row;
        insertVariants = variants;
        prepareInsert(status);
        if (btree.addRow()) {
                // A non-zero syncMode flushes after every row.
                if (store.syncMode != 0) {
                    store.flushChanges();
                }
            return pendingRowNumber;
        }
        DataStoreException.throwDuplicateKey();
        return 0L;
    }

    /**
     * Without a pending restructure, ordinals pass through unchanged.
     */
    final int mapOrdinal(int ordinal){
        if (pendingRestructure == null)
            return ordinal;
        else
            return pendingRestructure.getMapping(ordinal);
    }

    /**
     * Passed on to the update store so its rows map the same way.
     */
    final void setRestructure(ColumnMap restructure) {
        pendingRestructure = restructure;
        if (updateStore != null)
            updateStore.pendingRestructure = restructure;
    }

    /**
     * Column changes of an open data set are kept in a map from its columns to the stored ones
     * until restructure() stores the rows in the new layout.
     */
    public void prepareRestructure(StorageDataSet ds) throws DataSetException {
        if (pendingRestructure == null)
            setRestructure(new ColumnMap(ds));
    }

    public void addColumn(Column column) throws DataSetException {
        pendingRestructure.addColumn(column);
    }

    public void dropColumn(int ordinal) throws DataSetException {
        pendingRestructure.dropColumn(ordinal);
    }

    public void changeColumn(int ordinal, Column oldColumn, Column newColumn) throws DataSetException {
        pendingRestructure.changeColumn(ordinal, newColumn);
    }

    public void moveColumn(int from, int to) throws DataSetException {
        pendingRestructure.moveColumn(from, to);
    }

    /**
     * Every loaded index is prepared. The insert index is prepared only when bit 4 is requested.
     */
    private final void prepareInsert(int status) throws
            DataSetException {
        for (int i = 0; i < indexesLength; i++) {
            indexes[i].prepareInsert();
        }
        if (insertIndex != null && (status & 4) != 0) {
            insertIndex.prepareInsert();
        }
    }

    /**
     * The status is read first. The new status keeps the low 16 bits of saveRow's result with the
     * updated bit 2 set.
     */
    final void prepareUpdate() throws DataSetException {
        rowState.status = key.readPageShort();
        rowState.newStatus = (short)(saveRow(rowState.status & 0xFFFF) | 2);

        // Find and delete old Keys in indexes (if necessary)
        if (indexUpdateCount > 0 && indexesLength > 0) {
            // Current values are bound before the indexes prepare, so their old keys can be found.
            key.computeVariantOffsets(rowVariants, rowVariants.length);
            for (int i = 0; i < indexesLength; i++) {
                indexes[i].prepareUpdate();
            }
        }

        if (saveOriginal && updateIndex != null) {
        // If the row already has the updated bit, its stored before image is dropped before a new
        // one is prepared.
        if ((rowState.status & 2) != 0)
            updateIndex.deleteStore(key.getInternalRow(0));
        // Values a revert left in the update store's blob table are dropped before a new image.
        if (key.storage != null && key.storage.overflow != null)
            key.storage.overflow.deleteAll(key.getInternalRow(0));
        updateIndex.prepareInsert();
        }
    }

    final void prepareDelete() throws DataSetException {
        // Old key values are bound so each index can remove this row's entries.
        if (indexesLength > 0) {
            key.computeVariantOffsets(rowVariants, rowVariants.length);
            for (int i = 0; i < indexesLength; i++) {
                indexes[i].prepareDelete();
            }
        }
        /*
        ** If this is not a resolvable table we have no delete index.
        ** Status bits: 1 deleted, 2 updated, 4 inserted.
        */
        if (this.resolvable) {
            rowState.status = key.readPageShort();
            rowState.newStatus = (short) (rowState.status | 1);
            // An inserted row only loses its insert index entry. An updated row that is not
            // inserted loses its before image. The deleted bit 1 is added in both cases.
            if ((rowState.status & 6) != 0) {
                if ((rowState.status & 4) != 0) {
                    if (insertIndex == null)
                        ensureInsertIndex();
                    insertIndex.prepareDelete();
                    insertIndex.deleteStore( -1L);
                } else {
                    if ((rowState.status & 2) != 0) {
                        if (updateIndex == null)
                            ensureUpdateIndex();
                        updateIndex.deleteStore(key.getInternalRow(0));
                    }
                }
            }
            if (deleteIndex != null)
                deleteIndex.prepareInsert();
        }
    }

        /**
         * A bookmark with status 8 is overwritten in place and given the status passed in. A
         * bookmark of -1 or any other status inserts a new row and returns the new bookmark.
         */
        public final long replaceLoadedRow(long bookmark, ReadWriteRow row, RowVariant[] values, int status) throws DataSetException {
        if (bookmark != -1 && getStatus(bookmark) == 8) {
            updateStoreRow(bookmark, values, null, true);
            setStatus(bookmark, status);
                if (store.syncMode != 0) {
            	store.flushChanges();
            }
        } else
            bookmark = insertRow(row, values, status);

        return bookmark;
    }

    /**
     * <p> Copy data to current bookmark and update indexes if necessary
     * <p> handle deleteIndex and updateIndex by saving off original row and maintaining pointer
     * <p> to it so we can use it to delete index items. <p>
     */
        public void updateStoreRow(long bookmark, RowVariant[] rowVariants,
                               Column[] modifiedColumns) throws
            DataSetException {
        // revert is false, so a before image is recorded.
        updateStoreRow(bookmark, rowVariants, modifiedColumns, false);
                if (store.syncMode != 0) {
    		store.flushChanges();
        }
    }

    /**
     * Writes the before image back with every column marked changed so each value is rewritten.
     * revert is true, so no new before image is saved. The update record is then removed and the
     * status set to 8.
     */
    public final void restoreStoreRow(long bookmark) throws DataSetException {
        if (originalVariants == null)
            originalVariants = createVariants(tableDescriptor.getColumns());
        if (updateIndex == null)
            ensureUpdateIndex();
        getOriginalRow(bookmark, originalVariants);
        for (int i = 0; i < originalVariants.length; i++) {
            originalVariants[i].changed = true;
        }
        updateStoreRow(bookmark, originalVariants, null, true);
        if (updateIndex != null) 
            updateIndex.delete(bookmark);
        setStatus(bookmark, 8);
        if(store.syncMode != 0){
	    store.flushChanges();
        }
    }

            private final void updateStoreRow(long bookmark, RowVariant[] rowVariants,
                              Column[] modifiedColumns, boolean revert) throws
            DataSetException {

        if (!persistentIndexesOpen)
            openPersistentIndexes();

        if (updateIndex == null && this.resolvable)
            ensureUpdateIndex();

        // Only the modified columns are copied into the scratch row; the rest become unassigned
        // nulls. restoreStoreRow passes originalVariants with null modifiedColumns, so its values
        // are not cleared here.
        if (modifiedColumns != null) {
            if (originalVariants == null)
                originalVariants = createVariants(tableDescriptor.
                        getColumns());
            for (int i = 0; i < originalVariants.length; i++) {
                originalVariants[i].setUnassignedNull();
            }
            for (int i = 0; i < modifiedColumns.length; i++) {
                int ordinal = modifiedColumns[i].getOrdinal();
                originalVariants[ordinal].setVariant(rowVariants[ordinal]);
            }
            rowState.rowVariants = applyRestructure(originalVariants);
        } else {
            rowState.rowVariants = applyRestructure(rowVariants);
        }

        // valid is cleared before deleteKey. The row is appended again only if valid is still
        // false afterwards.
        rowState.dirty = false;
        rowState.valid = false;
        key.setInternalRow(bookmark);
        key.checkUpdates();

        // Delete Data Row
        btree.deleteKey();

        // Overwrite old row with new data
        if (!rowState.valid || indexUpdateCount > 0) {
            // Update all loaded index
            key.setKey(true, rowState.buffer, 0, rowState.position);
            if (!rowState.valid)
                btree.addRowAppend(false);
            if (indexUpdateCount > 0) {
                indexUpdate(bookmark);
            }
        }
        // Reverts do not record a before image.
        if (saveOriginal && !revert) {
            updateIndex.addStore(bookmark);
        }
    }

    public void deleteStoreRow(long bookmark) throws DataSetException {
        if (!persistentIndexesOpen)
            openPersistentIndexes();

        // For resolvable tables the delete index is opened before the row is removed.
        if (deleteIndex == null && this.resolvable)
            ensureDeleteIndex();
        // The update store's blob table is the overflow that keeps a deleted row's stored values.
        if (updateIndex == null && this.resolvable)
            ensureUpdateIndex();

        rowState.dirty = true;
        key.setInternalRow(bookmark);
        // Delete Data Row
        btree.deleteKey();
        // prepareDelete copied the row into the delete index; it is stored there now.
        if (deleteIndex != null)
            deleteIndex.addStore(bookmark);

                if (store.syncMode != 0) {
            store.flushChanges();
                }
    }

    /**
     * Unlike deleteStoreRow, this also removes the row's index entries.
     */
    public void emptyStoreRow(long bookmark) throws DataSetException {
        deleteStoreRow(bookmark);
        indexDelete(bookmark);
                if (store.syncMode != 0) {
                        store.flushChanges();
                }

    }

    /**
     * <p> Load row data at this bookmark so we have values in rowVariants  <p>
     */
    final void ensureRowLoaded(long bookmark) throws DataSetException{
        // Variants are rebound only when the row or the btree's modCount differs from the cached
        // state. Otherwise only the cursor moves.
        if(bookmark != lastInternalRow || lastStoreVersion != btree.modCount){
            btree.goToInternalRow(bookmark);
            key.computeVariantOffsets(this.rowVariants, rowVariants.length);
            lastInternalRow = bookmark;
        } else
            btree.goToInternalRow(bookmark);
    }
/**
 * Always reloads, bypassing the ensureRowLoaded cache.
 */
final void loadRow(long bookmark) throws DataSetException{
            btree.goToInternalRow(bookmark);
            key.readVariants(this.rowVariants);
            lastInternalRow = bookmark;
    }

    public final void getModifiedRows(DataSet ds, DataSet metaData, DataSet journal) throws DataSetException {
    }

    public void setStatus(long internalRow, int status) throws
            DataSetException {
        // A status with the deleted bit goes to the delete index, so that index must be open
        // first. All other statuses go to the primary index.
        if ((status & 1) != 0)
            deleteView.setStatus(internalRow, status);
        else
            primaryIndex.setStatus(internalRow, status);
    }

    /**
     * Always read from the primary index.
     */
    public int getStatus(long internalRow) throws DataSetException {
        return primaryIndex.getStatus(internalRow);
    }

    /**
     * Shows the delete store's rows under the caller's table and schema names.
     */
    public void getDeletedRows(StorageDataSet ds, DataSetView metaData) throws
            DataSetException {
        if (deleteIndex == null)
            ensureDeleteIndex();
        DataStoreView view = (DataStoreView) ((IndexView)deleteIndex).owner;
        copyTableName(ds,view.dataSet);
        metaData.setStorageDataSet(view.dataSet);
    }

        private final void copyTableName(StorageDataSet ds, StorageDataSet target) throws DataSetException{
        MatrixData.setTableName(target, ds.getTableName());
        target.setSchemaName(ds.getSchemaName());
    }

    public void getUpdatedRows(StorageDataSet ds, DataSetView metaData) throws DataSetException {
        if (updateIndex == null)
            ensureUpdateIndex();
        metaData.setStorageDataSet(ds);

    }

    public final void getOriginalRow(long bookmark, Variant[] row) throws
            DataSetException {
        // Needs the update store, opened by ensureUpdateIndex.
        if (updateIndex == null)
            ensureUpdateIndex();
        updateStore.getRowData(bookmark, row);
    }

    /**
     * Every index is closed before the base class releases the btree.
     */
    void close() throws DataSetException {
        this.originalVariants = null;
        persistentIndexesOpen = false;
        closeIndexes();
        closeOpenIndexes();
        closeFetchIndex();
        super.close();
    }

    public MatrixData restructure(StorageDataSet targetDS, CalcFieldsListener listener, CalcAggFieldsListener aggFieldsListener) throws DataSetException {
        try {
            // Kept in a field so cancelOperation can stop it. It is cleared even on failure.
            restructurer = new StoreRestructurer();
            restructurer.restructure(targetDS, this, pendingRestructure, listener, aggFieldsListener);
            store.flushChanges();
        } finally {
            restructurer = null;
        }
        return null;
    }

    public void cancelOperation() {
        // Each field is read once into a local, so a finally block clearing it between the check
        // and the call cannot cause a null dereference.
        StoreRestructurer currentRestructurer = restructurer;
        if (null != currentRestructurer) {
            currentRestructurer.cancelLoad();
        }

        IndexBuilder currentBuilder = indexBuilder;
        if (null != currentBuilder) {
            currentBuilder.cancelLoad();
        }

    }

    /**
     * Drops the stored fetch stream by table name. The fetchIndex field is not touched.
     */
    public void freeFetchIndex() throws DataSetException {

            StreamDataSet stream = store.getFetchStream(tableName);
            if (null != stream){
	        store.dropIndexStream(tableName, stream);
            }
    }


    public final boolean dropIndex(SortDescriptor sort, Locale locale,
                       RowFilterListener filter, int loadCols,

                       int options) throws DataSetException {
        // Drops the in-memory index and then the stored stream. Returns the store's result.
        super.dropIndex(sort, locale, filter, loadCols, options);
        return store.dropIndexStream(tableDescriptor.storeName, sort, filter);
    }

    final DirectIndex getInsertIndex(){
        return insertIndex;
    }
}
