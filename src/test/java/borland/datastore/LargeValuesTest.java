/*
 * Tests values too large to stay in a row (long strings, serialized objects, input-stream columns)
 * and named file streams created through the store. Each test works on one file in a temporary
 * folder, writes through openBig and insert, and usually closes and reopens the store so that
 * reads come from the file. Value sizes are chosen around ROW_CHUNK and FILE_CHUNK so that zero,
 * one, exactly one chunk, one byte over and several chunks are all exercised. Later tests cover
 * replacing values, reuse of freed space, a small cache with small blocks, thousands of streams on
 * a small thread stack, and the errors of missing, doubly opened and closed streams.
 */
package borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Values kept out of the row (strings, objects, input streams) and named file streams. */
public class LargeValuesTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Data bytes in one chunk of a row value and of a named stream, with 4096-byte blocks. */
  private static final int ROW_CHUNK = 1329;
  private static final int FILE_CHUNK = 1341;

  /**
   * Every test uses this name inside its own temporary folder, so openStore creates the file on
   * the first call and opens it afterwards.
   */
  private File file() {
    return new File(folder.getRoot(), "big.ds");
  }

  private static TableDataSet openBig(DataStore store) throws Exception {
    return openBig(store, true);
  }

  /** A resolvable table keeps the stored values of deleted rows for their before images. */
  private static TableDataSet openBig(DataStore store, boolean resolvable) throws Exception {
    TableDataSet table = new TableDataSet();
    table.setColumns(new Column[] { new Column("id", Variant.INT),
        new Column("text", Variant.STRING), new Column("obj", Variant.OBJECT),
        new Column("data", Variant.INPUTSTREAM) });
    table.setStoreName("big");
    table.setResolvable(resolvable);
    table.setStore(store);
    table.open();
    return table;
  }

  /**
   * Random with a fixed seed gives the same bytes on every call, so a test can regenerate the
   * expected data instead of keeping it; n of 0 gives an empty array.
   */
  private static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  private static String text(int n, int seed) {
    StringBuilder b = new StringBuilder();
    // Letters cycle by i * seed mod 26; with seed 7, for example, the string starts a, h, o, v.
    // Different seeds give different strings of the same length.
    for (int i = 0; i < n; i++)
      b.append((char) ('a' + (i * seed) % 26));
    return b.toString();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1000];
    // The loop stops as soon as read returns 0 or -1, so a stream of zero bytes yields an empty
    // array.
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static void setData(TableDataSet t, byte[] data) throws Exception {
    Variant v = new Variant();
    // A null array is stored as an assigned null and not as an empty stream, so getData can tell
    // null from zero bytes.
    if (data == null)
      v.setAssignedNull();
    else
      v.setInputStream(new ByteArrayInputStream(data));
    t.setVariant("data", v);
  }

  private static byte[] getData(TableDataSet t) throws Exception {
    Variant v = new Variant();
    t.getVariant("data", v);
    // A null value comes back as null, not as an empty array, which mirrors setData.
    return v.isNull() ? null : readAll(v.getInputStream());
  }

  private static void insert(TableDataSet t, int id, String text, Object obj, byte[] data)
      throws Exception {
    t.insertRow();
    t.setInt("id", id);
    t.setString("text", text);
    t.setObject("obj", obj);
    setData(t, data);
    t.post();
  }

  private static void writeStream(DataStore store, String name, byte[] data) throws Exception {
    OutputStream out = store.createFileStream(name);
    out.write(data);
    out.close();
  }

  @Test
  public void largeRowValuesAndANamedStreamReadBackAfterReopening() throws Exception {
    // One row gets a 100000-character string, a map of 100 entries and 50 KB of stream data; a 200
    // KB named stream is written later in the same session.
    String text = text(100000, 7);
    HashMap<String, Integer> map = new HashMap<String, Integer>();
    for (int i = 0; i < 100; i++)
      map.put("key " + i, i);
    byte[] data = bytes(50 * 1024, 1);
    byte[] named = bytes(200 * 1024, 2);
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet t = openBig(store);
    insert(t, 1, text, map, data);
    t.close();
    // The named stream is written after the table is closed but before the store is.
    writeStream(store, "report", named);
    store.close();

    store = DataStoreTest.openStore(file());
    t = openBig(store);
    t.goToRow(0);
    assertEquals(text, t.getString("text"));
    assertEquals(map, t.getObject("obj"));
    assertArrayEquals(data, getData(t));
    t.close();
    FileStream in = store.openFileStream("report");
    // available() is checked right after opening, before any read, and must report the whole
    // stream length.
    assertEquals(named.length, in.available());
    assertArrayEquals(named, readAll(in));
    in.close();
    store.close();
  }

  @Test
  public void rowValuesOfZeroOneAndSeveralChunks() throws Exception {
    // Sizes: empty, one byte, exactly one chunk, one byte over, and three chunks plus 7. Each
    // row's text is twice its size, its object is a string of that size, and its data is that many
    // bytes.
    int[] sizes = { 0, 1, ROW_CHUNK, ROW_CHUNK + 1, 3 * ROW_CHUNK + 7 };
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet t = openBig(store);
    for (int i = 0; i < sizes.length; i++)
      insert(t, i, text(sizes[i] * 2, i + 3), text(sizes[i], i), bytes(sizes[i], i));
    t.close();
    store.close();

    store = DataStoreTest.openStore(file());
    t = openBig(store);
    for (int i = 0; i < sizes.length; i++) {
      t.goToRow(i);
      assertEquals(text(sizes[i] * 2, i + 3), t.getString("text"));
      assertEquals(text(sizes[i], i), t.getObject("obj"));
      assertArrayEquals(bytes(sizes[i], i), getData(t));
    }
    t.close();
    store.close();
  }

  @Test
  public void updatedValuesReplaceTheOldOnesAndDeletedRowsFreeTheirSpace() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    TableDataSet t = openBig(store);
    // Four rows of 3000-character text and 10000-byte data, then edits that change the sizes of
    // the values already stored.
    for (int i = 0; i < 4; i++)
      insert(t, i, text(3000, i + 3), "object " + i, bytes(10000, i));
    // long to longer, long to short, short to long, a stream to null, then more rows after it
    t.goToRow(0);
    t.setString("text", text(9000, 11));
    setData(t, bytes(20000, 9));
    t.post();
    t.goToRow(1);
    t.setString("text", "short");
    t.setObject("obj", text(5000, 5));
    t.post();
    t.goToRow(2);
    setData(t, null);
    t.post();
    // This row is inserted after the edits and must still read back intact alongside the edited
    // rows.
    insert(t, 4, text(4000, 4), "object 4", bytes(4000, 4));
    t.close();
    store.close();

    store = DataStoreTest.openStore(file());
    t = openBig(store);
    // Expected values after reopening: row 1 keeps its original data bytes(10000, 1), rows 2 and 3
    // keep their texts (seeds 5 and 6), and row 2's stream is null.
    String[] texts = { text(9000, 11), "short", text(3000, 5), text(3000, 6), text(4000, 4) };
    Object[] objects = { "object 0", text(5000, 5), "object 2", "object 3", "object 4" };
    byte[][] data = { bytes(20000, 9), bytes(10000, 1), null, bytes(10000, 3), bytes(4000, 4) };
    assertEquals(5, t.getRowCount());
    for (int i = 0; i < 5; i++) {
      t.goToRow(i);
      assertEquals(i, t.getInt("id"));
      assertEquals(texts[i], t.getString("text"));
      assertEquals(objects[i], t.getObject("obj"));
      if (data[i] == null)
        assertNull(getData(t));
      else
        assertArrayEquals(data[i], getData(t));
    }
    t.close();
    store.close();

    // Each of three rounds deletes every row and inserts five again, using a non-resolvable table.
    // The file length after round 0 must equal the length after round 2, so freed space is reused
    // and the file does not keep growing.
    long[] lengths = new long[3];
    for (int round = 0; round < lengths.length; round++) {
      store = DataStoreTest.openStore(file());
      t = openBig(store, false);
      // Deleting row 0 until none are left avoids stepping past the end while the remaining rows
      // shift up.
      while (t.getRowCount() > 0) {
        t.goToRow(0);
        t.deleteRow();
      }
      for (int i = 0; i < 5; i++)
        insert(t, i, text(3000, i + 3), text(2000, i), bytes(10000, i));
      t.close();
      store.close();
      lengths[round] = file().length();
    }
    assertEquals(lengths[0], lengths[2]);
  }

  @Test
  public void repeatedEditsOfLargeValuesWithASmallCacheKeepEveryRowInPlace() throws Exception {
    // Blocks of 2048 bytes and a minimum cache size of 16 are used while 120 rows, with data of up
    // to 29999 bytes each, are written and edited.
    DataStore store = new DataStore();
    store.setFileName(file().getPath());
    store.setBlockSize(2048);
    store.setMinCacheSize(16);
    store.create();
    TableDataSet t = openBig(store);
    int rows = 120;
    byte[][] data = new byte[rows][];
    for (int i = 0; i < rows; i++) {
      // i * 7919 % 30000 spreads the sizes over 0..29999; row 0 gets 0 bytes.
      data[i] = bytes(i * 7919 % 30000, i);
      insert(t, i, "text " + i, "object " + i, data[i]);
      if (i % 2 == 1) {
        // an earlier row's value is replaced by one of another size
        int r = i * 37 % (i + 1);
        // The expected array takes the new bytes, so the later check compares each row with its
        // latest value.
        data[r] = bytes(i * 104729 % 30000, i + 1000);
        t.goToRow(r);
        setData(t, data[r]);
        t.post();
      }
    }
    // The first round checks the rows in the still-open session, the second the same rows after
    // the store is closed and reopened.
    for (int round = 0; round < 2; round++) {
      assertEquals(rows, t.getRowCount());
      for (int i = 0; i < rows; i++) {
        t.goToRow(i);
        assertEquals(i, t.getInt("id"));
        assertArrayEquals(data[i], getData(t));
        assertEquals("text " + i, t.getString("text"));
      }
      t.close();
      store.close();
      store = DataStoreTest.openStore(file());
      t = openBig(store);
    }
    t.close();
    store.close();
  }

  @Test
  public void namedStreamsOfZeroOneAndSeveralChunksAndAShorterRewrite() throws Exception {
    // Sizes: empty, one byte, exactly one chunk, one byte over, and five chunks plus 3.
    int[] sizes = { 0, 1, FILE_CHUNK, FILE_CHUNK + 1, 5 * FILE_CHUNK + 3 };
    DataStore store = DataStoreTest.openStore(file());
    for (int i = 0; i < sizes.length; i++) {
      // written a byte at a time and in one piece, across chunk ends
      OutputStream out = store.createFileStream("file " + i);
      byte[] data = bytes(sizes[i], i);
      for (int j = 0; j < data.length / 2; j++)
        out.write(data[j]);
      out.write(data, data.length / 2, data.length - data.length / 2);
      out.close();
    }
    // rewritten starts at three chunks and is later replaced by 10 bytes, so the shorter version
    // must read back without the old tail.
    writeStream(store, "rewritten", bytes(3 * FILE_CHUNK, 7));
    store.close();

    store = DataStoreTest.openStore(file());
    for (int i = 0; i < sizes.length; i++) {
      FileStream in = store.openFileStream("file " + i);
      assertEquals(sizes[i], in.available());
      assertArrayEquals(bytes(sizes[i], i), readAll(in));
      in.close();
    }
    // createFileStream on a name that already exists replaces its content, as the later read of 10
    // bytes checks.
    writeStream(store, "rewritten", bytes(10, 8));
    store.close();

    store = DataStoreTest.openStore(file());
    FileStream in = store.openFileStream("rewritten");
    assertArrayEquals(bytes(10, 8), readAll(in));
    in.close();
    store.close();
  }

  @Test
  public void thousandsOfNamedStreamsCreatedAndClosedInOneSession() throws Exception {
    // 3000 streams of two bytes each, created and closed one after another in a single store
    // session.
    int count = 3000;
    Throwable[] failure = new Throwable[1];
    // a thread with a small stack, as a worker thread may have
    Thread session = new Thread(null, () -> {
      try {
        DataStore store = DataStoreTest.openStore(file());
        for (int i = 0; i < count; i++)
          writeStream(store, "s" + i, bytes(2, i));
        store.close();
      } catch (Throwable e) {
        failure[0] = e;
      }
    }, "session", 256 * 1024);
    session.start();
    session.join();
    // String.valueOf supplies the failure's text as the message; a null failure passes.
    assertNull(String.valueOf(failure[0]), failure[0]);

    DataStore store = DataStoreTest.openStore(file());
    for (int i = 0; i < count; i++) {
      FileStream in = store.openFileStream("s" + i);
      assertArrayEquals(bytes(2, i), readAll(in));
      in.close();
    }
    store.close();
  }

  @Test
  public void streamErrorsAndClosingTheStore() throws Exception {
    DataStore store = DataStoreTest.openStore(file());
    // A name that was never written fails with FILE_NOT_FOUND as a DataSetException, not as an
    // IOException.
    try {
      store.openFileStream("missing");
      fail();
    } catch (DataSetException e) {
      assertEquals(DataStoreException.FILE_NOT_FOUND, e.getErrorCode());
    }
    writeStream(store, "first", bytes(100, 1));
    FileStream first = store.openFileStream("first");
    // While first is open, both opening it again and creating it again fail with
    // STREAM_OPEN_TWICE.
    for (int i = 0; i < 2; i++) {
      try {
        if (i == 0)
          store.openFileStream("first");
        else
          store.createFileStream("first");
        fail();
      } catch (DataSetException e) {
        assertEquals(DataStoreException.STREAM_OPEN_TWICE, e.getErrorCode());
      }
    }
    // another stream opens while the first is open; left open, it is closed with the store
    OutputStream second = store.createFileStream("second");
    // Two chunks are written to second while first is still open and not yet read.
    second.write(bytes(2 * FILE_CHUNK, 2));
    assertArrayEquals(bytes(100, 1), readAll(first));
    first.close();
    // After close, both the single-byte and the array form of read throw an IOException with the
    // same message as the closed-store cases below.
    for (int i = 0; i < 2; i++) {
      try {
        if (i == 0)
          first.read();
        else
          first.read(new byte[10]);
        fail();
      } catch (IOException e) {
        assertEquals(DataStoreMessages.getString(38), e.getMessage());
      }
    }
    // again is opened and never closed by the test, so store.close has to close it together with
    // second.
    FileStream again = store.openFileStream("first");
    store.close();
    try {
      second.write(1);
      fail();
    } catch (IOException e) {
      assertEquals(DataStoreMessages.getString(38), e.getMessage());
    }
    try {
      again.read();
      fail();
    } catch (IOException e) {
      assertEquals(DataStoreMessages.getString(38), e.getMessage());
    }

    // second was never closed by the test, yet its two chunks read back in full after the store
    // was closed.
    store = DataStoreTest.openStore(file());
    FileStream in = store.openFileStream("second");
    assertArrayEquals(bytes(2 * FILE_CHUNK, 2), readAll(in));
    store.close();
  }
}
