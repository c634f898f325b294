/*
 * Tests restructure, which rewrites a stored table to the changed column list of an open
 * TableDataSet. Before each test, storeRows writes a 20-row table and closes the store. The store
 * returned by open records every ResponseEvent raised during a restructure, so tests can compare
 * the sequence of codes. Columns are added, dropped, moved and retyped on the open data set,
 * restructure is called, and the file is reopened without columns to read what was stored. The
 * last tests answer warnings with cancel or ignoreAll, or cancel the whole operation, and check
 * that the old table is left whole.
 */
package borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataRow;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DataSetView;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.ResponseEvent;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestructureTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File file;
  /**
   * Filled by the listeners that open and restructureFails register; codes() reduces the events to
   * their codes in order.
   */
  private final List<ResponseEvent> events = new ArrayList<ResponseEvent>();

  private static Column col(String name, int type) {
    return new Column(name, type);
  }

  /**
   * The stored layout of table t: eight columns, with code and day held as strings so that type
   * changes have to parse them.
   */
  private static Column[] stored() {
    return new Column[] {col("id", Variant.INT), col("name", Variant.STRING),
        col("qty", Variant.INT), col("code", Variant.STRING), col("price", Variant.INT),
        col("ratio", Variant.DOUBLE), col("day", Variant.STRING), col("note", Variant.STRING)};
  }

  /** 20 rows; code of row 7 does not parse as a number. */
  @Before
  public void storeRows() throws Exception {
    file = new File(folder.getRoot(), "r.ds");
    DataStore store = DataStoreTest.openStore(file);
    TableDataSet t = DataStoreTest.openTable(store, "t", stored());
    for (int i = 0; i < 20; i++) {
      t.insertRow();
      t.setInt("id", i);
      t.setString("name", "n" + i);
      t.setInt("qty", i * 2);
      // Every row except row 7 stores i + 5 as text, for example "24" in row 19, which
      // assertOldTableWhole checks.
      t.setString("code", i == 7 ? "x7" : "" + (i + 5));
      t.setInt("price", i + 1);
      t.setDouble("ratio", i + 0.75);
      // day is stored as a date in text form, one day per row, for the STRING to DATE change.
      t.setString("day", "2026-01-" + (10 + i));
      t.setString("note", "note " + i);
      t.post();
    }
    // Only the store is closed; the rows posted through t must still be there when the file is
    // reopened.
    store.close();
  }

  private DataStore open() throws Exception {
    DataStore store = DataStoreTest.openStore(file);
    // Events are recorded without cancel or ignoreAll being called on them.
    store.addResponseListener(events::add);
    return store;
  }

  /**
   * No columns are set, so the table opens in the columns the store holds for t.
   */
  private static TableDataSet reopen(DataStore store) throws Exception {
    TableDataSet t = new TableDataSet();
    t.setStoreName("t");
    t.setStore(store);
    t.open();
    return t;
  }

  private List<Integer> codes() {
    List<Integer> codes = new ArrayList<Integer>();
    for (ResponseEvent e : events)
      codes.add(e.getCode());
    return codes;
  }

  /** The old table reopens in its stored columns with every row and value. */
  private void assertOldTableWhole() throws Exception {
    DataStore store = DataStoreTest.openStore(file);
    TableDataSet t = reopen(store);
    assertEquals(stored().length, t.getColumnCount());
    assertEquals(20, t.getRowCount());
    t.goToRow(19);
    assertEquals("n19", t.getString("name"));
    assertEquals("24", t.getString("code"));
    // Walks every catalog entry from position 0, stepping with nextKey getRowCount times, and
    // fails on any entry whose key text starts with ":1:" and contains TEMP.
    StreamCatalog catalog = store.getBtree();
    catalog.findPosition(0);
    for (int i = catalog.getRowCount(); i > 0; i--, catalog.nextKey()) {
      String row = catalog.getKey().toString(true);
      assertFalse(row, row.startsWith(":1:") && row.contains("TEMP"));
    }
    store.close();
  }

  @Test
  public void columnChangesOfAnOpenDataSetAreStoredByRestructureAndReadAfterReopening()
      throws Exception {
    DataStore store = open();
    TableDataSet t = DataStoreTest.openTable(store, "t", stored());
    t.addColumn(col("extra", Variant.STRING));
    t.dropColumn("note");
    t.changeColumn("name", col("title", Variant.STRING));
    // Adding extra, dropping note and renaming name to title leave id, title, qty, code, price,
    // ratio, day, extra; moveColumn(0, 3) then moves id to index 3, giving the order asserted
    // after reopening.
    t.moveColumn(0, 3);
    t.changeColumn("qty", col("qty", Variant.STRING));
    // code parses from string to int, so row 7's "x7" becomes null and the other rows read as i +
    // 5.
    t.changeColumn("code", col("code", Variant.INT));
    t.changeColumn("price", col("price", Variant.BIGDECIMAL));
    // Double to int takes i + 0.75 to i, a lossy change that raises a warning.
    t.changeColumn("ratio", col("ratio", Variant.INT));
    t.changeColumn("day", col("day", Variant.DATE));
    t.restructure();
    store.close();

    store = DataStoreTest.openStore(file);
    t = reopen(store);
    assertEquals("[title, qty, code, id, price, ratio, day, extra]",
        java.util.Arrays.toString(t.getColumns()));
    assertEquals(20, t.getRowCount());
    for (int i = 0; i < 20; i++) {
      t.goToRow(i);
      assertEquals(i, t.getInt("id"));
      assertEquals("n" + i, t.getString("title"));
      // qty was the int i * 2 and reads back as its decimal string.
      assertEquals("" + i * 2, t.getString("qty"));
      Variant code = new Variant();
      t.getVariant("code", code);
      if (i == 7)
        assertTrue(code.isNull());
      else
        assertEquals(i + 5, code.getInt());
      assertEquals(new BigDecimal(i + 1), t.getBigDecimal("price"));
      assertEquals(i, t.getInt("ratio"));
      assertEquals(Date.valueOf("2026-01-" + (10 + i)), t.getDate("day"));
    }
    store.close();
    // lossy double to int, the parse error of "x7", then the count of values set to null
    assertEquals("[2, 3, 4]", codes().toString());
    // The count event's message must contain the digit 1, since one value (row 7's code) was set
    // to null.
    assertTrue(events.get(2).getMessage().contains("1"));
  }

  @Test
  public void aTableWithA189CharacterNameKeepsItsRows() throws Exception {
    // The table name is 189 characters long; the restructure must keep its five rows under that
    // name.
    String name = "n".repeat(189);
    DataStore store = open();
    TableDataSet t = DataStoreTest.openTable(store, name, col("id", Variant.INT));
    for (int i = 0; i < 5; i++) {
      t.insertRow();
      t.setInt("id", i);
      t.post();
    }
    t.addColumn(col("extra", Variant.INT));
    t.restructure();
    store.close();
    store = DataStoreTest.openStore(file);
    // Reopened with both columns, which matches the restructured layout.
    t = DataStoreTest.openTable(store, name, col("id", Variant.INT), col("extra", Variant.INT));
    assertEquals(5, t.getRowCount());
    store.close();
  }

  @Test
  public void openingWithOtherColumnsMapsThemByNameUntilRestructure() throws Exception {
    DataStore store = open();
    Column twice = col("twice", Variant.INT);
    twice.setCalcType(1);
    TableDataSet t = new TableDataSet();
    // extra is not in the store and code is INT where the store holds STRING; with these columns
    // the table still opens and reads id by name.
    t.setColumns(new Column[] {col("id", Variant.INT), col("extra", Variant.STRING),
        col("code", Variant.INT), twice});
    t.setStoreName("t");
    t.setStore(store);
    t.addCalcFieldsListener((changed, calc, posted) -> calc.setInt("twice", changed.getInt("id") * 2));
    t.open();
    t.goToRow(3);
    assertEquals(3, t.getInt("id"));
    Variant v = new Variant();
    t.getVariant("code", v);
    assertTrue("a changed column reads null until restructured", v.isNull());

    t.setString("extra", "new");
    // Editing an existing row while a column differs from the store fails with
    // COLUMN_NEEDS_RESTRUCTURE and cancel drops the edit, yet inserting a row that sets only id
    // posts.
    try {
      t.post();
      fail();
    } catch (DataSetException e) {
      assertEquals(DataStoreException.COLUMN_NEEDS_RESTRUCTURE, e.getErrorCode());
    }
    t.cancel();
    t.insertRow();
    t.setInt("id", 20);
    t.post();

    // After restructure there are 21 rows: row 3's code "8" (3 + 5) reads as the int 8, and twice
    // is 2 * id for both the old rows and the inserted one.
    t.restructure();
    assertEquals(21, t.getRowCount());
    t.goToRow(3);
    assertEquals(8, t.getInt("code"));
    assertEquals(6, t.getInt("twice"));
    t.goToRow(20);
    assertEquals(40, t.getInt("twice"));
    // extra can now be posted, and the value survives reopening.
    t.setString("extra", "new");
    t.post();
    store.close();
    store = DataStoreTest.openStore(file);
    t = reopen(store);
    t.goToRow(20);
    assertEquals("new", t.getString("extra"));
    store.close();
  }

  @Test
  public void aCalcColumnTheListenerLeavesUnsetIsNullInThatRow() throws Exception {
    DataStore store = open();
    TableDataSet t = DataStoreTest.openTable(store, "t", stored());
    Column even = col("even", Variant.STRING);
    even.setCalcType(1);
    // Odd ids are left unset by the listener, so even reads null in those rows after the
    // restructure has written the calc values.
    t.addCalcFieldsListener((changed, calc, posted) -> {
      if (changed.getInt("id") % 2 == 0)
        calc.setString("even", "e" + changed.getInt("id"));
    });
    t.addColumn(even);
    t.restructure();
    store.close();
    store = DataStoreTest.openStore(file);
    t = reopen(store);
    for (int i = 0; i < 20; i++) {
      t.goToRow(i);
      Variant v = new Variant();
      t.getVariant("even", v);
      assertEquals(i % 2 == 0 ? "e" + i : null, v.getString());
    }
    store.close();
  }

  /** Names in view order; each row's name must still be "n" and its id. */
  private static String namesInOrder(TableDataSet t) throws Exception {
    // Checking that name matches id shows that sorting and restructure do not mix up the columns
    // of a row.
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < t.getRowCount(); i++) {
      t.goToRow(i);
      assertEquals("n" + t.getInt("id"), t.getString("name"));
      out.append(t.getString("name")).append(' ');
    }
    return out.toString();
  }

  @Test
  public void aSortedViewAndTheDeletedRowsOfMovedAndAddedColumnsReadTheirOwnColumns()
      throws Exception {
    DataStore store = open();
    TableDataSet t = new TableDataSet();
    t.setColumns(new Column[] {col("name", Variant.STRING), col("extra", Variant.STRING),
        col("id", Variant.INT)});
    t.setStoreName("t");
    t.setStore(store);
    t.setSort(new SortDescriptor(new String[] {"name"}));
    t.open();
    // String order: n10 to n19 sort between n1 and n2, and n20 sorts between n2 and n3.
    String order = "n0 n1 n10 n11 n12 n13 n14 n15 n16 n17 n18 n19 n2 n20 n3 n4 n5 n6 n7 n8 n9 ";
    // once before the restructure (rows in the stored columns), once after
    for (int pass = 0; pass < 2; pass++) {
      t.insertRow();
      t.setInt("id", 20 + pass);
      t.setString("name", "n" + (20 + pass));
      t.post();
      assertEquals(order, namesInOrder(t));
      DataRow row = new DataRow(t);
      row.setString("name", "n1" + pass);
      // Finds n10 on pass 0 and n11 on pass 1; id must match, so the located row is the right one.
      assertTrue(t.locate(row, new Column[] {t.getColumn("name")}, 0x20));
      assertEquals(10 + pass, t.getInt("id"));
      t.deleteRow();
      DataSetView deleted = new DataSetView();
      // Deleted rows accumulate across passes: pass 1 sees two of them, and the newer one, at
      // index 1, must read its own id and name in the current column layout.
      t.getDeletedRows(deleted);
      assertEquals(pass + 1, deleted.getRowCount());
      deleted.goToRow(pass);
      assertEquals(10 + pass, deleted.getInt("id"));
      assertEquals("n1" + pass, deleted.getString("name"));
      // The expected order loses the deleted name and gains the next inserted one after n20; after
      // pass 0 it has no n10 and reads "... n2 n20 n21 n3 ...".
      order = order.replace("n1" + pass + " ", "").replace("n20 ", "n20 n21 ");
      if (pass == 0)
        t.restructure();
    }
    store.close();
  }

  /** Every third row holds a value too long to stay in the row. */
  private static String text(String column, int row) {
    // Rows 0, 3, 6 and so on repeat the column name and row number 60 times, for example "memo3 "
    // × 60 = 360 characters; the other rows hold a short value such as "memo4".
    return row % 3 == 0 ? (column + row + " ").repeat(60) : column + row;
  }

  @Test
  public void outOfRowValuesFollowTheirColumnsAndACalcColumnCountsParseErrorsOnce()
      throws Exception {
    String[] names = {"note", "memo", "a", "b"};
    Column[] columns = new Column[names.length + 2];
    columns[0] = col("id", Variant.INT);
    columns[1] = col("code", Variant.STRING);
    for (int c = 0; c < names.length; c++)
      columns[c + 2] = col(names[c], Variant.STRING);
    DataStore store = DataStoreTest.openStore(file);
    TableDataSet t = DataStoreTest.openTable(store, "m", columns);
    for (int i = 0; i < 300; i++) {
      t.insertRow();
      t.setInt("id", i);
      // Rows 4, 104 and 204 get codes such as "x4!" that do not parse as int; every other row
      // holds its row number.
      t.setString("code", i % 100 == 4 ? "x" + i + "!" : "" + i);
      for (String name : names)
        t.setString(name, text(name, i));
      t.post();
    }
    store.close();

    store = open();
    Column twice = col("twice", Variant.INT);
    twice.setCalcType(1);
    t = new TableDataSet();
    t.setColumns(columns);
    // twice is added before open, so the data set has one column more than the stored table m.
    t.addColumn(twice);
    t.setStoreName("m");
    t.setStore(store);
    t.addCalcFieldsListener((changed, calc, posted) -> calc.setInt("twice", changed.getInt("id") * 2));
    t.open();
    // memo moves down by the drop, b moves past a
    t.dropColumn("note");
    t.moveColumn(3, 4);
    t.changeColumn("code", col("code", Variant.INT));
    t.restructure();
    store.close();
    // One parse warning for each of the three bad codes, then one count event whose message starts
    // with "3 ".
    assertEquals("[3, 3, 3, 4]", codes().toString());
    assertTrue(events.get(3).getMessage().startsWith("3 "));

    store = DataStoreTest.openStore(file);
    t = new TableDataSet();
    t.setStoreName("m");
    t.setStore(store);
    t.open();
    assertEquals("[id, code, memo, b, a, twice]", java.util.Arrays.toString(t.getColumns()));
    // Every row, the long values of rows 0, 3, 6 and so on included, must read back in memo, a and
    // b after the drop and the move.
    for (int i = 0; i < 300; i++) {
      t.goToRow(i);
      for (String name : new String[] {"memo", "a", "b"})
        assertEquals(text(name, i), t.getString(name));
    }
    store.close();
  }

  @Test
  public void valuesThatDoNotConvertBecomeNullAndCountAsWarnings() throws Exception {
    DataStore store = open();
    TableDataSet t = DataStoreTest.openTable(store, "o",
        new Column[] {col("id", Variant.INT), col("d", Variant.DOUBLE), col("o", Variant.OBJECT)});
    t.insertRow();
    // NaN has no BigDecimal form, and the Integer 7 in an OBJECT column is not turned into an INT;
    // the next row sets only d = 1.5, leaving o null.
    t.setDouble("d", Double.NaN);
    t.setObject("o", Integer.valueOf(7));
    t.post();
    t.insertRow();
    t.setDouble("d", 1.5);
    t.post();
    t.changeColumn("d", col("d", Variant.BIGDECIMAL));
    t.changeColumn("o", col("o", Variant.INT));
    t.restructure();
    store.close();
    // lossy double to BigDecimal, the type mismatch of OBJECT, then NaN and 7 set to null
    assertEquals("[2, 1, 3, 3, 4]", codes().toString());
    // The count event's message starts with 2, for the NaN and the 7 set to null.
    assertTrue(events.get(4).getMessage().startsWith("2 "));
    store = DataStoreTest.openStore(file);
    t = new TableDataSet();
    t.setStoreName("o");
    t.setStore(store);
    t.open();
    Variant d = new Variant(), o = new Variant();
    t.getVariant("d", d);
    t.getVariant("o", o);
    assertTrue(d.isNull() && o.isNull());
    t.goToRow(1);
    assertEquals(new BigDecimal("1.5"), t.getBigDecimal("d"));
    store.close();
  }

  /** Restructures with one column changed; the listener answers each warning. */
  private DataSetException restructureFails(String column, int type, int answerCode,
                                            boolean ignoreAll) throws Exception {
    // Opens the store and registers a listener that records every event and answers the one
    // carrying answerCode with ignoreAll or cancel. It then changes one column and restructures,
    // returning the failure, or null when the restructure succeeds.
    DataStore store = DataStoreTest.openStore(file);
    store.addResponseListener(e -> {
      events.add(e);
      if (e.getCode() == answerCode) {
        if (ignoreAll)
          e.ignoreAll();
        else
          e.cancel();
      }
    });
    TableDataSet t = DataStoreTest.openTable(store, "t", stored());
    t.changeColumn(column, col(column, type));
    DataSetException failure = null;
    try {
      t.restructure();
    } catch (DataSetException e) {
      failure = e;
      // Even after the failure, the open data set still shows all 20 rows.
      assertEquals(20, t.getRowCount());
    }
    store.close();
    return failure;
  }

  @Test
  public void answeringCancelToAWarningStopsTheRestructureWithItsError() throws Exception {
    // Each call cancels a different warning: 1 for int to OBJECT gives PRECISION_LOSS, 2 for
    // double to int gives DATA_LOSS, and cancelling either 3 (a parse warning) or 4 (the null
    // count) gives PARSE_ERROR.
    assertEquals(DataStoreException.RESTRUCTURE_PRECISION_LOSS,
        restructureFails("qty", Variant.OBJECT, 1, false).getErrorCode());
    assertEquals(DataStoreException.RESTRUCTURE_DATA_LOSS,
        restructureFails("ratio", Variant.INT, 2, false).getErrorCode());
    assertEquals(DataStoreException.RESTRUCTURE_PARSE_ERROR,
        restructureFails("code", Variant.INT, 3, false).getErrorCode());
    assertEquals(DataStoreException.RESTRUCTURE_PARSE_ERROR,
        restructureFails("code", Variant.INT, 4, false).getErrorCode());
    // Each run stops at the warning it cancels, so the fourth run records a 3 before its cancelled
    // 4.
    assertEquals("[1, 2, 3, 3, 4]", codes().toString());
    assertOldTableWhole();
  }

  @Test
  public void ignoreAllMutesFurtherWarningsOfThatKind() throws Exception {
    DataStore store = DataStoreTest.openStore(file);
    TableDataSet t = DataStoreTest.openTable(store, "t", stored());
    // Together with the twenty stored names such as n0, these three "bad" rows give 23 values that
    // do not parse, the number the count event's message must contain.
    for (int i = 0; i < 3; i++) {
      t.insertRow();
      t.setInt("id", 100 + i);
      t.setString("name", "bad");
      t.post();
    }
    store.close();
    // ignoreAll on the first parse warning mutes the rest, the restructure succeeds, and null is
    // returned.
    assertNull(restructureFails("name", Variant.INT, 3, true));
    // one parse warning for four bad values, then their count
    assertEquals("[3, 4]", codes().toString());
    assertTrue(events.get(1).getMessage().contains("23"));
  }

  @Test
  public void cancelOperationDuringTheCopyLeavesTheOldTableWhole() throws Exception {
    DataStore store = DataStoreTest.openStore(file);
    TableDataSet t = DataStoreTest.openTable(store, "t", stored());
    // The listener cancels the operation on the first event raised during the copy, so restructure
    // fails with OPERATION_CANCELED.
    store.addResponseListener(e -> MatrixData.getMatrixData(t).cancelOperation());
    t.changeColumn("code", col("code", Variant.INT));
    try {
      t.restructure();
      fail();
    } catch (DataSetException e) {
      assertEquals(DataStoreException.OPERATION_CANCELED, e.getErrorCode());
    }
    // After the cancel, the open data set still reads the old rows.
    t.goToRow(19);
    assertEquals("n19", t.getString("name"));
    store.close();
    assertOldTableWhole();
  }
}
