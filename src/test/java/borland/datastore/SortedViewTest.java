/*
 * Tests sorted and filtered views over one stored table. Each test fills table "t" (name, n)
 * through an unsorted view, reopens it with a SortDescriptor, a RowFilterListener or both, and
 * checks the order with rows and positions with locate. Views on the same store share the stored
 * rows, so edits made through one view are checked in the others. The Table subclass counts status
 * messages and tracks the most files seen in a temp directory, so tests can observe index builds,
 * spilled sort runs and a cancelled sort.
 */
package borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataRow;
import borland.jbcl.dataset.DataSet;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.RowFilterListener;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.File;
import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SortedViewTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Mixed-case names with case-only duplicates; storeWith gives the i-th name n = i % 3, so the
   * stored order is bob/0 Alice/1 carl/2 alice/0 Bob/1 dave/2 ann/0 bea/1.
   */
  static final String[] NAMES = {"bob", "Alice", "carl", "alice", "Bob", "dave", "ann", "bea"};
  /**
   * Keeps rows whose n is even and drops the rest; a DataSetException from reading n is rethrown
   * as IllegalStateException, so the lambda throws no checked exception.
   */
  static final RowFilterListener EVEN = (row, response) -> {
    try {
      if (row.getInt("n") % 2 == 0) response.add(); else response.ignore();
    } catch (DataSetException e) {
      throw new IllegalStateException(e);
    }
  };

  /** Counts progress messages (one per spilled run) and cancels at the first when asked. */
  static class Table extends TableDataSet {
    int messages;
    boolean cancel;
    /**
     * Set by a test to the store's temp directory; while it is null no files are counted.
     */
    File tempDir;
    int tempFilesSeen;

    /**
     * Each call counts one message and records the highest number of entries seen in tempDir. When
     * cancel is set, it also asks the table's MatrixData to cancel the running operation before
     * passing the message on, so cancelling happens at the first message.
     */
    public void statusMessage(int code, String message) {
      messages++;
      if (tempDir != null)
        tempFilesSeen = Math.max(tempFilesSeen, tempDir.list().length);
      if (cancel)
        MatrixData.getMatrixData(this).cancelOperation();
      super.statusMessage(code, message);
    }
  }

  static Table open(DataStore store, SortDescriptor sort, RowFilterListener filter)
      throws Exception {
    return open(new Table(), store, sort, filter);
  }

  /**
   * Every view uses store name "t", so all views in a test read the same stored rows; sort and
   * filter may each be null. Both are set before open, because open is the call that the spill and
   * cancel tests see produce status messages.
   */
  static Table open(Table table, DataStore store, SortDescriptor sort, RowFilterListener filter)
      throws Exception {
    table.setColumns(new Column[] {new Column("name", Variant.STRING), new Column("n", Variant.INT)});
    table.setStoreName("t");
    table.setStore(store);
    table.setSort(sort);
    table.setRowFilterListener(filter);
    table.open();
    return table;
  }

  static SortDescriptor sort(boolean caseInsensitive, boolean descending, String... keys) {
    return new SortDescriptor(keys, caseInsensitive, descending);
  }

  static void insert(DataSet table, String name, int n) throws Exception {
    table.insertRow();
    table.setString("name", name);
    table.setInt("n", n);
    table.post();
  }

  /**
   * Moves the cursor through rows 0 to getRowCount()-1 and joins name/n pairs with single spaces.
   * An empty view gives "". The cursor is left on the last row.
   */
  static String rows(DataSet table) throws Exception {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < table.getRowCount(); i++) {
      table.goToRow(i);
      out.append(i == 0 ? "" : " ").append(table.getString("name")).append('/').append(table.getInt("n"));
    }
    return out.toString();
  }

  /** The row the locate lands on, or -1; name (when given) is the last locate column. */
  static int locate(DataSet table, int options, String name, Integer n) throws Exception {
    DataRow values = new DataRow(table);
    Column[] columns = new Column[(name != null ? 1 : 0) + (n != null ? 1 : 0)];
    int c = 0;
    if (n != null) {
      values.setInt("n", n);
      columns[c++] = table.getColumn("n");
    }
    if (name != null) {
      values.setString("name", name);
      columns[c] = table.getColumn("name");
    }
    return table.locate(values, columns, options) ? table.getRow() : -1;
  }

  /**
   * Creates t.ds in the test folder and writes the names in order with n = i % 3 through an
   * unsorted view. It closes that view but leaves the store open for the caller; with no names it
   * only creates the empty table.
   */
  DataStore storeWith(String... names) throws Exception {
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "t.ds"));
    Table table = open(store, null, null);
    for (int i = 0; i < names.length; i++)
      insert(table, names[i], i % 3);
    table.close();
    return store;
  }

  /**
   * A case-sensitive name view puts the capitalised names first (Alice, Bob before alice). After
   * the store is closed and reopened, the same order is read and findIndex returns the saved index
   * for the same descriptor.
   */
  @Test
  public void sortedViewIsReadInOrderAndFoundAgainAfterReopen() throws Exception {
    DataStore store = storeWith(NAMES);
    Table byName = open(store, sort(false, false, "name"), null);
    assertEquals("Alice/1 Bob/1 alice/0 ann/0 bea/1 bob/0 carl/2 dave/2", rows(byName));
    byName.close();
    store.close();

    store = DataStoreTest.openStore(new File(folder.getRoot(), "t.ds"));
    byName = open(store, sort(false, false, "name"), null);
    assertEquals("Alice/1 Bob/1 alice/0 ann/0 bea/1 bob/0 carl/2 dave/2", rows(byName));
    TableDataStore data = (TableDataStore) MatrixData.getMatrixData(byName);
    assertTrue(data.findIndex(sort(false, false, "name"), null, null, 0, 0) != null);
    byName.close();
    store.close();
  }

  @Test
  public void ordersByTwoKeysCaseAndDirectionWithEqualKeys() throws Exception {
    DataStore store = storeWith(NAMES);
    // Case-insensitive ties keep their stored order: Alice (stored second) comes before alice
    // (fourth), and bob (first) before Bob (fifth).
    Table table = open(store, sort(true, false, "name"), null);
    assertEquals("Alice/1 alice/0 ann/0 bea/1 bob/0 Bob/1 carl/2 dave/2", rows(table));
    table.close();
    table = open(store, sort(false, true, "name"), null);
    assertEquals("dave/2 carl/2 bob/0 bea/1 ann/0 alice/0 Bob/1 Alice/1", rows(table));
    table.close();
    // Two keys, n first and then name, so within n=0 the order is alice, ann, bob.
    table = open(store, sort(false, false, "n", "name"), null);
    assertEquals("alice/0 ann/0 bob/0 Alice/1 Bob/1 bea/1 carl/2 dave/2", rows(table));
    table.close();
    table = open(store, sort(false, true, "n", "name"), null);
    assertEquals("dave/2 carl/2 bea/1 Bob/1 Alice/1 bob/0 ann/0 alice/0", rows(table));
    // The descending view is read from the ascending index, not built again.
    assertEquals(0, table.messages);
    table.close();
    store.close();
  }

  @Test
  public void decimalViewsAreInNumericOrderWithAndWithoutADeclaredScale() throws Exception {
    String[] values = {"0", "1.5", "-1.5", "12345678901234567890.123", "-12345678901234567890.5",
        "0.001", "-0.001", "99", "-99", "100.10", "2", "-0.0000001"};
    // -0.0000001 is closer to zero than either key scale, so it keys as 0.
    String[] orders = {
        "-12345678901234567890.5 -99 -1.5 -0.001 0 -0.0000001 0.001 1.5 2 99 100.10 12345678901234567890.123",
        "12345678901234567890.123 100.10 99 2 1.5 0.001 -0.0000001 0 -0.001 -1.5 -99 -12345678901234567890.5"};
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "t.ds"));
    // Runs once with a declared scale of 3 and once with -1, each in its own table ("d3" or "d-1")
    // in the same store.
    for (int scale : new int[] {3, -1}) {
      // Pass -1 inserts the values unsorted; passes 0 and 1 read them back ascending and
      // descending. Ties are reversed in the descending pass: 0 then -0.0000001 ascending,
      // -0.0000001 then 0 descending.
      for (int view = -1; view < 2; view++) {
        Column b = new Column("b", Variant.BIGDECIMAL);
        b.setScale(scale);
        TableDataSet table = new TableDataSet();
        table.setColumns(new Column[] {b});
        table.setStoreName("d" + scale);
        table.setStore(store);
        table.setSort(view < 0 ? null : sort(false, view == 1, "b"));
        table.open();
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
          if (view < 0) {
            table.insertRow();
            table.setBigDecimal("b", new BigDecimal(values[i]));
            table.post();
          } else {
            table.goToRow(i);
            got.append(i == 0 ? "" : " ").append(table.getBigDecimal("b").toPlainString());
          }
        }
        if (view >= 0) {
          assertEquals(orders[view], got.toString());
          DataRow row = new DataRow(table);
          row.setBigDecimal("b", new BigDecimal("-99"));
          assertTrue(table.locate(row, new Column[] {table.getColumn("b")}, 0x20));
          // -99 is the second value ascending (row 1) and the eleventh of twelve descending (row
          // 10).
          assertEquals(view == 0 ? 1 : 10, table.getRow());
        }
        table.close();
      }
    }
    store.close();
  }

  @Test
  public void sortedViewsFollowInsertsUpdatesAndDeletes() throws Exception {
    // Starts as r0/0 r1/1 r2/2 r3/0 r4/1 r5/2, so the (n, name) view reads r0 r3 r1 r4 r2 r5.
    DataStore store = storeWith("r0", "r1", "r2", "r3", "r4", "r5");
    Table sorted = open(store, sort(false, false, "n", "name"), null);
    Table even = open(store, sort(false, false, "name"), EVEN);
    Table descending = open(store, sort(false, true, "n", "name"), null);
    assertEquals("r0/0 r2/2 r3/0 r5/2", rows(even));
    // "new" sorts before "r1" by name, so new/1 is posted at row 2 of r0 r3 new r1 r4 r2 r5.
    insert(sorted, "new", 1);
    assertEquals(2, sorted.getRow());
    insert(sorted, "zed", 2);
    // Row 0 is r0. Setting n to 7 moves it to the end of the ascending view, to the front of the
    // descending one, and out of the even view.
    sorted.goToRow(0);
    sorted.setInt("n", 7);
    sorted.post();
    // After that move, row 1 is new, which becomes new/4. Row 0 is then r3, which is deleted.
    sorted.goToRow(1);
    sorted.setInt("n", 4);
    sorted.post();
    sorted.goToRow(0);
    sorted.deleteRow();
    assertEquals("r1/1 r4/1 r2/2 r5/2 zed/2 new/4 r0/7", rows(sorted));
    assertEquals("r0/7 new/4 zed/2 r5/2 r2/2 r4/1 r1/1", rows(descending));
    assertEquals("new/4 r2/2 r5/2 zed/2", rows(even));
    store.close();
  }

  @Test
  public void rowsThatGrowUnderAFilteredViewAreKept() throws Exception {
    DataStore store = storeWith();
    Table table = open(store, null, null);
    // Rows get n = 0..299, so EVEN keeps n = 0, 2, …, 298: 150 rows.
    for (int i = 0; i < 300; i++)
      insert(table, "r", i);
    Table even = open(store, null, EVEN);
    // Each row outgrows its place and is stored again while the filtered view is kept.
    for (int i = 0; i < 300; i++) {
      table.goToRow(i);
      table.setString("name", "a longer name " + i);
      table.post();
    }
    assertEquals(300, table.getRowCount());
    assertEquals(150, even.getRowCount());
    even.goToRow(149);
    // Row 149 of the even view is the row with n = 298, which now has its longer name.
    assertEquals("a longer name 298", even.getString("name"));
    store.close();
  }

  @Test
  public void aFilterOnlyViewIsKeptOverAReopen() throws Exception {
    DataStore store = storeWith("r0", "r1", "r2", "r3");
    // The filter-only view is built and closed before the store closes, so its index must come
    // from the file.
    open(store, null, EVEN).close();
    store.close();
    store = DataStoreTest.openStore(new File(folder.getRoot(), "t.ds"));
    Table table = open(store, null, null);
    TableDataStore data = (TableDataStore) MatrixData.getMatrixData(table);
    // Persistent indexes are opened before findIndex, which is passed the same EVEN instance that
    // built the view.
    data.openPersistentIndexes();
    assertTrue(data.findIndex(null, null, EVEN, 0, 0) != null);
    table.close();
    store.close();
  }

  @Test
  public void locatesFirstNextLastAndPriorInEachKindOfView() throws Exception {
    DataStore store = storeWith(NAMES);
    // primary: bob/0 Alice/1 carl/2 alice/0 Bob/1 dave/2 ann/0 bea/1
    Table table = open(store, null, null);
    // n=1 is at rows 1, 4 and 7. The four calls land on 1, 4, 7 and 4; the options 2 and 4 calls
    // start from where the previous locate left the cursor.
    assertEquals(1, locate(table, 0x20, null, 1));
    assertEquals(4, locate(table, 2, null, 1));
    assertEquals(7, locate(table, 0x40, null, 1));
    assertEquals(4, locate(table, 4, null, 1));
    // Name "a" lands on alice (row 3) and then on ann (row 6), both names beginning with "a".
    assertEquals(3, locate(table, 0x30, "a", null));
    assertEquals(6, locate(table, 0x12, "a", null));
    // Bob/1 matches at row 4, but "bob" with n 1 matches nothing: bob has n 0, and Bob differs in
    // case.
    assertEquals(4, locate(table, 0x20, "Bob", 1));
    assertEquals(-1, locate(table, 0x20, "bob", 1));
    table.close();
    // sorted: alice/0 ann/0 bob/0 Alice/1 Bob/1 bea/1 carl/2 dave/2
    table = open(store, sort(false, false, "n", "name"), null);
    assertEquals(3, locate(table, 0x20, null, 1));
    assertEquals(4, locate(table, 2, null, 1));
    assertEquals(5, locate(table, 0x40, null, 1));
    assertEquals(4, locate(table, 4, null, 1));
    assertEquals(2, locate(table, 0x20, "bob", null));
    assertEquals(5, locate(table, 0x30, "b", 1));
    assertEquals(-1, locate(table, 0x20, "zed", null));
    table.close();
    // a column outside the key is checked in the stored row
    table = open(store, sort(false, false, "name"), null);
    // Only carl/2 and dave/2 have n 2. In name order carl comes first at row 6, although n is not
    // in the key.
    assertEquals(6, locate(table, 0x20, null, 2));
    table.close();
    // descending: dave/2 carl/2 bea/1 Bob/1 Alice/1 bob/0 ann/0 alice/0
    table = open(store, sort(false, true, "n", "name"), null);
    // In this order the n=1 rows are 2, 3 and 4 (bea, Bob, Alice); "b" lands on bea and "bob" on
    // row 5.
    assertEquals(2, locate(table, 0x20, null, 1));
    assertEquals(3, locate(table, 2, null, 1));
    assertEquals(4, locate(table, 0x40, null, 1));
    assertEquals(3, locate(table, 4, null, 1));
    assertEquals(2, locate(table, 0x30, "b", null));
    assertEquals(5, locate(table, 0x20, "bob", null));
    table.close();
    store.close();
  }

  @Test
  public void aLocateFollowsItsOwnCaseRuleAndMatchesWholeValues() throws Exception {
    for (java.util.Locale locale : new java.util.Locale[] {null, java.util.Locale.GERMAN}) {
      DataStore store = new DataStore();
      store.setFileName(new File(folder.getRoot(), locale + ".ds").getPath());
      store.setLocale(locale);
      store.create();
      Table table = open(store, null, null);
      for (int i = 0; i < NAMES.length; i++)
        insert(table, NAMES[i], i % 3);
      table.close();
      table = open(store, sort(false, false, "name"), null);
      // The expected row for "BOB" depends on the store: Bob/1 with no locale, bob/0 with German
      // collation.
      String bob = locale == null ? "Bob/1" : "bob/0";
      assertEquals(-1, locate(table, 0x28, "an", null));
      // The rows string is built before locate moves the cursor, and the returned row number
      // indexes into that string.
      assertEquals("carl/2", rows(table).split(" ")[locate(table, 0x48, "CARL", null)]);
      assertEquals(bob, rows(table).split(" ")[locate(table, 0x28, "BOB", null)]);
      assertEquals(-1, locate(table, 0x30, "BOB", null));
      table.close();
      // The view is case-insensitive, yet locate without the 0x08 flag still matches case: "Bob"
      // is found, "BOB" is not, and "an" matches ann but "An" does not.
      table = open(store, sort(true, false, "name"), null);
      assertEquals("Bob/1", rows(table).split(" ")[locate(table, 0x20, "Bob", null)]);
      assertEquals(-1, locate(table, 0x20, "BOB", null));
      assertEquals("ann/0", rows(table).split(" ")[locate(table, 0x30, "an", null)]);
      assertEquals(-1, locate(table, 0x30, "An", null));
      table.close();
      store.close();
    }
  }

  @Test
  public void wideTextInASortedViewIsFoundAndCollated() throws Exception {
    String[] names =
        {"Zoe", "\u0141ukasz", "\u4e2d\u6587", "\u0100bc", "Abc", "\u00ffx", "Ab\u4e2d"};
    for (java.util.Locale locale : new java.util.Locale[] {null, java.util.Locale.GERMAN}) {
      DataStore store = new DataStore();
      store.setFileName(new File(folder.getRoot(), locale + ".ds").getPath());
      store.setLocale(locale);
      store.create();
      Table table = open(store, null, null);
      for (int i = 0; i < names.length; i++)
        insert(table, names[i], i);
      table.close();
      table = open(store, sort(false, false, "name"), null);
      // A collating store orders wide text by its collator, a plain one by char.
      assertEquals(locale == null
          ? "Abc/4 Ab\u4e2d/6 Zoe/0 \u00ffx/5 \u0100bc/3 \u0141ukasz/1 \u4e2d\u6587/2"
          : "Abc/4 \u0100bc/3 Ab\u4e2d/6 \u00ffx/5 Zoe/0 \u0141ukasz/1 \u4e2d\u6587/2",
          rows(table));
      assertEquals(5, locate(table, 0x20, "\u0141ukasz", null));
      assertEquals(5, locate(table, 0x30, "\u0141u", null));
      assertEquals(6, locate(table, 0x40, "\u4e2d\u6587", null));
      assertEquals(locale == null ? 4 : 1, locate(table, 0x30, "\u0100", null));
      assertEquals(locale == null ? 1 : 2, locate(table, 0x20, "Ab\u4e2d", null));
      // A value longer than the row holds keys only its first part.
      String longWide = "l\u0100a".repeat(100);
      insert(table, longWide, 7);
      // The locate on the 300-char value lands on the inserted row, which is confirmed by its n of
      // 7.
      assertTrue(locate(table, 0x40, longWide, null) >= 0);
      assertEquals(7, table.getInt("n"));
      table.close();
      store.close();
    }
  }

  @Test
  public void aLocateThatFindsNothingLeavesRowsReadAndDeletedRight() throws Exception {
    DataStore store = storeWith();
    Table table = open(store, null, null);
    // Stored as r0/18 down to r9/0, so the n-sorted view reads r9/0 … r0/18.
    for (int i = 0; i < 10; i++)
      insert(table, "r" + i, 18 - 2 * i);
    table.close();
    table = open(store, sort(false, false, "n"), null);
    table.goToRow(9);
    assertEquals(18, table.getInt("n"));
    // n 5 lies between 4 and 6, so the locate finds nothing.
    assertEquals(-1, locate(table, 0x20, null, 5));
    // After the miss, row 3 must still read r6/6, and deleting it must leave the other nine rows
    // in order.
    table.goToRow(3);
    assertEquals(6, table.getInt("n"));
    table.deleteRow();
    assertEquals("r9/0 r8/2 r7/4 r5/8 r4/10 r3/12 r2/14 r1/16 r0/18", rows(table));
    table.close();
    store.close();
  }

  @Test
  public void aMissInTheTablesOwnOrderLeavesTheNextViewAndLongValuesAreLocatedIgnoringCase()
      throws Exception {
    // 300 characters, so it sorts after kiwi in the name view.
    String longName = "mc".repeat(150);
    DataStore store = storeWith("apple", longName, "kiwi");
    Table table = open(store, null, null);
    assertEquals(-1, locate(table, 0x20, "zz", null));
    Table view = open(store, sort(false, false, "name"), null);
    assertEquals("apple/0 kiwi/2 " + longName + "/1", rows(view));
    view.close();
    // The long value is kept out of the row.
    assertEquals(1, locate(table, 0x28, longName.toUpperCase(), null));
    // "MCMC" matches the start of the long value regardless of case, while "z" and "mcX" match
    // nothing.
    assertEquals(1, locate(table, 0x38, "MCMC", null));
    assertEquals(-1, locate(table, 0x38, "z", null));
    assertEquals(-1, locate(table, 0x38, "mcX", null));
    table.close();
    store.close();
  }

  @Test
  public void locatesOverEqualKeysOnSeveralPages() throws Exception {
    DataStore store = storeWith();
    Table table = open(store, null, null);
    // All 3000 rows share n 7, so every locate compares equal keys across many pages.
    for (int i = 0; i < 3000; i++)
      insert(table, "r" + i, 7);
    table.close();
    for (boolean descending : new boolean[] {false, true}) {
      table = open(store, sort(false, descending, "n"), null);
      assertEquals(2999, locate(table, 0x40, null, 7));
      assertEquals(0, locate(table, 0x20, null, 7));
      // The row read before the step lies on another page than the step's start.
      for (int row = 5; row < 2995; row++) {
        table.goToRow(descending ? row + 3 : row - 3);
        table.getInt("n");
        table.goToRow(row);
        assertEquals(descending ? row + 1 : row - 1, locate(table, descending ? 2 : 4, null, 7));
      }
      table.close();
    }
    store.close();
  }

  @Test
  public void locatesPastOtherKeysOverGapsNullsAndPartialKeys() throws Exception {
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "t.ds"));
    String[] words = {"ab", "abc", "b", "abd", "ba"};
    Table[] views = new Table[5];
    String[][] keys = {{}, {"n"}, {"n", "name"}, {"n", "m", "name"}, {"name", "n"}};
    for (int v = 0; v < views.length; v++) {
      views[v] = new Table();
      views[v].setColumns(new Column[] {new Column("name", Variant.STRING),
          new Column("n", Variant.INT), new Column("m", Variant.INT)});
      views[v].setStoreName("t");
      views[v].setStore(store);
      views[v].setSort(v == 0 ? null : sort(false, false, keys[v]));
      views[v].open();
    }
    // Row i gets name words[i % 5] (null when i % 6 == 5), n = i % 3 and m = i % 4. Each n value
    // then has ten rows, in insert order in view 1.
    for (int i = 0; i < 30; i++) {
      views[0].insertRow();
      if (i % 6 == 5)
        views[0].setAssignedNull("name");
      else
        views[0].setString("name", words[i % 5]);
      views[0].setInt("n", i % 3);
      views[0].setInt("m", i % 4);
      views[0].post();
    }
    views[1].goToRow(0);
    // In view 1, n=2 rows start at 20, and the first of them (i=2) has name "b", so both locates
    // land there.
    assertEquals(20, locate(views[1], 2, null, 2));
    views[1].goToRow(0);
    assertEquals(20, locate(views[1], 2, "b", 2));
    assertEquals(20, locate(views[2], 0x40, "ab", null));
    assertEquals(17, locate(views[3], 0x20, "b", 1));
    assertEquals(18, locate(views[3], 0x40, "b", 1));
    assertEquals(29, locate(views[4], 0x40, null, 2));
    views[4].goToRow(29);
    assertEquals(28, locate(views[4], 4, null, 2));
    assertEquals(0, locate(views[4], 0x30, "a", 0));
    store.close();
  }

  @Test
  public void sortSpillsRunsToTempFilesAndMergesThem() throws Exception {
    File temp = folder.newFolder("temp");
    DataStore store = storeWith();
    store.setMaxSortBuffer(2000);
    store.setTempDirName(temp.getPath());
    Table table = open(store, null, null);
    // 7919 and 1500 share no factor, so n takes every value 0..1499 once. EVEN then keeps 750 rows
    // with n = 0, 2, …, 1498, read back as 2·i.
    for (int i = 0; i < 1500; i++)
      insert(table, "r" + i, (i * 7919) % 1500);
    table.close();
    table = new Table();
    table.tempDir = temp;
    open(table, store, sort(false, false, "n"), EVEN);
    // More than one temp file at a time means the sort wrote several runs; the count of 0 at the
    // end shows they were all removed.
    assertTrue(table.tempFilesSeen > 1);
    assertEquals(750, table.getRowCount());
    for (int i = 0; i < 750; i++) {
      table.goToRow(i);
      assertEquals(2 * i, table.getInt("n"));
    }
    assertEquals(0, temp.list().length);
    table.close();
    store.close();
  }

  @Test
  public void aSpilledRunWhoseOffsetsGrowTakesNoMoreRowsThanRemain() throws Exception {
    File temp = folder.newFolder("temp");
    DataStore store = storeWith();
    store.setMaxSortBuffer(60000);
    store.setTempDirName(temp.getPath());
    Table table = open(store, null, null);
    // The long names fill the first run; the run that reaches the short ones grows its offsets.
    for (int i = 0; i < 3000; i++) {
      // 7919 and 3000 share no factor, so each base-36 name is distinct; the first 1500 rows get a
      // long suffix.
      String name = Integer.toString((i * 7919) % 3000 + 10000, 36);
      insert(table, i < 1500 ? name + " is a name long enough to fill a run" : name, i);
    }
    table.close();
    // The last filter refuses more rows in a row than a run holds before it takes any.
    RowFilterListener lastThird = (row, response) -> {
      try {
        if (row.getInt("n") >= 2000) response.add(); else response.ignore();
      } catch (DataSetException e) {
        throw new IllegalStateException(e);
      }
    };
    // Filters give 3000 rows unfiltered, 1500 even and 1000 with n ≥ 2000.
    int[] counts = {3000, 1500, 1000};
    RowFilterListener[] filters = {null, EVEN, lastThird};
    for (int f = 0; f < filters.length; f++) {
      table = new Table();
      table.tempDir = temp;
      open(table, store, sort(false, false, "name"), filters[f]);
      assertEquals(counts[f], table.getRowCount());
      String previous = "";
      for (int i = 0; i < table.getRowCount(); i++) {
        table.goToRow(i);
        // Names are distinct, so each must sort strictly after the previous one; "" is before any
        // name.
        assertTrue(previous.compareTo(table.getString("name")) < 0);
        previous = table.getString("name");
      }
      assertEquals(0, temp.list().length);
      table.close();
    }
    store.close();
  }

  @Test
  public void cancelledSortLeavesNoIndexAndDroppedIndexIsGone() throws Exception {
    DataStore store = storeWith();
    store.setMaxSortBuffer(2000);
    Table table = open(store, null, null);
    for (int i = 0; i < 600; i++)
      insert(table, "r" + i, 600 - i);
    table.close();
    table = new Table();
    // The first status message of the build cancels it, so open fails with OPERATION_CANCELED.
    table.cancel = true;
    try {
      open(table, store, sort(false, false, "n"), null);
      fail("the sort was not cancelled");
    } catch (DataSetException e) {
      assertEquals(DataStoreException.OPERATION_CANCELED, e.getErrorCode());
    }
    // The cancelled build leaves no -16377 entry for t and no file in the folder beyond t.ds.
    assertFalse(store.exists("t", -16377));
    assertEquals("[t.ds]", java.util.Arrays.toString(folder.getRoot().list()));

    table = open(store, sort(false, false, "n"), null);
    assertTrue(store.exists("t", -16377));
    // The index built by the second open exists until dropIndex removes its entry.
    assertTrue(MatrixData.getMatrixData(table).dropIndex(sort(false, false, "n"), null, null, 0, 0));
    assertFalse(store.exists("t", -16377));
    table.close();
    store.close();
  }

  @Test
  public void longStringsSortAmongShortOnesCaseInsensitiveAndCollated() throws Exception {
    // Names longer than a row holds are kept out of the row.
    String tail = "-" + "z".repeat(300);
    // Four names carry a 301-char tail; rows shows the tail as "~" so both stores can be compared
    // against one expected string.
    String[] names = {"banana", "apple", "cherry" + tail, "Apricot" + tail, "blueberry",
        "avocado" + tail, "Cranberry", "Banana" + tail};
    String expected = "apple/1 Apricot~/0 avocado~/2 banana/0 Banana~/1 blueberry/1 cherry~/2 Cranberry/0";
    DataStore store = storeWith(names);
    Table table = open(store, sort(true, false, "name"), null);
    assertEquals(expected, rows(table).replace(tail, "~"));
    table.close();
    store.close();
    store = new DataStore();
    store.setFileName(new File(folder.getRoot(), "german.ds").getPath());
    store.setLocale(java.util.Locale.GERMAN);
    store.create();
    table = open(store, null, null);
    for (int i = 0; i < names.length; i++)
      insert(table, names[i], i % 3);
    table.close();
    table = open(store, sort(false, false, "name"), null);
    // The German collated store gives the same order as the case-insensitive plain store.
    assertEquals(expected, rows(table).replace(tail, "~"));
    table.close();
    store.close();
  }

  @Test
  public void localeSortedViewIsOrderedAndLocatedByCollationKey() throws Exception {
    DataStore store = new DataStore();
    store.setFileName(new File(folder.getRoot(), "t.ds").getPath());
    store.setLocale(java.util.Locale.GERMAN);
    store.create();
    Table table = open(store, null, null);
    String[] names = {"Zoe", "\u00c4rger", "Abend", "Birne", "\u00e4rmel"};
    for (int i = 0; i < names.length; i++)
      insert(table, names[i], i);
    table.close();
    table = open(store, sort(false, false, "name"), null);
    // A row inserted through the open view is kept in collation order and found like the rest.
    insert(table, "\u00d6l", 5);
    assertEquals("Abend/2 \u00c4rger/1 \u00e4rmel/4 Birne/3 \u00d6l/5 Zoe/0", rows(table));
    assertEquals(1, locate(table, 0x20, "\u00c4rger", null));
    assertEquals(4, locate(table, 0x20, "\u00d6l", null));
    // "Birn" is not a whole name, so it is not found here; the 0x30 locate finds "Bir" as the
    // start of Birne.
    assertEquals(-1, locate(table, 0x20, "Birn", null));
    assertEquals(3, locate(table, 0x30, "Bir", null));
    table.close();
    store.close();
  }
}
