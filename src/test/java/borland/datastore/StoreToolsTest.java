/*
 * Tests the store's support tools against real blocks and beans: Dumper's hex dumps, the bean info
 * that Introspector reports, the buffered ReadAheadInputStream, and DesignerHelp's sharing of one
 * open store among design-time beans. The dump tests read a table's root block straight from the
 * file through the btree's stream entry, capture what Dumper prints through printed(), and search
 * that text. DesignerHelp keeps static design-time state, so the sharing test resets it in a
 * finally block.
 */
package borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.editors.FileNameEditor;
import borland.jbcl.util.Variant;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Block dump, design-time sharing, bean info and the read-ahead stream. */
public class StoreToolsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private interface Printing {
    void run() throws Exception;
  }

  /**
   * Swaps System.out for a buffer while printing runs and restores it in finally even if printing
   * throws. Line separators are turned into "\n" so the expected strings hold on any platform.
   */
  private static String printed(Printing printing) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(bytes, true));
    try {
      printing.run();
    } finally {
      System.setOut(old);
    }
    return bytes.toString().replace(System.lineSeparator(), "\n");
  }

  private static TableDataSet names(DataStore store, int rows) throws Exception {
    TableDataSet table = DataStoreTest.openTable(store, "t", new Column("name", Variant.STRING));
    for (int i = 0; i < rows; i++) {
      table.insertRow();
      table.setString("name", "row " + i);
      table.post();
    }
    return table;
  }

  /**
   * Finds the table's stream in the btree and reads that stream's root block as raw bytes, which
   * is the input the Dumper tests print.
   */
  private static byte[] rootBlock(DataStore store, String table) throws Exception {
    return store.readBlock(store.getBtree().findStream(table, -32768).rootBlock, null);
  }

  @Test
  public void rootBlockOfAStoredTableDumpsTheHeaderTheStreamWrote() throws Exception {
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "a.ds"));
    names(store, 5).close();
    final byte[] root = rootBlock(store, "t");
    String out = printed(() -> Dumper.dumpHeader("root", root));
    System.out.print(out);
    // Five rows fit in a root that is also a leaf, so NextRow is 6 and the dump lists Row 0 to Row
    // 4 and nothing more.
    assertTrue(out, out.contains("Type(9):|Leaf|RootBlock NextRow(39):6 "));
    assertTrue(out, out.contains(" RowCount(35):5 TreeDepth(47):0 "));
    assertTrue(out, out.contains("Row 4:  Dumping off "));
    assertFalse(out, out.contains("Row 5:"));
    store.close();
  }

  @Test
  public void rootAboveLeavesDumpsItsEntriesRawOrInRowsOfTheGivenWidth() throws Exception {
    DataStore store = DataStoreTest.openStore(new File(folder.getRoot(), "a.ds"));
    names(store, 3000).close();
    final byte[] root = rootBlock(store, "t");
    String raw = printed(() -> Dumper.dumpHeader("root", root));
    // Three thousand rows do not fit in one block, so the root sits above the leaves, with
    // TreeDepth 1 and a left child block.
    assertTrue(raw, raw.contains("Type(9):|RootBlock NextRow(39):3001 "));
    assertTrue(raw, raw.contains(" RowCount(35):3000 TreeDepth(47):1 LeftChildBlock(27):"));
    // The short read at byte 17 is what the raw dump prints as its len. Without a width, the
    // entries are dumped as one run starting at 49.
    int nodeEnd = NumberCodec.readShort(root, 17);
    assertTrue(raw, raw.contains("No IndexWidth specified: :  Dumping off 49 len " + nodeEnd));
    final int width = 8;
    // With a width of 8 the entries print as rows. The printed len is the end offset, so Row 0
    // shows off 49 len 57 (49 + 8).
    String rows = printed(() -> Dumper.dumpHeader("root", root, width));
    assertTrue(rows, rows.contains("Row 0:  Dumping off 49 len 57\n"));
    assertFalse(rows, rows.contains("No IndexWidth"));
    store.close();
  }

  @Test
  public void dumpsPrintHexAndTextInLinesOfSixteen() throws Exception {
    final byte[] data = new byte[20];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) ('A' + i);
    }
    data[1] = ' ';
    data[2] = 10;
    data[3] = (byte) 0xff;
    // Dumps 18 bytes from offset 2, so the header shows len 20 (2 + 18). Sixteen bytes go on the
    // first line and the last two on a line labelled 18, and bytes 10 and 0xff print as dots in
    // the text column.
    String out = printed(() -> Dumper.dump("bytes", data, 2, 18));
    assertEquals("bytes:  Dumping off 2 len 20\n"
        + "   2  0a ff 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50 51 52   ..EFGHIJKLMNOPQR\n"
        + "  18  53 54   ST\n"
        + "------------\n", out);
    // A String dumps its chars: the space prints as a dot, and a char above one byte prints as
    // four hex digits with a dot.
    String text = printed(() -> Dumper.dump("text", "a b\u4e2d", 0, 4));
    assertEquals("text:  Dumping off 0 len 4\n   0  61 20 62 4e2d   a.b.\n------------\n", text);
  }

  @Test
  public void introspectorListsTheEightPropertiesWithTheirTextsAndEditors() throws Exception {
    Map<String, PropertyDescriptor> found = new HashMap<String, PropertyDescriptor>();
    // Collects the descriptors by name, so the check works whatever order the bean info returns
    // them in.
    for (PropertyDescriptor pd : Introspector.getBeanInfo(DataStore.class).getPropertyDescriptors()) {
      found.put(pd.getName(), pd);
    }
    String[] names = {"blockSize", "fileName", "maxSortBuffer", "minCacheSize", "saveInterval",
        "tempDirName", "readOnly", "locale"};
    assertEquals(8, found.size());
    for (int i = 0; i < names.length; i++) {
      PropertyDescriptor pd = found.get(names[i]);
      // Display names come from ResTable strings 45 to 52, in the same order as names.
      assertEquals(new ResTable().getString(45 + i), pd.getDisplayName());
      boolean fileEditor = names[i].equals("fileName") || names[i].equals("tempDirName");
      assertEquals(fileEditor ? FileNameEditor.class : null, pd.getPropertyEditorClass());
      assertTrue(pd.getReadMethod() != null && pd.getWriteMethod() != null);
    }
  }

  @Test
  public void readAheadResetsToItsStartUntilAByteBeyondTheBufferIsRead() throws Exception {
    // The 4-byte buffer is filled from the stream by setInputStream, which returns how many bytes
    // it took.
    ReadAheadInputStream in = new ReadAheadInputStream(4);
    assertEquals(4, in.setInputStream(new ByteArrayInputStream("abcdefgh".getBytes())));
    byte[] b = new byte[4];
    assertEquals(4, in.read(b, 0, 4));
    // Everything read so far lies in the buffer, so reset() goes back to 'a'.
    in.reset();
    assertEquals('a', in.read());
    // a read across the end of the buffer takes the rest from the stream
    b = new byte[5];
    // This read runs from 'b' to 'f', past the buffered "abcd". After it, reset() throws
    // IOException and reading simply goes on at 'g'.
    assertEquals(5, in.read(b, 0, 5));
    assertEquals("bcdef", new String(b));
    try {
      in.reset();
      fail("reset after reading past the buffer");
    } catch (IOException expected) {
    }
    assertEquals('g', in.read());

    in = new ReadAheadInputStream(8);
    // A stream shorter than the buffer fills only 2 bytes. Reading to its end never leaves the
    // buffer, so reset() still works after -1.
    assertEquals(2, in.setInputStream(new ByteArrayInputStream("xy".getBytes())));
    assertEquals(2, in.read(new byte[5], 0, 5));
    assertEquals(-1, in.read());
    in.reset();
    assertEquals('x', in.read());
  }

  @Test
  public void designTimeBeansOnOneFileShareOneStoreThatCloseMatchingClosesUnlessLocked()
      throws Exception {
    File file = new File(folder.getRoot(), "shared.ds");
    DataStore first = new DataStore();
    first.setFileName(file.getPath());
    DataStore second = new DataStore();
    // case and slash direction aside, the same file
    second.setFileName(file.getParent().toUpperCase() + "\\" + "SHARED.DS");
    // In design time both beans resolve to one store opened through first, even though second's
    // name is in upper case with a backslash.
    DesignerHelp.setDesignTime(true);
    try {
      // Each call inserts one row into the same table "t", so both data sets see two rows.
      TableDataSet a = names(first, 1);
      TableDataSet b = names(second, 1);
      assertTrue(first.isOpen());
      assertFalse(second.isOpen());
      assertEquals(2, a.getRowCount());
      assertEquals(2, b.getRowCount());
      // The lookup ignores the case differences in the path, but table name "T" does not match
      // "t".
      assertSame(a, DesignerHelp.findDataSet(second.getFileName(), "t"));
      assertSame(null, DesignerHelp.findDataSet(second.getFileName(), "T"));

      // While second is locked, closing it leaves the shared store open. Once unlocked, the same
      // close shuts it.
      DesignerHelp.lockDataStore(second, true);
      second.close();
      assertTrue(first.isOpen());
      DesignerHelp.lockDataStore(second, false);
      second.close();
      assertFalse(first.isOpen());

      // shutDown closes every shared store and leaves design time
      a = names(first, 0);
      assertTrue(first.isOpen());
      DesignerHelp.shutDown();
      assertFalse(first.isOpen());
      assertFalse(DesignerHelp.isDesignTime());
    } finally {
      // Runs shutDown and clears design time even when an assertion fails, because this static
      // state would otherwise carry into other tests.
      DesignerHelp.shutDown();
      DesignerHelp.setDesignTime(false);
    }
  }

  @Test
  public void outsideDesignTimeEachBeanServesItsOwnDataSets() throws Exception {
    File file = new File(folder.getRoot(), "own.ds");
    DataStore first = DataStoreTest.openStore(file);
    DataStore second = new DataStore();
    second.setFileName(file.getPath());
    // Outside design time, opening(null) returns second itself and not a shared store.
    assertSame(second, second.opening(null));
    TableDataSet a = names(first, 1);
    a.close();
    // Closing second leaves first's store open, and no data set is registered for lookup.
    second.close();
    assertTrue(first.isOpen());
    assertSame(null, DesignerHelp.findDataSet(file.getPath(), "t"));
    first.close();
  }
}
