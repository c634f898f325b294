package borland.datastore;

import borland.jbcl.dataset.AggManager;
import borland.jbcl.dataset.CalcAggFieldsListener;
import borland.jbcl.dataset.CalcFieldsListener;
import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataRow;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.LoadCancel;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ResponseEvent;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.model.VariantFormatter;
import borland.jbcl.util.EventMulticaster;
import borland.jbcl.util.Variant;

import java.util.TooManyListenersException;

/**
 * Implements LoadCancel so that cancelLoad, registered on the temporary store, can stop the row
 * copy between rows.
 */
class StoreRestructurer implements LoadCancel  {

  //copies the rows of a DataStore table into a new structure, recomputing
  //calculated fields and aggregates within the same pass of rows.

  private static final int MODE_NONE = 0;
  private static final int MODE_MISMATCH = 1;
  private static final int MODE_LOSSY = 2;
  private static final int MODE_LOSSLESS = 4;

  private StorageDataSet tempSet;

  //section for executing calculated fields
  private boolean hasCalc;
  private CalcFieldsListener calcListener;
  private CalcAggFieldsListener calcAggListener;
  private DataRow calcRow;
  private AggManager aggManager;
  private Variant[] calcValues;

  private ColumnMap restructureInfo;

  //mapping information
  private int[] columnMap;
  private int columnCount;
  private boolean[] calcColumns; //destination columns that need recalc instead of copying

  private RowVariant[] rowVariants;

  //the following supports cancelling and warnings
  private EventMulticaster eventListeners;
  private boolean cancelled;
  private int[][] conversionTable;
  private int[] conversionKinds;
  private VariantFormatter[] formatters;
  private boolean ignoreTypeWarnings;     //type mismatch warnings are ignored
  private boolean ignoreLossWarnings;     //lossy conversion warnings are ignored
  private boolean ignoreParseWarnings;    //parse error warnings are ignored
  private int parseErrorCount;

  final void restructure(final StorageDataSet source, final TableDataStore sourceData,
                         ColumnMap colMap,
                         final CalcFieldsListener calcListener,
                         final CalcAggFieldsListener calcAggListener)
      throws DataSetException {

    //temporary streams, dropped again on failure
    StreamDataSet tempNaturalOrder = null;
    boolean succeeded = false;
    StreamDataSet tempDeleteOrder = null;
    StreamDataSet tempUpdateOrder = null;

    //leverage the service of ColumnMap for providing information
    if (colMap == null) {
      colMap = new ColumnMap(source);
    }
    restructureInfo = colMap;
    this.calcListener = calcListener;
    this.calcAggListener = calcAggListener;

    //temporary name built from the current time
    final String sourceName = colMap.source.getStoreName();
    // Example: store name "T" gives a temporary name like ":temp:12345:T". The time comes first,
    // as the catalog keeps only the first 189 characters of a name. Two restructures of one store
    // in the same millisecond would get the same name.
    final String tempName = ":temp:" + System.currentTimeMillis() + ":" + sourceName;

    //hook up to the store manager
    final DataStore store = (DataStore) colMap.source.getStore();

    //initialize mapping information
    columnMap = colMap.columnMap;
    // columnCount is the number of destination columns, and every per-column loop runs over it.
    columnCount = columnMap.length;

    //listeners for restructure warnings
    eventListeners = store.getEventListeners();

    //warnings needed only for source columns needing transformation
    boolean anyConversion = prepareConversions(store, colMap.target, colMap.source, columnMap);

    //the temporary data set used to perform actual transformations
    tempSet = new TableDataSet();

    aggManager = null;

    try {
      //lock the data set being restructured while the rows are copied
      synchronized (colMap.target.getStorageDataSet()) {
        // The lock on the target storage data set is held for the whole copy. It is released even
        // when an exception escapes.
        tempSet.setTableName(source.getTableName());
        tempSet.setStoreName(tempName);
        tempSet.setColumns(source.cloneColumns());//pass on properties as well

        if (calcListener != null) {
          try {
            // A freshly created TableDataSet has no listener yet, so the ignored exception is not
            // expected here.
            tempSet.addCalcFieldsListener(calcListener);
          } catch (TooManyListenersException e) {}
        }
        tempSet.setStore(store);
        try {
          if (colMap.source.getCalcAggFieldsListener() != null) {
            tempSet.addCalcAggFieldsListener(colMap.source.getCalcAggFieldsListener());
          }
        } catch (TooManyListenersException e) {}
        tempSet.open();//open the temporary data set

        //get the horizontal views which allow us to directly copy the rows
        //from the source to the temporary streams
        final TableDataStore temp = (TableDataStore) MatrixData.getMatrixData(tempSet);
        // Registers this object as the canceller, so cancelLoad sets the flag that copyRows checks
        // before each row.
        temp.setLoadCancel(tempSet, this);

        rowVariants = StoreRestructurer.createRowVariants(colMap.target);
        calcRow = null;
        boolean useOffsets = false;
        final Column[] sourceColumns = colMap.target.getColumns();
        final Column[] destinationColumns = tempSet.getColumns();

        aggManager = MatrixData.getAggManager(tempSet);
        calcValues = MatrixData.getCalcFieldsValues(tempSet);
        // Aggregates are kept in loading mode for the whole copy. Loading mode is switched off
        // again in the finally block.
        if (aggManager != null || calcValues != null) {
          hasCalc = true;
          if (aggManager != null) {
            aggManager.setLoading(true);
          }
        }

        //to save time, do not calc fields unless needed
        //offsets are only needed for calc fields or conversions

        if (hasCalc || anyConversion) { //do we have calc fields to be re-executed?
          // Column offsets are written only when values are recomputed or converted. A plain copy
          // skips that cost.
          useOffsets = true;
          if (hasCalc) {
            calcRow = new DataRow(tempSet);
            calcColumns = new boolean[colMap.columnMap.length];
            for (int i = 0; i < columnCount; i++) {
              // Columns with calc type 1 are written from the recomputed values, not from the
              // source row.
              calcColumns[i] = destinationColumns[i].getCalcType() == 1;
            }
          }
        }

        //transfer the table using temporary standalone stores
        tempNaturalOrder = temp.btree;

        //copy the table
        copyRows(sourceData, sourceColumns, temp, destinationColumns, useOffsets);

        // Delete and update streams are copied only for resolvable sources whose streams exist.
        // Each btree is recorded before its copy so a failure can drop it.
        if (source.isResolvable() && store.exists(sourceName, -16382)) {
          final TableDataStore tdel = ((TableDataStore)
                                       MatrixData.getMatrixData(tempSet)).getDeleteStore();
          tempDeleteOrder = tdel.btree;
          copyRows(((TableDataStore)
                    MatrixData.getMatrixData(source)).getDeleteStore(),
                   sourceColumns, tdel, destinationColumns, useOffsets);
        }
        if (source.isResolvable() && store.exists(sourceName, -16380)) {
          final TableDataStore tupd = ((TableDataStore)
                                       MatrixData.getMatrixData(tempSet)).getUpdateStore();
          tempUpdateOrder = tupd.btree;
          copyRows(((TableDataStore)
                    MatrixData.getMatrixData(source)).getUpdateStore(),
                   sourceColumns, tupd, destinationColumns, useOffsets);
        }
        // This may throw on a listener cancel after all rows are copied. succeeded then stays
        // false and every temporary stream is dropped.
        reportParseErrors();
        succeeded = true;

      }
    }

    finally { //always clean up all used resources before we exit
      // The order matters. The old source stream is closed and deleted before the temporary name
      // is renamed to the source name.
      if (succeeded) {
        tempSet.close();
        if (aggManager != null) {
          aggManager.setLoading(false);
        }

        //rename the physical streams to the new names
        if (MatrixData.getMatrixData(source).getInsertedRowCount() > 0) { //source could be empty
          // Skipped when no rows were inserted, because an empty source has no insert stream to
          // rename.
          store.renameStream(source.getStoreName(), -16381,
                             ((DirectRowIndex) sourceData.getInsertIndex()).btree.getRootBlock(),
                             tempName);
        }
        store.closeDataSet(source, 1, 7, false);
        store.deleteStream(colMap.source.getStorageDataSet().getStoreName());

        store.getStoreInternals().rename(tempName, colMap.source.getStoreName());
        tempSet.close();
      } else { //discard all temporary streams
        // A stream is dropped only if it was created. A failure before the natural-order btree was
        // taken leaves all three null.
        if (tempNaturalOrder != null) {
          store.dropIndexStream(tempName, tempNaturalOrder);
          tempNaturalOrder.close();
        }
        if (tempDeleteOrder != null) {
          store.dropIndexStream(tempName, tempDeleteOrder);
          tempDeleteOrder.close();
        }
        if (tempUpdateOrder != null) {
          store.dropIndexStream(tempName, tempUpdateOrder);
          tempUpdateOrder.close();
        }
        // The temporary data set is closed and its aggregates leave loading mode, as on success.
        if (aggManager != null) {
          aggManager.setLoading(false);
        }
        tempSet.close();
      }
    }
  }

  /**
   * Copies every row of the source btree into the destination through one RowWriter. It applies
   * the column map, conversions and recalculation, then carries over the next row id and the
   * aggregate rows.
   */
  private final void copyRows(TableDataStore source, Column[] sourceColumns,
                              TableDataStore destination, Column[] destinationColumns,
                              boolean useOffsets)
      throws DataSetException {
    final StreamDataSet copyBtree = source.btree;
    final KeyRow copyKey = source.key;
    final StreamDataSet newBtree = destination.btree;
    final KeyRow newKey = destination.key;

    //writer for the destination stream
    final RowWriter rw = new RowWriter();
    rw.init(newBtree, newBtree.rootBlock);

    int i = 0, bufferPos;
    if (useOffsets) {
      // While inWrite is set, newKey records column offsets for the row being built. It is cleared
      // after the copy.
      newKey.inWrite = true; //write the column offsets as well
    }

    // The parameter's declared type makes this true for any non-null destination.
    boolean useTables = destination instanceof TableDataStore; //Table store
    Variant v = new Variant();
    int rowCount = copyBtree.getRowCount();

    copyBtree.findPosition(0); //start at the first row
    // A count of zero with a readable first key is treated as one row. The loop below then
    // continues while row ids increase.
    if (rowCount < 1) { //an empty count may still have a row to copy
      if (copyBtree.nextKey()) {
        copyBtree.findPosition(0);
        rowCount = 1;
      }
    }

    if (rowCount > 0) {
      for (; ; ) { //copy all remaining rows until the end of store
        // Checked once per row before reading. The exception leaves restructure's succeeded flag
        // false.
        if (cancelled) {
          DataStoreException.throwOperationCanceled();
        }
        // Offsets must be computed for the current row before any getValue or copyTo reads from
        // it.
        copyKey.computeVariantOffsets(rowVariants, rowVariants.length);

        rw.selectBuffer();
        byte[] buffer = rw.buffer;
        bufferPos = rw.bufferPos;
        if (useTables) {
          // Leading row bytes are copied first, so column values start after them.
          bufferPos += copyKey.copyRowBytes(buffer, bufferPos); //get internal offsets of row
        }

        if (useOffsets) {
          // The source's internal row id is reused as the destination row id for aggManager.add.
          newKey.currentRow = copyKey.getInternalRow(0); //we need this for getting aggs
        }

        //evaluate the column mapping and compute calculated fields as needed
        if (calcColumns != null) {
          int sourceOrdinal;
          for (int col = 0; col < columnCount; col++) {
            // Encoding: zero or more means a direct copy from that source ordinal. -1073741824
            // means there is no source. Any other negative value is a source ordinal with the high
            // bit set that needs conversion, e.g. 0x80000003 masks to ordinal 3.
            if ((sourceOrdinal = columnMap[col]) < 0) { //is there an imported field?
              if (sourceOrdinal != ColumnMap.UNMAPPED) {
                //import source field data into the temporary calc fields row
                sourceOrdinal &= ColumnMap.INDEX_MASK;
                copyKey.getValue(sourceOrdinal, rowVariants[sourceOrdinal].offset, v);
                convertValue(col, sourceColumns[sourceOrdinal], destinationColumns[col], v);
              } else { //no source: null unless the listener sets it for this row
                v.setUnassignedNull();
              }
              calcRow.setVariant(col, v);

            } else if (hasCalc) {
              //import source field data into the temporary calc fields row
              copyKey.getValue(sourceOrdinal, rowVariants[sourceOrdinal].offset, v);
              calcRow.setVariant(col, v);
            }
          }

          // calcFields fills calcValues from calcRow, and the columns marked in calcColumns are
          // written from those values below.
          if (calcValues != null) {
            MatrixData.calcFields(tempSet, calcRow);
          }
          if (aggManager != null) {
            aggManager.add(calcRow, newKey.currentRow);
          }
        }

        for (int col = 0; col < columnCount; col++) {
          // At every eighth column after the first eight, the byte distance from the row start is
          // recorded. Column 8 goes to offsets[1] and column 16 to offsets[2].
          if (col > 7 && (col & 7) == 0) {
            newKey.offsets[col >> 3] = bufferPos - rw.bufferPos; //if using offsets
          }
          int sourceOrdinal = columnMap[col];

          if (calcColumns != null && calcColumns[col]) {
            //if we got here, we must have a recalculated value
            bufferPos += newKey.setValue(col, buffer, bufferPos, calcValues[col]);
            continue;

          } else if (sourceOrdinal < 0) { //is there an imported field?
            // Writes one byte in place of a value, so the column slot still exists in the row.
            if (sourceOrdinal == ColumnMap.UNMAPPED) {
              //no column to import from
              buffer[bufferPos++] = -128;
              continue;

            } else { //otherwise, import from source table
              sourceOrdinal &= ColumnMap.INDEX_MASK;
              if (calcColumns != null) { //converted once already, into calcRow
                calcRow.getVariant(col, v);
              } else {
                copyKey.getValue(sourceOrdinal, rowVariants[sourceOrdinal].offset, v);
                convertValue(col, sourceColumns[sourceOrdinal], destinationColumns[col], v);
              }
              bufferPos += newKey.setValue(col, buffer, bufferPos, v);
              continue;
            }
          }
          //otherwise copy the value directly
          bufferPos += copyKey.copyTo(sourceOrdinal,
                                      rowVariants[sourceOrdinal].offset, buffer, bufferPos);
        }
        //once we know the temporary destination buffer is ready, we need to write the RowVariant offsets
        if (useTables && columnCount > 7) {
          // The offset table is appended only for rows with more than eight columns.
          bufferPos = newKey.writeOffsets(buffer, bufferPos);
        }
        // The posted length covers the leading bytes, the values and any offset table of this row.
        rw.post(bufferPos - rw.bufferPos);

        //increment to the next row in the original source stream
        if (++i >= rowCount) { //past the counted rows, go on only while row ids still increase
          // Past the counted rows, copying goes on only while the next key has a larger internal
          // row id than the last one copied. A repeated or lower id ends the copy.
          final long lastrow = copyKey.getInternalRow(0);
          if (copyBtree.nextKey()) {
            if (copyKey.getInternalRow(0) > lastrow) {
              continue;
            }
          }
          break;
        } else if (!copyBtree.nextKey()) {
          break;
        }
      }
    }
    // Carries the next row id over so rows added later do not reuse ids from the old table.
    newBtree.setNextRowId(copyBtree.getNextRowId());
    newKey.inWrite = false;
    // Aggregate rows are copied only after all data rows are written.
    rw.close();
    //carry over the aggregate rows
    fillAggregates(restructureInfo, copyKey, newKey);

  }

  //allocates temporary variant storage for the columns of a data set
  static RowVariant[] createRowVariants(StorageDataSet dataSet) throws DataSetException {
    // One variant per column, typed from the column. copyRows indexes this array by source
    // ordinal.
    RowVariant[] vars = new RowVariant[dataSet.columnCount()];
    for (int i = 0; i < vars.length; i++) {
      vars[i] = new RowVariant(dataSet.getColumn(i).getDataType());
    }
    return vars;
  }

  //
  // Copies the aggregate rows of the source stream whose columns are still
  // imported into the aggregate stream of the destination.
  //
  private final void fillAggregates(ColumnMap info, KeyRow sourceKey,
                                    KeyRow destinationKey) throws DataSetException {
    AbstractStoreTable sourceStorage = sourceKey.storage;
    AbstractStoreTable destStorage = destinationKey.storage;
    // Nothing is copied unless both sides have aggregate storage.
    if (destStorage == null || sourceStorage == null) {
      return;
    }

    final Variant aggColumn = new Variant();

    //we need access to the internal btree to access the aggregates
    final StreamDataSet destinationStreams = destStorage.getDataSet();
    final StreamDataSet sourceStreams = sourceStorage.getDataSet();
    final KeyRow aggregateKey = sourceStreams.getKey();
    final KeyRow dstAggKey = destinationStreams.getKey();

    final int firstCol = sourceKey.getFirstColumn();
    int importNum;

    //cache the list of fields we will be looking for
    final int colCount = info.target.columnCount();
    // Indexed by column number plus firstCol. The slots below firstCol stay false.
    final boolean[] mappedTable = new boolean[firstCol + colCount]; //extra slots at front
    boolean moved = false;
    for (int i = 0; i < colCount; i++) {
      //only columns that will be imported from are considered
      importNum = info.findPosition(i); //but careful around unmapped columns
      // A column counts only when it maps to a direct-copy entry, one with the high bit clear.
      mappedTable[firstCol + i] = importNum > -1
                                  && (info.columnMap[importNum] & ColumnMap.CHANGED_FLAG) == 0;
      // Values of a column at a new position get new keys, which may come out of order.
      moved |= mappedTable[firstCol + i] && importNum != i;
    }

    int rowCount = sourceStreams.getRowCount();
    if (rowCount > 0) {
      sourceStreams.findPosition(0); //from 0th to nth row
      // Emptiness is sampled once before the loop, and that value is passed to every append.
      boolean dstEmpty = destinationStreams.getRowCount() == 0 && !moved;
      for (int aggRow = 0; aggRow < rowCount; aggRow++) {

        aggregateKey.getValue(1, aggColumn); //column the aggregate row refers to
        // The stored column number indexes mappedTable, so it must be below firstCol + colCount.
        if (mappedTable[aggColumn.getShort()]) { //is that column getting copied over?
          dstAggKey.copyKeyFrom(aggregateKey, true); //copy all columns
          // The value follows its column: its slot, key column 1, becomes the column's new
          // position.
          byte[] row = dstAggKey.getBuffer();
          int length = dstAggKey.getWritePos();
          int start = dstAggKey.getKeyElements()[0].skip(row, 0);
          int end = start + dstAggKey.getKeyElements()[1].skip(row, start);
          byte[] key = new byte[length + 3];
          System.arraycopy(row, 0, key, 0, start);
          start += NumberCodec.writeCompactShort(key, start,
              firstCol + info.findPosition(aggColumn.getShort() - firstCol), true);
          System.arraycopy(row, end, key, start, length - end);
          dstAggKey.setKey(true, key, 0, start + length - end);
          destinationStreams.addRowAppend(dstEmpty);       //append aggregate row to destination
        }
        // Advances whether or not the row was copied, so exactly rowCount rows are visited.
        sourceStreams.nextKey();
      }
    }
  }

  //
  // Prime routine which establishes the various needed translation tables
  // in order to process all destination columns in one pass.  Since a
  // source column can serve as the source of many destination columns,
  // we need to build a pivot table which determines what to do depending
  // on the ColumnMap.columnMap[] value
  //
  private final boolean prepareConversions(DataStore store, StorageDataSet target,
                                           StorageDataSet source, int[] colMap)
      throws DataSetException {

    // Fills conversionKinds and formatters for converted columns, and may fire warnings. A cancel
    // here throws before any temporary stream exists. Returns true when any column needs
    // conversion.
    conversionKinds = new int[colMap.length];
    Column s, t;
    int destinationCount = colMap.length;
    boolean anyConversion = false;
    int importNum;

    //prepare the conversion kinds
    for (int col = 0; col < destinationCount; col++) {
      // Only negative entries other than the no-source value are considered. Direct copies and
      // unfilled columns need no conversion.
      if ((importNum = colMap[col]) >= 0 ||
          importNum == ColumnMap.UNMAPPED) {
        continue; //no work when source not there, cause value won't be imported
      }

      // s is the column at the masked ordinal in target. t is the column at position col in
      // source.
      if (!needsConversion(s = target.getColumn(importNum &= ColumnMap.INDEX_MASK),
                           t = source.getColumn(col))) {
        continue;
      }
      // One converted column is enough to make the copy write column offsets.
      anyConversion = true;

      //do we need a conversion precision table?
      if (conversionTable == null) {
        // The table and formatters are built only on the first conversion found.
        initConversionTable();
      }

      //do we need to establish editors?
      if (formatters == null) {
        formatters = new VariantFormatter[colMap.length];
      }

      //determine the conversion kind if there is conversion involved
      if (isCalculated(s, t)) {
        if (isPlain(s, t)) {
          conversionKinds[col] = MODE_MISMATCH;

        } else {
          conversionKinds[col] = MODE_NONE;
        }

      } else { //simple case of using conversion table
        // Indexed as [source type][destination type]. A pair never set in the table reads 0, which
        // is MODE_NONE.
        conversionKinds[col] = conversionTable[s.getDataType()][t.getDataType()];
      }

      //pop up warnings based on current conversion mode
      switch (conversionKinds[col]) {
        // Only MODE_MISMATCH and MODE_LOSSY warn. A listener cancel in either one throws and ends the
        // restructure.
        case (MODE_MISMATCH): //type mismatch
          warnTypeMismatch(s, t);
          break;
        case (MODE_LOSSY): //conversion is notifiable
          warnLossyConversion(s, t);
          break;
        case (MODE_NONE): //no warning
          break;
        default: //no warning
          break;
      }

      //String on either side: keep the destination's export formatter
      if (s.getDataType() == Variant.STRING) {
        // convertValue parses String sources with this formatter, so it must be set for every such
        // column.
        formatters[col] = t.getExportFormatter();

      } else if (t.getDataType() == Variant.STRING) {
        formatters[col] = t.getExportFormatter();
      }
    }
    return anyConversion;
  }

  private final boolean needsConversion(Column s, Column t) {
    // Any difference in data type or calc type, or a source with a nonzero calc type, counts as
    // needing conversion.
    if (s.getDataType() != t.getDataType() ||
        s.getCalcType() != 0 ||
        s.getCalcType() != t.getCalcType()) {
      return true;
    }

    switch (s.getDataType()) {
      case Variant.BIGDECIMAL: //BigDecimal
        return s.getPrecision() != t.getPrecision() ||
            s.getScale() != t.getScale();
    }
    return true;
  }

  private final boolean isCalculated(Column s, Column t) {
    return s.getCalcType() == 2 || s.getCalcType() == 3 ||
        t.getCalcType() == 2 || t.getCalcType() == 3;
  }

  private final boolean isPlain(Column s, Column t) {
    return s.getCalcType() != 2 && s.getCalcType() != 3 &&
        t.getCalcType() != 2 && t.getCalcType() != 3;
  }

  //
  // Fire off a restructure warning to any listeners about a type mismatch;
  // a cancel aborts the restructure
  //
  private final void warnTypeMismatch(Column source, Column destination)
      throws DataStoreException {
    // Without listeners, or after "ignore all", the warning is skipped and the conversion still
    // happens.
    if (eventListeners == null || ignoreTypeWarnings) {
      return;
    }

    final String msg = DataStoreMessages.format(
        32,
        destination.getColumnName(),
        Variant.typeName(source.getDataType()),
        Variant.typeName(destination.getDataType()));
    final ResponseEvent event = new ResponseEvent(this, 1,
                                                  msg);
    eventListeners.dispatch(event);
    if (event.isCancel()) {
      DataStoreException.throwRestructurePrecisionLoss(msg);
    }
    // "Ignore all" mutes only type warnings, and only for the rest of this restructure.
    if (event.isIgnoreAll()) {
      ignoreTypeWarnings = true;
    }
  }

  private final void warnLossyConversion(Column source, Column destination)
      throws DataStoreException {
    if (eventListeners == null || ignoreLossWarnings) {
      return;
    }

    final String msg = DataStoreMessages.format(
        33,
        destination.getColumnName(),
        Variant.typeName(source.getDataType()),
        Variant.typeName(destination.getDataType()));
    final ResponseEvent event = new ResponseEvent(this, 2, msg);
    eventListeners.dispatch(event);
    if (event.isCancel()) {
      DataStoreException.throwRestructureDataLoss(msg);
    }
    if (event.isIgnoreAll()) {
      ignoreLossWarnings = true;
    }
  }

  //
  // Fire off a restructure warning to any listeners if the value could not
  // be parsed into the destination format, and thus will lose the value.
  //
  private final void warnParseError(Column dest, String value, String message)
      throws DataStoreException {
    // Counted before the early return, so the final report includes errors whose warnings were
    // muted.
    ++parseErrorCount;
    if (eventListeners == null || ignoreParseWarnings) {
      return;
    }

    final String msg = DataStoreMessages.format(
        34,
        value,
        dest.getColumnName(),
        message);
    final ResponseEvent event = new ResponseEvent(this, 3,
                                                  msg);
    eventListeners.dispatch(event);
    if (event.isCancel()) {
      DataStoreException.throwRestructureParseError(msg);
    }
    if (event.isIgnoreAll()) {
      ignoreParseWarnings = true;
    }
  }

  //
  // Fire off a restructure warning to any listeners if there are one or
  // more values that failed to parse into the destination format, such
  // that these values got replaced with Unassigned.null.
  //
  private final void reportParseErrors()
      throws DataStoreException {
    // Fired once after all copying. A cancel here still throws and discards the new table.
    if (eventListeners != null && parseErrorCount > 0) {
      final String msg = DataStoreMessages.format(
          35, Integer.toString(parseErrorCount));
      final ResponseEvent event = new ResponseEvent(this,
                                                    4,
                                                    msg);
      eventListeners.dispatch(event);
      if (event.isCancel()) {
        DataStoreException.throwRestructureParseError(msg);
      }
    }
  }

  //
  // Loads the data conversion table which indicates what kind of conversion
  // the target value requires.
  //
  private final void initConversionTable() {
    // Indexed by data type code on both axes. Row defaults are set first, then specific entries
    // overwrite them, so the order of these calls matters. For example, SHORT to INT starts as
    // MODE_LOSSY and ends as MODE_LOSSLESS.
    conversionTable = new int[18][18];

    //BIGDECIMAL
    setNumericConversions(Variant.BIGDECIMAL);
    conversionTable[Variant.BIGDECIMAL][Variant.BIGDECIMAL] = MODE_NONE;

    //DOUBLE
    setNumericConversions(Variant.DOUBLE);
    conversionTable[Variant.DOUBLE][Variant.DOUBLE] = MODE_NONE;

    //FLOAT
    setNumericConversions(Variant.FLOAT);
    conversionTable[Variant.FLOAT][Variant.FLOAT] = MODE_NONE;
    conversionTable[Variant.FLOAT][Variant.DOUBLE] = MODE_LOSSLESS;

    //LONG
    setNumericConversions(Variant.LONG);
    conversionTable[Variant.LONG][Variant.LONG] = MODE_NONE;
    conversionTable[Variant.LONG][Variant.BIGDECIMAL] = MODE_LOSSLESS;

    //INT
    setNumericConversions(Variant.INT);
    conversionTable[Variant.INT][Variant.INT] = MODE_NONE;
    conversionTable[Variant.INT][Variant.LONG] = MODE_LOSSLESS;
    conversionTable[Variant.INT][Variant.BIGDECIMAL] = MODE_LOSSLESS;
    conversionTable[Variant.INT][Variant.DOUBLE] = MODE_LOSSLESS;

    //SHORT
    setNumericConversions(Variant.SHORT);
    conversionTable[Variant.SHORT][Variant.SHORT] = MODE_NONE;
    conversionTable[Variant.SHORT][Variant.INT] = MODE_LOSSLESS;
    conversionTable[Variant.SHORT][Variant.LONG] = MODE_LOSSLESS;
    conversionTable[Variant.SHORT][Variant.BIGDECIMAL] = MODE_LOSSLESS;
    conversionTable[Variant.SHORT][Variant.FLOAT] = MODE_LOSSLESS;
    conversionTable[Variant.SHORT][Variant.DOUBLE] = MODE_LOSSLESS;

    //BOOLEAN
    setNumericConversions(Variant.BOOLEAN);
    conversionTable[Variant.BOOLEAN][Variant.BOOLEAN] = MODE_NONE;
    conversionTable[Variant.BOOLEAN][Variant.INT] = MODE_LOSSLESS;
    conversionTable[Variant.BOOLEAN][Variant.LONG] = MODE_LOSSLESS;
    conversionTable[Variant.BOOLEAN][Variant.BIGDECIMAL] = MODE_LOSSLESS;
    conversionTable[Variant.BOOLEAN][Variant.SHORT] = MODE_LOSSLESS;
    conversionTable[Variant.BOOLEAN][Variant.FLOAT] = MODE_LOSSLESS;
    conversionTable[Variant.BOOLEAN][Variant.DOUBLE] = MODE_LOSSLESS;

    //TIME
    setOtherConversions(Variant.TIME);
    conversionTable[Variant.TIME][Variant.TIME] = MODE_NONE;

    //DATE
    setOtherConversions(Variant.DATE);
    conversionTable[Variant.DATE][Variant.DATE] = MODE_NONE;

    //TIMESTAMP
    setOtherConversions(Variant.TIMESTAMP);
    conversionTable[Variant.TIMESTAMP][Variant.TIMESTAMP] = MODE_NONE;

    //BIGDECIMAL to STRING
    conversionTable[Variant.BIGDECIMAL][Variant.STRING] = MODE_LOSSLESS;

    //INPUTSTREAM and OBJECT: a type mismatch to any other type
    for (int type = 3; type < 18; type++) {
      conversionTable[Variant.INPUTSTREAM][type] = MODE_MISMATCH;
      conversionTable[Variant.OBJECT][type] = MODE_MISMATCH;
    }
    conversionTable[Variant.INPUTSTREAM][Variant.INPUTSTREAM] = MODE_NONE;
    conversionTable[Variant.OBJECT][Variant.OBJECT] = MODE_NONE;

  }

  //
  // Sets the default conversion kinds from a numeric or boolean source type
  //
  private final void setNumericConversions(int row) {
    conversionTable[row][Variant.BIGDECIMAL] = MODE_LOSSY;
    conversionTable[row][Variant.DOUBLE] = MODE_LOSSY;
    conversionTable[row][Variant.FLOAT] = MODE_LOSSY;
    conversionTable[row][Variant.LONG] = MODE_LOSSY;
    conversionTable[row][Variant.INT] = MODE_LOSSY;
    conversionTable[row][Variant.SHORT] = MODE_LOSSY;
    conversionTable[row][Variant.INPUTSTREAM] = MODE_MISMATCH;
    conversionTable[row][Variant.OBJECT] = MODE_MISMATCH;
    conversionTable[row][Variant.DATE] = MODE_LOSSY;
    conversionTable[row][Variant.TIME] = MODE_LOSSY;
    conversionTable[row][Variant.TIMESTAMP] = MODE_LOSSY;
    conversionTable[row][Variant.STRING] = MODE_LOSSLESS;
    conversionTable[row][Variant.BOOLEAN] = MODE_LOSSY;
  }

  //
  // Sets the default conversion kinds from a date or time source type
  //
  private final void setOtherConversions(int row) {
    conversionTable[row][Variant.BIGDECIMAL] = MODE_LOSSY;
    conversionTable[row][Variant.DOUBLE] = MODE_LOSSY;
    conversionTable[row][Variant.FLOAT] = MODE_LOSSY;
    conversionTable[row][Variant.LONG] = MODE_LOSSY;
    conversionTable[row][Variant.INT] = MODE_LOSSY;
    conversionTable[row][Variant.SHORT] = MODE_LOSSY;
    conversionTable[row][Variant.INPUTSTREAM] = MODE_MISMATCH;
    conversionTable[row][Variant.OBJECT] = MODE_MISMATCH;
    conversionTable[row][Variant.DATE] = MODE_LOSSY;
    conversionTable[row][Variant.TIME] = MODE_LOSSY;
    conversionTable[row][Variant.TIMESTAMP] = MODE_LOSSY;
    conversionTable[row][Variant.STRING] = MODE_LOSSLESS;
    conversionTable[row][Variant.BOOLEAN] = MODE_LOSSY;
  }

  //
  // A convenience method that performs the actual conversion of a source type
  // to a destination type
  //
  private final void convertValue(int colNum, Column s, Column t, Variant v)
      throws DataStoreException {
    // A null value passes through unchanged for every target type.
    if (v.isNull()) {
      return; //do not do any of the rest of this if value is NULL value
    }

    //a conversion is needed, and any exceptions encountered are flagged as
    //restructure warnings at runtime.

    int dataType = t.getDataType();
    try {
      if (s.getDataType() == Variant.INPUTSTREAM) { //from INPUTSTREAM: no other type takes a stream's value
        v.setUnassignedNull();

      } else if (dataType == Variant.STRING) { //to String, use source column's format
        v.setString(s.format(v));

      } else if (s.getDataType() == Variant.STRING) { //from String, parse with the stored formatter
        // The formatter stored for this destination column by prepareConversions is used here.
        formatters[colNum].parse(v.getString(), v);
        if (dataType == Variant.INPUTSTREAM) {
          v.getInputStream(); //text parses to no stream, so this throws for any value
        }
      } else { //between non-String types
        switch (dataType) {
          case Variant.BIGDECIMAL: //to BIGDECIMAL
            v.setBigDecimal(v.getAsBigDecimal());
            break;
          case Variant.DOUBLE: //to DOUBLE
            v.setDouble(v.getAsDouble());
            break;
          case Variant.INT: //to INT
            v.setInt(v.getAsInt());
            break;
          case Variant.FLOAT: //to FLOAT
            v.setFloat(v.getAsFloat());
            break;
          case Variant.LONG: //to LONG
            v.setLong(v.getAsLong());
            break;
          case Variant.SHORT: //to SHORT
            v.setShort(v.getAsShort());
            break;
          case Variant.BOOLEAN: //to BOOLEAN
            v.setBoolean(v.getAsBoolean());
            break;
          case Variant.DATE: //to DATE
            v.setAsDate(v);
            break;
          case Variant.TIME: //to TIME
            v.setAsTime(v);
            break;
          case Variant.TIMESTAMP: //to TIMESTAMP
            v.setAsTimestamp(v);
            break;
          // Targets not listed in this switch keep the value unchanged.
          case Variant.INPUTSTREAM:
          case Variant.OBJECT:
            v.setUnassignedNull(); //these targets take no converted value
            break;
        }
      }
    } catch (Exception e) { //some other error...
      // The warning may throw on cancel. Otherwise the value that could not be converted becomes
      // unassigned null.
      warnParseError(t, v.getString(), e.getMessage());
      v.setUnassignedNull();
    }
  }

  //
  // Stops the row copying; the copy then throws an operation canceled exception
  //
  public final void cancelLoad() {
    // Only the flag is set, and the copy reacts before the next row.
    cancelled = true;
  }

}
