/*
 * Maps each column of a source StorageDataSet to a column of a private TableDataSet. The int array
 * is indexed by source position and holds the target ordinal, with the high bit set when the two
 * columns differ in type, precision or scale, or UNMAPPED when no target column matches. The
 * constructors build the map in one of three ways: as an identity over cloned columns, from a
 * caller's array, or by matching column names. The add, drop, change and move methods keep the map
 * in step with edits to the source columns. needsRestructure and the two map methods then use it
 * to decide on a restructure and to move values between rows.
 */
package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

/**
 * Used in a dataStore view to map between the columns in the parent dataSet and this one.
 */

class ColumnMap {
  /**
   * Clears the high bit, so a flagged entry still yields its target ordinal.
   */
  static final int INDEX_MASK = 0x7FFFFFFF;
  static final int CHANGED_FLAG = 0x80000000;
  /**
   * Both top bits are set, so this is negative like a changed entry, but it differs from
   * CHANGED_FLAG joined with any ordinal below 0x40000000.
   */
  static final int UNMAPPED = 0xC0000000;
  StorageDataSet            source;
  TableDataSet              target;
  int[]                     columnMap;
  /**
   * Reused on each mapRowVariants call and sized to the target column count, so init must run
   * after the target columns are set.
   */
  RowVariant[]              mappedRows;
  /**
   * Placeholder stored in every target slot that no source column fills.
   */
  RowVariant                nullRow;

  ColumnMap(StorageDataSet dataSet) throws DataSetException {
    target = new TableDataSet();
    source = dataSet;
    target.setColumns(dataSet.cloneColumns());
    columnMap = identityMap(dataSet.columnCount());
    init();
  }

  ColumnMap(StorageDataSet dataSet, Column[] columns, int[] map) throws DataSetException {
    target = new TableDataSet();
    target.setColumns(columns);
    columnMap = map;
    source = dataSet;
    init();
  }

  ColumnMap(StorageDataSet dataSet, Column[] columns) throws DataSetException {
    source = dataSet;
    target = new TableDataSet();
    if (columns != null) {
      Column[] newColumns = new Column[columns.length];
      for (int i = 0; i < newColumns.length; i++)
        newColumns[i] = (Column)columns[i].clone();
      target.setColumns(newColumns);
    }
    columnMap = new int[dataSet.getColumnCount()];
    for (int i = 0; i < columnMap.length; i++) {
      Column srcColumn = dataSet.getColumn(i);
      // Columns are matched by name; the target holds clones, so later edits to the target columns
      // do not reach the caller's array.
      Column targetColumn = target.hasColumn(srcColumn.getColumnName());
      if (targetColumn == null)
        columnMap[i] = UNMAPPED;
      else if (!sameColumnShape(srcColumn, targetColumn))
        columnMap[i] = CHANGED_FLAG | targetColumn.getOrdinal();
      else
        columnMap[i] = targetColumn.getOrdinal();
    }
    init();
  }

  private void init() {
    nullRow = new RowVariant(0);
    mappedRows = new RowVariant[target.columnCount()];
  }

  private static final int[] identityMap(int count) {
    int[] result = new int[count];
    for (int i = 0; i < count; i++)
      result[i] = i;
    return result;
  }

  /**
   * Returns the source position whose entry, with the changed flag ignored, names the wanted
   * target ordinal, or -1 if none does.
   */
  int findPosition(int ordinalWanted) {
    for (int i = 0; i < columnMap.length; i++) {
      if (columnMap[i] == ordinalWanted || (columnMap[i] & INDEX_MASK) == ordinalWanted)
        return i;
    }
    return -1;
  }

  final void addColumn(Column column) {
    int[] newMap = new int[columnMap.length+1];
    System.arraycopy(columnMap, 0, newMap, 0, columnMap.length);
    // Starts out unmapped and is overwritten only when the target has a column with the same name.
    newMap[columnMap.length] = UNMAPPED;
    Column targetCol = target.hasColumn(column.getColumnName());
    if (targetCol != null) {
      if (!sameColumnShape(column, targetCol)) {
        newMap[columnMap.length] = CHANGED_FLAG | targetCol.getOrdinal();
      }
      else
        newMap[columnMap.length] = targetCol.getOrdinal();
    }
    columnMap = newMap;
  }

  final void dropColumn(int oldMapPosition) throws DataSetException {
    int[] newMap = new int[columnMap.length-1];
    // Removes one entry and shifts the later entries left by one; the target ordinals in the
    // entries are left as they are.
    System.arraycopy(columnMap, 0, newMap, 0, oldMapPosition);
    System.arraycopy(columnMap, oldMapPosition+1, newMap, oldMapPosition, columnMap.length-oldMapPosition-1);
    columnMap = newMap;
  }

  /**
   * The precision or scale of a counts only when it is not negative, so a -1 in a matches any
   * value in b. With a at precision -1 and b at 10 the shapes match; with a at 5 and b at 10 they
   * do not.
   */
  static final boolean sameColumnShape(Column a, Column b) {
    if (a.getDataType() != b.getDataType())
      return false;
    else if (a.getPrecision() != b.getPrecision() && a.getPrecision() > -1)
      return false;
    else if (a.getScale() != b.getScale() && a.getScale() > -1)
      return false;
    return true;
  }

  final void changeColumn(int position, Column newColumn) throws DataSetException {
    // An unmapped entry has no target column, so it is neither renamed nor reflagged.
    if (columnMap[position] != UNMAPPED) {
      int targetOrdinal = columnMap[position] & INDEX_MASK;
      Column targetCol = target.getColumn(targetOrdinal);
      // rename the target column if necessary.
      String newName = newColumn.getColumnName();
      String targetName = targetCol.getColumnName();
      if (newName != null && (newName != targetName || !newName.equalsIgnoreCase(targetName))) {
        targetCol.setColumnName(newName);
      }
      if (!sameColumnShape(newColumn, targetCol))
        columnMap[position] = CHANGED_FLAG | targetOrdinal;
      else
        columnMap[position] = targetOrdinal;
    }
  }

  /**
   * Shifts the entries in between by one slot toward fromPosition and drops the moved entry at
   * toPosition. Moving from 1 to 3 turns [a,b,c,d] into [a,c,d,b]; moving from 3 to 1 turns it
   * into [a,d,b,c].
   */
  final void moveColumn(int fromPosition, int toPosition) throws DataSetException {
    int movedEntry;
    movedEntry = columnMap[fromPosition];
    int endAt;
    int start;
    if (toPosition < fromPosition) {
      for (endAt = toPosition, start = fromPosition; start > endAt; start--)
        columnMap[start] = columnMap[start-1];
    }
    else {
      for (endAt = toPosition, start = fromPosition; endAt > start; start++)
        columnMap[start] = columnMap[start+1];
    }
    columnMap[start] = movedEntry;
  }

  /**
   * Any entry that is flagged or unmapped is negative, so it never equals i and always forces a
   * restructure.
   */
  final boolean needsRestructure() {
    if (columnMap.length != target.columnCount()) {
      return true;
    }
    for (int i = 0; i < columnMap.length; i++) {
      if (columnMap[i] != i)
        return true;
    }
    return false;
  }

  /**
   * Copies the source RowVariants into their mapped target positions. A source column
   * without a mapping must be unassigned, otherwise a restructure is required.
   */
  final RowVariant[] mapRowVariants(RowVariant[] source, RowVariant[] target) throws DataSetException {
    // Resets every slot first, so a target column with no source column is left pointing at
    // nullRow.
    for (int i = 0; i < mappedRows.length; i++)
      mappedRows[i] = nullRow;
    for (int i = 0; i < source.length; i++) {
      // A negative entry covers both a changed shape and an unmapped column, so either one throws
      // unless the value is an unassigned null.
      if (columnMap[i] < 0) {
        if (!source[i].isUnassignedNull()) {
          DataStoreException.throwColumnNeedsRestructure(this.source.getColumn(i));
        }
      }
      else {
        mappedRows[columnMap[i]] = source[i];
        target[columnMap[i]].setVariant(source[i]);
      }
    }
    return mappedRows;
  }

  final int getMapping(int position) {
    return columnMap[position];
  }

  final Variant[] mapVariants(Variant[] source, Variant[] target) throws DataStoreException {
    // Walks by target index and reads source[columnMap[i]], so target must not be longer than
    // columnMap.
    for (int i = 0; i < target.length; i++) {
      if (columnMap[i] < 0)
        target[i].setUnassignedNull();
      else
        target[i].setVariant(source[columnMap[i]]);
    }
    return target;
  }

}
