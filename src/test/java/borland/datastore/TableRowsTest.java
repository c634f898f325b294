/*
 * Checks how a store keeps table rows: every column type and null, long and wide text, in-place
 * and growing updates, refused posts, and the per-row status and original values that tell
 * inserted, updated and deleted rows apart. Rows arrive either through insertRow and post or
 * through load(), which calls MatrixData.replaceLoadedRow. Most tests close and reopen the store
 * between steps, so each assertion also checks what reached the file. MatrixData is then queried
 * directly for statuses and original rows, and used to restore or empty a row.
 */
package borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DataSetView;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableRowsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Every test uses the same name, but inside its own temporary folder.
   */
  private File file() {
    return new File(folder.getRoot(), "rows.ds");
  }

  private static Column[] people() {
    return new Column[] {new Column("id", Variant.INT), new Column("name", Variant.STRING),
        new Column("pet", Variant.OBJECT)};
  }

  /** Sets x in v with the setter of its class; null sets an assigned null. */
  private static void put(Variant v, Object x) {
    // Null becomes an assigned null. A java.sql.Time or Timestamp is not a java.sql.Date, so each
    // reaches its own setter, and any other class, such as the List from value(), falls to
    // setObject.
    if (x == null) v.setAssignedNull();
    else if (x instanceof Short) v.setShort((Short) x);
    else if (x instanceof Integer) v.setInt((Integer) x);
    else if (x instanceof Long) v.setLong((Long) x);
    else if (x instanceof Float) v.setFloat((Float) x);
    else if (x instanceof Double) v.setDouble((Double) x);
    else if (x instanceof BigDecimal) v.setBigDecimal((BigDecimal) x);
    else if (x instanceof Boolean) v.setBoolean((Boolean) x);
    else if (x instanceof Date) v.setDate((Date) x);
    else if (x instanceof Time) v.setTime((Time) x);
    else if (x instanceof Timestamp) v.setTimestamp((Timestamp) x);
    else if (x instanceof String) v.setString((String) x);
    else v.setObject(x);
  }

  /** Stores a row as a data provider loads it (status 8); returns its internal row. */
  private static long load(TableDataSet table, Object... values) throws Exception {
    // One RowVariant per column, typed from that column, so values must give one value per column
    // in column order.
    Column[] columns = table.getColumns();
    RowVariant[] row = new RowVariant[columns.length];
    for (int i = 0; i < row.length; i++) {
      row[i] = new RowVariant(columns[i].getDataType());
      put(row[i], values[i]);
    }
    // Bookmark -1 names no loaded row, so a new row is added. The returned internal row is what
    // the status checks use.
    return MatrixData.getMatrixData(table).replaceLoadedRow(-1, table, row, 8);
  }

  /**
   * Joins the names with a ';' after each one, so an empty view gives "" and a single row gives
   * "name;".
   */
  private static String names(DataSetView view) throws Exception {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < view.getRowCount(); i++) {
      view.goToRow(i);
      b.append(view.getString("name")).append(';');
    }
    return b.toString();
  }

  @Test
  public void editedAndDeletedRowsShowInTheResolvingViewsAfterReopening() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", people());
    for (int i = 0; i < 4; i++)
      load(table, i, "name " + i, "pet " + i);
    table.close();
    store.close();

    store = DataStoreTest.openStore(file());
    table = DataStoreTest.openTable(store, "people", people());
    // The delete and the edit happen in a second session, so both change rows that were already on
    // disk.
    table.goToRow(2);
    table.deleteRow();
    table.goToRow(1);
    table.setString("name", "renamed");
    table.setObject("pet", "cat");
    table.post();
    table.close();
    store.close();

    store = DataStoreTest.openStore(file());
    table = DataStoreTest.openTable(store, "people", people());
    MatrixData data = MatrixData.getMatrixData(table);
    assertEquals(3, table.getRowCount());
    DataSetView updated = new DataSetView();
    table.getUpdatedRows(updated);
    assertEquals("renamed;", names(updated));
    updated.goToRow(0);
    long row = updated.getInternalRow();
    // The edited loaded row now has status 10 and still keeps its loaded values as the original
    // row.
    assertEquals(10, data.getStatus(row));
    Variant[] original = {new RowVariant(), new RowVariant(), new RowVariant()};
    data.getOriginalRow(row, original);
    assertEquals("name 1", original[1].getString());
    assertEquals("pet 1", original[2].getObject());
    // The deleted row can still be read through the deleted view, with its object column intact.
    DataSetView deleted = new DataSetView();
    table.getDeletedRows(deleted);
    assertEquals("name 2;", names(deleted));
    deleted.goToRow(0);
    assertEquals("pet 2", deleted.getObject("pet"));

    // restoreStoreRow puts the original values back and returns the status to 8, so the row drops
    // out of the updated rows.
    data.restoreStoreRow(row);
    assertEquals(8, data.getStatus(row));
    table.goToRow(1);
    assertEquals("name 1", table.getString("name"));
    assertEquals("pet 1", table.getObject("pet"));
    updated = new DataSetView();
    table.getUpdatedRows(updated);
    assertEquals(0, updated.getRowCount());
    table.close();
    store.close();
  }

  @Test
  public void deletingOneOfTwoEditedRowsKeepsTheOtherOnesOriginal() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", people());
    MatrixData data = MatrixData.getMatrixData(table);
    for (int i = 1; i <= 4; i++)
      load(table, i, "loaded " + i, "pet " + i);
    for (int i = 0; i < 2; i++) {
      table.goToRow(i);
      table.setString("name", "edited " + (i + 1));
      table.post();
    }
    // Deleting the first edited row must not disturb the original values stored for the second
    // one.
    table.goToRow(0);
    table.deleteRow();
    DataSetView updated = new DataSetView();
    table.getUpdatedRows(updated);
    assertEquals("edited 2;", names(updated));
    updated.goToRow(0);
    long row = updated.getInternalRow();
    Variant[] original = {new RowVariant(), new RowVariant(), new RowVariant()};
    data.getOriginalRow(row, original);
    assertEquals("loaded 2", original[1].getString());
    // Restoring the surviving row brings back "loaded 2", and that row is now row 0.
    data.restoreStoreRow(row);
    table.goToRow(0);
    assertEquals("loaded 2", table.getString("name"));
    table.close();
    store.close();
  }

  @Test
  public void aRowReloadedInPlaceThenEditedHasTheReloadedLargeValuesAsItsOriginal()
      throws Exception {
    // Two 3000-char strings, first all 'a' and then all 'r', so the first load and the reload
    // differ in every char.
    char[] text = new char[3000];
    Arrays.fill(text, 'a');
    String first = new String(text);
    Arrays.fill(text, 'r');
    String reloaded = new String(text);
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", people());
    MatrixData data = MatrixData.getMatrixData(table);
    long row = load(table, 1, first, first);
    RowVariant[] values = {new RowVariant(Variant.INT), new RowVariant(Variant.STRING),
        new RowVariant(Variant.OBJECT)};
    values[0].setInt(1);
    values[1].setString(reloaded);
    values[2].setObject(reloaded);
    // All three values are flagged as changed before the row is reloaded in place.
    for (RowVariant value : values)
      value.changed = true;
    // Reloading at the loaded row's bookmark replaces that row and keeps the same internal row
    // number.
    assertEquals(row, data.replaceLoadedRow(row, table, values, 8));
    table.goToRow(0);
    table.setString("name", "edited");
    table.setObject("pet", "edited");
    table.post();
    Variant[] original = {new RowVariant(), new RowVariant(), new RowVariant()};
    // The original saved by the edit must be the reloaded text and not the first load.
    data.getOriginalRow(row, original);
    assertEquals(reloaded, original[1].getString());
    assertEquals(reloaded, original[2].getObject());
    data.restoreStoreRow(row);
    table.goToRow(0);
    assertEquals(reloaded, table.getString("name"));
    assertEquals(reloaded, table.getObject("pet"));
    table.close();
    store.close();
  }

  @Test
  public void anOriginalReadsFirstAfterReopeningAndAStatusSetAloneIsKept() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", people());
    long row = 0;
    // the row sits in a leaf page that nothing else writes to
    for (int i = 0; i < 300; i++) {
      // Only the internal row number of row 150 is kept. The null pet is stored as an assigned
      // null.
      long loaded = load(table, i, "loaded", null);
      if (i == 150)
        row = loaded;
    }
    table.goToRow(150);
    table.setString("name", "edited");
    table.post();
    table.close();
    store.close();

    store = DataStoreTest.openStore(file());
    table = DataStoreTest.openTable(store, "people", people());
    MatrixData data = MatrixData.getMatrixData(table);
    Variant[] original = {new RowVariant(), new RowVariant(), new RowVariant()};
    // The original is read right after reopening, before anything else has read this row.
    data.getOriginalRow(row, original);
    assertEquals("loaded", original[1].getString());
    // A status set on its own, without restoring any values, must survive the close.
    data.setStatus(row, 8);
    table.close();
    store.close();

    store = DataStoreTest.openStore(file());
    table = DataStoreTest.openTable(store, "people", people());
    // After reopening the status is still 8, and the row no longer counts as updated.
    assertEquals(8, MatrixData.getMatrixData(table).getStatus(row));
    DataSetView updated = new DataSetView();
    table.getUpdatedRows(updated);
    assertEquals(0, updated.getRowCount());
    table.close();
    store.close();
  }

  private static Column[] everyType() {
    // Thirteen types, one column each. INPUTSTREAM is the only type without its own case in
    // value(), so the default case covers it.
    int[] types = {Variant.STRING, Variant.SHORT, Variant.INT, Variant.LONG, Variant.FLOAT,
        Variant.DOUBLE, Variant.BIGDECIMAL, Variant.BOOLEAN, Variant.DATE, Variant.TIME,
        Variant.TIMESTAMP, Variant.OBJECT, Variant.INPUTSTREAM};
    Column[] columns = new Column[types.length];
    for (int i = 0; i < types.length; i++)
      columns[i] = new Column("c" + i, types[i]);
    return columns;
  }

  /**
   * Values change with the row, so a value read from the wrong row fails. Row 2, for example,
   * gives INT 140000, FLOAT 0.5, DOUBLE 2/3.0 and BOOLEAN true.
   */
  private static Object value(int row, int type) {
    switch (type) {
      case Variant.STRING: return "text " + row;
      case Variant.SHORT: return (short) -row;
      case Variant.INT: return row * 70000;
      case Variant.LONG: return row * -10000000007L;
      case Variant.FLOAT: return row / 4f;
      case Variant.DOUBLE: return row / 3.0;
      case Variant.BIGDECIMAL: return new BigDecimal(row + ".125");
      case Variant.BOOLEAN: return row % 2 == 0;
      case Variant.DATE: return Date.valueOf("2026-03-" + (1 + row % 28));
      case Variant.TIME: return Time.valueOf("12:34:" + (10 + row % 50));
      case Variant.TIMESTAMP: return new Timestamp(1700000000123L + row);
      case Variant.OBJECT: return Arrays.asList("object", row);
      default: return "stream " + row;
    }
  }

  @Test
  public void everyTypeAndNullRoundTripThroughManyBlocks() throws Exception {
    Column[] columns = everyType();
    // Four hundred rows of thirteen columns take many blocks, so reads have to cross block
    // boundaries.
    int rows = 400;
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "types", columns);
    for (int r = 0; r < rows; r++) {
      table.insertRow();
      for (int c = 0; c < columns.length; c++) {
        RowVariant v = new RowVariant(columns[c].getDataType());
        Object x = value(r, v.dataType);
        // Rows 3, 8, 13 and so on (80 of the 400) are null in every column. Input streams are
        // built from the bytes of value()'s string.
        if (r % 5 == 3)
          v.setAssignedNull();
        else if (v.dataType == Variant.INPUTSTREAM)
          v.setInputStream(new ByteArrayInputStream(((String) x).getBytes()));
        else
          put(v, x);
        table.setVariant(c, v);
      }
      table.post();
    }
    table.close();
    store.close();

    store = DataStoreTest.openStore(file());
    table = DataStoreTest.openTable(store, "types", everyType());
    assertEquals(rows, table.getRowCount());
    for (int r = 0; r < rows; r++) {
      table.goToRow(r);
      for (int c = 0; c < columns.length; c++) {
        Variant v = new Variant();
        table.getVariant(c, v);
        int type = columns[c].getDataType();
        if (r % 5 == 3) {
          assertTrue("null in column " + c, v.isAssignedNull());
          continue;
        }
        // A non-null value must come back with its column's own type and not as a converted one.
        assertEquals("type of column " + c, type, v.getType());
        Object got = v.getObject();
        // A stream column returns an InputStream; it is read fully and compared as the string that
        // was written.
        if (type == Variant.INPUTSTREAM)
          got = new String(((InputStream) got).readAllBytes());
        assertEquals("row " + r + " column " + c, value(r, type), got);
      }
    }
    table.close();
    store.close();
  }

  private static Column[] wideTextColumns() {
    Column[] columns = {new Column("a", Variant.STRING), new Column("b", Variant.STRING),
        new Column("c", Variant.STRING)};
    columns[2].setPrecision(40);
    return columns;
  }

  /** Text of the given length ending in a char at or above U+00FF. */
  private static String wideText(int i, int length) {
    // For i = 0 and length 3, "w0:" needs no padding, 中 is appended to make 4 chars, and
    // substring(1) keeps "0:中". Longer lengths are padded with letters first.
    StringBuilder b = new StringBuilder("w" + i + ":");
    while (b.length() < length - 1)
      b.append((char) ('a' + (b.length() + i) % 26));
    return b.append(i % 2 == 0 ? '\u4e2d' : '\u0142').substring(b.length() - length);
  }

  @Test
  public void textWithCharsFromUplus00FFOnReadsBackInEveryLength() throws Exception {
    // The lengths fall on both sides of 30 and of column c's precision of 40. Shifting by the row
    // index gives each column a different length.
    int[] lengths = {3, 30, 29, 31, 32, 45, 60, 300};
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "wide", wideTextColumns());
    for (int i = 0; i < lengths.length; i++) {
      table.insertRow();
      for (int c = 0; c < 3; c++)
        table.setString("abc".substring(c, c + 1), wideText(i + c, lengths[(i + c) % lengths.length]));
      table.post();
    }
    // Pass 0 checks the table that is still open and pass 1 the reopened one. Each pass reopens at
    // its end, so the table left over after the loop is closed after it.
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < lengths.length; i++) {
        table.goToRow(i);
        for (int c = 0; c < 3; c++)
          assertEquals(wideText(i + c, lengths[(i + c) % lengths.length]),
              table.getString("abc".substring(c, c + 1)));
      }
      table.close();
      store.close();
      store = DataStoreTest.openStore(file());
      table = DataStoreTest.openTable(store, "wide", wideTextColumns());
    }
    table.close();
    store.close();
  }

  @Test
  public void wideTextInANarrowLastColumnIsStoredAndEdited() throws Exception {
    Column narrow = new Column("s", Variant.STRING);
    narrow.setPrecision(15);
    Column[] columns = {new Column("id", Variant.INT), narrow};
    // Fifteen chars above U+00FF exactly fill the precision of 15.
    String fifteen = "\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05\u4e06\u4e07\u4e08\u4e09"
        + "\u4e0a\u4e0b\u4e0c\u4e0d\u4e0e";
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "narrow", columns);
    table.insertRow();
    table.setInt("id", 1);
    table.setString("s", fifteen);
    table.post();
    table.insertRow();
    table.setInt("id", 2);
    table.setString("s", "short");
    table.post();
    // The second row's last column grows from "short" to fourteen of those chars.
    table.goToRow(1);
    table.setString("s", fifteen.substring(1));
    table.post();
    table.close();
    store.close();

    store = DataStoreTest.openStore(file());
    table = DataStoreTest.openTable(store, "narrow", columns);
    table.goToRow(0);
    assertEquals(fifteen, table.getString("s"));
    table.goToRow(1);
    assertEquals(fifteen.substring(1), table.getString("s"));
    table.close();
    store.close();
  }

  @Test
  public void updatesInPlaceAndGrowingKeepTheOtherColumns() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", people());
    for (int i = 0; i < 200; i++)
      load(table, i, "n" + i, "pet " + i);
    // Changing an int does not change the row's size. Row 5 is not a multiple of ten, so this is
    // its only change.
    table.goToRow(5);
    table.setInt("id", 500);
    table.post();
    // Rows 10, 20 and so on up to 190 get names far longer than "n" + i. These rows grow, and
    // their id and pet must survive.
    for (int i = 10; i < 200; i += 10) {
      table.goToRow(i);
      table.setString("name", "a name much longer than the one it had before " + i);
      table.post();
    }
    table.close();
    store.close();

    store = DataStoreTest.openStore(file());
    table = DataStoreTest.openTable(store, "people", people());
    assertEquals(200, table.getRowCount());
    for (int i = 0; i < 200; i++) {
      table.goToRow(i);
      assertEquals(i == 5 ? 500 : i, table.getInt("id"));
      assertEquals(i >= 10 && i % 10 == 0
          ? "a name much longer than the one it had before " + i : "n" + i,
          table.getString("name"));
      assertEquals("pet " + i, table.getObject("pet"));
    }
    table.close();
    store.close();
  }

  /** People with a narrow name, so longer names are kept out of the row, and a decimal. */
  private static Column[] peopleWithDecimal() {
    Column name = new Column("name", Variant.STRING);
    name.setPrecision(8);
    return new Column[] {new Column("id", Variant.INT), name, new Column("pet", Variant.OBJECT),
        new Column("bd", Variant.BIGDECIMAL)};
  }

  /** Sets the row of id with names and pets kept out of the row; a decimal of 2^240 is refused. */
  private static void setPerson(TableDataSet table, int id, String tag, boolean tooWide)
      throws Exception {
    table.setInt("id", id);
    table.setString("name", "a long name " + tag);
    table.setObject("pet", "pet " + tag);
    // 2^240 is a 73-digit integer, the value that assertRefused expects post() to refuse.
    table.setBigDecimal("bd", tooWide ? new BigDecimal(BigInteger.ONE.shiftLeft(240))
        : BigDecimal.valueOf(id));
  }

  private static void assertPerson(TableDataSet table, int row, int id, String tag)
      throws Exception {
    table.goToRow(row);
    assertEquals(id, table.getInt("id"));
    assertEquals("a long name " + tag, table.getString("name"));
    assertEquals("pet " + tag, table.getObject("pet"));
  }

  private static void assertRefused(TableDataSet table) throws Exception {
    try {
      table.post();
      fail("a decimal of 2^240 was stored");
    } catch (DataSetException e) {
      assertEquals(DataStoreException.BIGDECIMAL_PRECISION_ERROR, e.getErrorCode());
    }
    // Cancels the refused insert or edit, so the table can go on to the next row.
    table.cancel();
  }

  @Test
  public void aRefusedInsertLeavesNothingForTheNextRow() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", peopleWithDecimal());
    table.insertRow();
    // The refused row already has a name and pet longer than precision 8. Nothing of them may be
    // left behind for the row inserted next.
    setPerson(table, 1, "refused", true);
    assertRefused(table);
    table.insertRow();
    setPerson(table, 2, "two", false);
    table.post();
    // Checked once in the open table and again after reopening.
    for (int pass = 0; pass < 2; pass++) {
      assertEquals(1, table.getRowCount());
      assertPerson(table, 0, 2, "two");
      table.close();
      store.close();
      store = DataStoreTest.openStore(file());
      table = DataStoreTest.openTable(store, "people", peopleWithDecimal());
    }
    table.close();
    store.close();
  }

  @Test
  public void aRefusedEditKeepsTheRowAndLaterWritesGoOn() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", peopleWithDecimal());
    for (int id = 0; id < 3; id++) {
      table.insertRow();
      setPerson(table, id, "row" + id, false);
      table.post();
    }
    // The refused edit must leave row 0's stored values as they were. The insert, edit and delete
    // that follow must still go through.
    table.goToRow(0);
    setPerson(table, 0, "refused", true);
    assertRefused(table);
    table.insertRow();
    setPerson(table, 3, "row3", false);
    table.post();
    table.goToRow(1);
    setPerson(table, 1, "edited", false);
    table.post();
    table.goToRow(2);
    table.deleteRow();
    for (int pass = 0; pass < 2; pass++) {
      // Rows with ids 0, 1 and 3 remain after the delete, and row 1 carries the edit.
      assertEquals(3, table.getRowCount());
      assertPerson(table, 0, 0, "row0");
      assertPerson(table, 1, 1, "edited");
      assertPerson(table, 2, 3, "row3");
      table.close();
      store.close();
      store = DataStoreTest.openStore(file());
      table = DataStoreTest.openTable(store, "people", peopleWithDecimal());
    }
    table.close();
    store.close();
  }

  @Test
  public void statusBitsFollowInsertUpdateLoadAndEmpty() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet table = DataStoreTest.openTable(store, "people", people());
    MatrixData data = MatrixData.getMatrixData(table);
    long loaded = load(table, 1, "loaded", null);
    table.insertRow();
    table.setString("name", "inserted");
    table.post();
    long inserted = table.getInternalRow();
    // A posted insert has status 4 and counts as an inserted row.
    assertEquals(4, data.getStatus(inserted));
    assertEquals(1, data.getInsertedRowCount());

    // An inserted row that is edited keeps no original; it resolves as an insert.
    table.setString("name", "inserted, edited");
    table.post();
    // Editing the insert changes its status from 4 to 6, but it still does not count as an updated
    // row.
    assertEquals(6, data.getStatus(inserted));
    DataSetView updated = new DataSetView();
    table.getUpdatedRows(updated);
    assertEquals(0, updated.getRowCount());

    // A loaded row is replaced in place; any other bookmark inserts a new row.
    RowVariant[] row = {new RowVariant(Variant.INT), new RowVariant(Variant.STRING),
        new RowVariant(Variant.OBJECT)};
    // Only the name is set. The int and object stay unset, but all three are flagged as changed.
    row[1].setString("reloaded");
    for (RowVariant value : row)
      value.changed = true;
    assertEquals(loaded, data.replaceLoadedRow(loaded, table, row, 8));
    assertEquals(8, data.getStatus(loaded));
    table.goToRow(0);
    assertEquals("reloaded", table.getString("name"));
    // The inserted row's bookmark is not a loaded row, so this call adds a third row instead of
    // replacing one.
    assertTrue(data.replaceLoadedRow(inserted, table, row, 8) != inserted);
    assertEquals(3, table.getRowCount());

    // Deleting an inserted row drops it from the inserted rows.
    table.goToRow(1);
    table.deleteRow();
    assertEquals(0, data.getInsertedRowCount());
    // emptyStoreRow removes the loaded row, leaving only the row added by the second
    // replaceLoadedRow.
    data.emptyStoreRow(loaded);
    assertEquals(1, table.getRowCount());
    table.close();
    store.close();
  }

  @Test
  public void aRowWiderThanABlockIsRefused() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    // Five hundred long columns; openTable refuses this layout as the table is opened, before any
    // row is inserted.
    Column[] wide = new Column[500];
    for (int i = 0; i < wide.length; i++)
      wide[i] = new Column("c" + i, Variant.LONG);
    try {
      DataStoreTest.openTable(store, "wide", wide);
      fail("a row wider than a block was accepted");
    } catch (DataSetException e) {
      assertEquals(DataStoreException.ROW_TOO_WIDE, e.getErrorCode());
    }
    store.close();
  }
}
