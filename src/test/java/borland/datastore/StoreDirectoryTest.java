/*
 * Tests the store directory through its StorageDataSet: fill creates tables, list reads the
 * directory as "State Name Type" strings, goTo moves its cursor by such a string, and rowsOf
 * reopens a table to count its rows. The tests delete, undelete and rename streams, and check that
 * a directory opened earlier shows each change. Names are listed with ASCII letters upper-cased,
 * and clashes with a live name fail with NAME_NOT_UNIQUE. The last test checks that a deleted
 * table's space is reused once the store has been closed.
 */
package borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.DirectIndex;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreDirectoryTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static Column[] columns() {
    return new Column[] {new Column("name", Variant.STRING), new Column("n", Variant.INT)};
  }

  /**
   * Each row i gets name "row i" and n = i. An optional one-column sort is set before open, and
   * the table is returned open, so callers must close it.
   */
  private static TableDataSet fill(DataStore store, String name, int rows, String sortKey)
      throws Exception {
    TableDataSet table = new TableDataSet();
    table.setColumns(columns());
    table.setStoreName(name);
    if (sortKey != null) {
      table.setSort(new SortDescriptor(new String[] {sortKey}));
    }
    table.setStore(store);
    table.open();
    for (int i = 0; i < rows; i++) {
      table.insertRow();
      table.setString("name", "row " + i);
      table.setInt("n", i);
      table.post();
    }
    return table;
  }

  /** "STATE NAME TYPE" per directory row, in directory order. */
  private static List<String> list(StorageDataSet dir) throws Exception {
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < dir.getRowCount(); i++) {
      dir.goToRow(i);
      rows.add(dir.getShort("State") + " " + dir.getString("StoreName") + " " + dir.getShort("Type"));
    }
    return rows;
  }

  /**
   * Looks the row up in a fresh listing and moves there, or returns false without moving. list
   * runs twice, each time walking every row, so goToRow has to come last to leave the cursor on
   * the match.
   */
  private static boolean goTo(StorageDataSet dir, int state, String name, int type)
      throws Exception {
    return list(dir).contains(state + " " + name + " " + type)
        && dir.goToRow(list(dir).indexOf(state + " " + name + " " + type));
  }

  private static int rowsOf(DataStore store, String name) throws Exception {
    TableDataSet table = DataStoreTest.openTable(store, name, columns());
    int count = table.getRowCount();
    table.close();
    return count;
  }

  @Test
  public void listDeleteUndeleteRenameAndListAgain() throws Exception {
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "d.ds"));
    fill(store, "a", 30, "name").close();
    fill(store, "b", 5, null).close();
    // A 1234-byte file stream, later listed as NOTES with type 8192 and a Size of 1234.
    OutputStream out = store.createFileStream("notes");
    out.write(new byte[1234]);
    out.close();

    StorageDataSet dir = store.openDirectory();
    List<String> start = list(dir);
    assertTrue(start.containsAll(java.util.Arrays.asList(
        "1 A -32768", "1 A -16377", "1 B -32768", "1 NOTES 8192")));
    assertTrue(goTo(dir, 1, "NOTES", 8192));
    assertEquals(1234L, dir.getLong("Size"));
    // The directory's rows are its internal rows, whatever row a search starts from.
    DirectIndex index = MatrixData.getMatrixData(dir).createIndex(dir, null, null, null, null, 0, 0);
    assertEquals(2, index.findClosest(2L, 0));

    // The directory opened earlier now shows A with state 4 instead of 1, and exists no longer
    // finds it.
    store.deleteStream("a");
    assertTrue(list(dir).contains("4 A -32768"));
    assertFalse(list(dir).contains("1 A -32768"));
    assertFalse(store.exists("a", -32768));

    // undeleteStream restores whichever row the directory's cursor is on, so goTo must position it
    // first.
    assertTrue(goTo(dir, 4, "A", -32768));
    assertTrue(store.undeleteStream(dir));
    assertEquals(30, rowsOf(store, "a"));

    store.rename("a", "c");
    assertEquals(30, rowsOf(store, "c"));
    // After the rename, no live row named A is left.
    for (String row : list(dir)) {
      assertFalse(row, row.startsWith("1 A "));
    }
    assertTrue(list(dir).contains("1 C -32768"));
    store.close();
  }

  @Test
  public void namesThatDifferOnlyInWideCharactersAreTablesOfTheirOwn() throws Exception {
    File file = new File(folder.getRoot(), "w.ds");
    DataStore store = DataStoreTest.openStore(file);
    String[] names = {"\u0141\u00f3d\u017a", "A\u00f3d\u017a", "\u0141\u00f3dz", "\u4e2d\u6587"};
    // Each name gets a different row count (1 to 4), so a name that mapped to another's table
    // would give the wrong count.
    for (int i = 0; i < names.length; i++)
      fill(store, names[i], i + 1, null).close();
    store.close();
    store = DataStoreTest.openStore(file);
    store.rename(names[3], "\u65e5\u672c");
    names[3] = "\u65e5\u672c";
    for (int i = 0; i < names.length; i++)
      assertEquals(i + 1, rowsOf(store, names[i]));
    List<String> dir = list(store.openDirectory());
    // Each is listed as given, with its ASCII letters upper-cased.
    assertTrue(dir.toString(), dir.containsAll(java.util.Arrays.asList(
        "1 \u0141\u00f3D\u017a -32768", "1 A\u00f3D\u017a -32768", "1 \u0141\u00f3DZ -32768",
        "1 \u65e5\u672c -32768")));
    store.close();
  }

  @Test
  public void undeleteBringsBackTheCompanionsButNotOverALiveName() throws Exception {
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "u.ds"));
    fill(store, "a", 12, "n").close();
    StorageDataSet dir = store.openDirectory();
    goTo(dir, 1, "A", -32768);
    // The table's Id is kept so its row can be found again after a second deleted "A" appears.
    int id = dir.getInt("Id");
    // After the delete the row count is unchanged and every row has state 4.
    int live = dir.getRowCount();
    store.deleteStream("a");
    assertEquals("the directory keeps the deleted rows", live, dir.getRowCount());
    for (String row : list(dir)) {
      assertTrue(row, row.startsWith("4 "));
    }

    // a new table of that name is live: the old one cannot come back over it
    fill(store, "a", 1, null).close();
    goTo(dir, 4, "A", -32768);
    try {
      store.undeleteStream(dir);
      fail();
    } catch (DataSetException e) {
      assertEquals(DataStoreException.NAME_NOT_UNIQUE, e.getErrorCode());
    }
    // Now two deleted "A" tables exist, the new one-row table and the original.
    store.deleteStream("a");

    // The empty loop stops on the row whose Id matches, because goToRow runs before the Id test in
    // the condition.
    for (int i = 0; dir.getRowCount() > i && (dir.goToRow(i) && dir.getInt("Id") != id); i++) {
    }
    assertEquals(-32768, dir.getShort("Type"));
    assertTrue(store.undeleteStream(dir));
    // the table and its insert order index come back; its sorted index stays deleted
    assertTrue(list(dir).contains("1 A -32768"));
    assertTrue(list(dir).contains("1 A -16381"));
    assertTrue(list(dir).contains("4 A -16377"));
    // The undeleted table has its original 12 rows, in their original order.
    TableDataSet table = DataStoreTest.openTable(store, "a", columns());
    assertEquals(12, table.getRowCount());
    table.goToRow(11);
    assertEquals(11, table.getInt("n"));
    table.close();
    store.close();
  }

  @Test
  public void renameOntoALiveNameIsRefusedForStreamsAndTables() throws Exception {
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "r.ds"));
    fill(store, "ta", 3, null).close();
    fill(store, "tb", 5, null).close();
    for (String name : new String[] {"pee", "queue"}) {
      OutputStream out = store.createFileStream(name);
      out.write(new byte[name.length()]);
      out.close();
    }
    // Both stream and table renames onto a live name are refused.
    for (String[] names : new String[][] {{"pee", "queue"}, {"ta", "tb"}}) {
      try {
        store.rename(names[0], names[1]);
        fail(names[0] + " -> " + names[1]);
      } catch (DataSetException e) {
        assertEquals(DataStoreException.NAME_NOT_UNIQUE, e.getErrorCode());
      }
    }
    // After the refused renames each name is listed exactly once, and the data of all four is
    // intact.
    List<String> rows = list(store.openDirectory());
    for (String row : new String[] {"1 PEE 8192", "1 QUEUE 8192", "1 TA -32768", "1 TB -32768"}) {
      assertEquals(row, 1, java.util.Collections.frequency(rows, row));
    }
    assertEquals(3, store.openFileStream("pee").available());
    assertEquals(5, store.openFileStream("queue").available());
    assertEquals(3, rowsOf(store, "ta"));
    assertEquals(5, rowsOf(store, "tb"));
    // A writer renamed onto a deleted stream's name is still the one open stream of that name.
    OutputStream writer = store.createFileStream("a");
    store.createFileStream("b").close();
    store.deleteStream("b");
    store.rename("a", "b");
    try {
      store.openFileStream("b");
      fail("b opened twice");
    } catch (DataSetException e) {
      assertEquals(DataStoreException.STREAM_OPEN_TWICE, e.getErrorCode());
    }
    writer.close();
    store.close();
  }

  @Test
  public void compactionOnCloseFreesTheBlocksOfDeletedTables() throws Exception {
    File file = new File(folder.getRoot(), "c.ds");
    DataStore store = DataStoreTest.openStore(file);
    fill(store, "a", 3000, "name").close();
    fill(store, "b", 10, null).close();
    store.close();
    long before = file.length();

    store = DataStoreTest.openStore(file);
    store.deleteStream("a");
    store.close();
    store = DataStoreTest.openStore(file);
    // Reopening after the close shows no row for A at all, not even a deleted one.
    for (String row : list(store.openDirectory())) {
      assertFalse(row, row.contains(" A "));
    }
    fill(store, "a", 3000, "name").close();
    store.close();
    // Writing A again after it was deleted and the store closed must not make the file bigger than
    // the first build.
    assertTrue(file.length() + " > " + before, file.length() <= before);

    store = DataStoreTest.openStore(file);
    assertEquals(3000, rowsOf(store, "a"));
    assertEquals(10, rowsOf(store, "b"));
    store.close();
  }
}
