/*
 * Exercises a DataStore file through its whole life: creating it with chosen block, cache and save
 * settings, writing rows, closing and reopening, and checking what comes back or which
 * DataSetException is raised. The static helpers build a configured but unopened store, open the
 * two-column "rows" table, insert ids with matching "row i" names, and assert that exactly those
 * rows are present in order. Each test works in its own TemporaryFolder, so file names can repeat
 * across tests without clashing. The error tests compare both the error code and the exact
 * formatted message.
 */
package borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.SortDescriptor;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreFileTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  interface Action {
    void run() throws Exception;
  }

  /**
   * Passes only when action throws a DataSetException with exactly this code and message. If
   * action returns normally, fail() ends the test, and any other exception type propagates out of
   * it.
   */
  static void assertFails(int code, String message, Action action) throws Exception {
    try {
      action.run();
      fail("expected error " + code);
    } catch (DataSetException e) {
      assertEquals(code, e.getErrorCode());
      assertEquals(message, e.getMessage());
    }
  }

  /**
   * Only configures the bean, so the caller chooses create() or open(). The reopen test shows the
   * unit of the block size: a setting of 2 gives blocks of 2048 bytes.
   */
  static DataStore store(File file, int blockSize, int cacheSize, int saveInterval) {
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setBlockSize(blockSize);
    store.setMinCacheSize(cacheSize);
    store.setSaveInterval(saveInterval);
    return store;
  }

  static TableDataSet rows(DataStore store) throws Exception {
    return DataStoreTest.openTable(store, "rows", new Column("id", Variant.INT),
        new Column("name", Variant.STRING));
  }

  static void insert(TableDataSet table, int from, int to) throws Exception {
    for (int i = from; i < to; i++) {
      table.insertRow();
      table.setInt("id", i);
      table.setString("name", "row " + i);
      table.post();
    }
  }

  /**
   * Checks the row count first, then that row i holds id i and name "row i", so any lost,
   * duplicated or reordered row fails.
   */
  static void assertRows(TableDataSet table, int count) throws Exception {
    assertEquals(count, table.getRowCount());
    for (int i = 0; i < count; i++) {
      table.goToRow(i);
      assertEquals(i, table.getInt("id"));
      assertEquals("row " + i, table.getString("name"));
    }
  }

  @Test
  public void storeCreatedWithSmallBlocksKeepsItsRowsAndBlockSizeAcrossReopen() throws Exception {
    File file = new File(folder.getRoot(), "small.ds");
    DataStore store = store(file, 2, 16, 0);
    store.create();
    insert(rows(store), 0, 3000);
    store.close();

    // Reopens with a block size of 8, but the file keeps the 2048-byte blocks it was created with
    // and the new setting is not applied.
    store = store(file, 8, 16, 0);
    store.open();
    assertEquals(2048, store.getBlockSize());
    assertRows(rows(store), 3000);
    store.close();
  }

  @Test
  public void minCacheSizeDropsBlocksThatAreReadBackWhileOpen() throws Exception {
    DataStore store = store(new File(folder.getRoot(), "cache.ds"), 2, 16, 0);
    store.create();
    TableDataSet table = rows(store);
    // Holds the cache entry of block 2 before the inserts. Its key turning to -1 shows the entry
    // was dropped and reused as the 16-block minimum cache filled.
    CacheEntry catalogRoot = store.getBlockCache().get(2, null);
    insert(table, 0, 3000);
    assertEquals(-1, catalogRoot.key);
    assertRows(table, 3000);

    // With a minimum far above what 3000 more rows need, the same entry keeps key 2 through the
    // inserts.
    store.setMinCacheSize(100000);
    catalogRoot = store.getBlockCache().get(2, null);
    insert(table, 3000, 6000);
    assertEquals(2, catalogRoot.key);
    store.close();
  }

  @Test
  public void saveIntervalSetsWhenChangedBlocksReachTheFile() throws Exception {
    File file = new File(folder.getRoot(), "save.ds");
    // Save interval 0 with a large cache keeps changed blocks in memory, so the file length stays
    // as it was after create() until flushChanges() writes them.
    DataStore store = store(file, 2, 100000, 0);
    store.create();
    long created = file.length();
    insert(rows(store), 0, 2000);
    assertEquals(created, file.length());
    store.flushChanges();
    assertTrue(file.length() > created);
    store.close();

    // saved between row writes, never in the middle of one, while blocks also leave the cache
    file = new File(folder.getRoot(), "timed.ds");
    store = store(file, 2, 16, 1);
    store.create();
    created = file.length();
    // Twenty thousand rows through a 16-block cache with save interval 1 force writes during the
    // inserts. The reopen then checks that none of those writes damaged a row.
    insert(rows(store), 0, 20000);
    assertTrue(file.length() > created);
    store.close();
    store = store(file, 2, 16, 1);
    store.open();
    assertRows(rows(store), 20000);
    store.close();
  }

  @Test
  public void readOnlyStoreRefusesEveryWrite() throws Exception {
    File file = new File(folder.getRoot(), "ro.ds");
    DataStore store = store(file, 4, 64, 0);
    store.create();
    insert(rows(store), 0, 10);
    store.close();

    final DataStore readOnly = store(file, 4, 64, 0);
    // Read-only is set before open(), so the file is opened without write access from the start.
    readOnly.setReadOnly(true);
    String message = DataStoreMessages.format(43, file.getPath());
    // create() on a read-only bean fails as well, with message 43 naming the file it would have
    // made.
    assertFails(DataStoreException.READ_ONLY,
        DataStoreMessages.format(43, new File(folder.getRoot(), "new.ds").getPath()), () -> {
          DataStore created = store(new File(folder.getRoot(), "new.ds"), 4, 64, 0);
          created.setReadOnly(true);
          created.create();
        });
    readOnly.open();
    final TableDataSet table = rows(readOnly);
    assertFails(DataStoreException.READ_ONLY, message, () -> insert(table, 10, 11));
    // Drops the row that the refused post left pending before the next refused operation runs.
    table.cancel();
    assertFails(DataStoreException.READ_ONLY, message, () -> readOnly.deleteStream("rows"));
    // Opening a table the store does not hold would add a stream, so it is refused, and message 43
    // names the stream instead of the file.
    assertFails(DataStoreException.READ_ONLY, DataStoreMessages.format(43, "other"),
        () -> DataStoreTest.openTable(readOnly, "other", new Column("id", Variant.INT)));
    readOnly.close();

    // A writable reopen still finds the original ten rows, so none of the refused writes reached
    // the file.
    store = store(file, 4, 64, 0);
    store.open();
    assertRows(rows(store), 10);
    store.close();
  }

  @Test
  public void storeLocaleCollatesStringKeysAndIsKeptInTheFile() throws Exception {
    File file = new File(folder.getRoot(), "de.ds");
    DataStore store = store(file, 4, 64, 0);
    store.setLocale(new Locale("de"));
    store.create();
    TableDataSet words = DataStoreTest.openTable(store, "words", new Column("w", Variant.STRING));
    for (String w : new String[] {"Zebra", "\u00c4pfel", "apple", "\u00d6l", "Ost"}) {
      words.insertRow();
      words.setString("w", w);
      words.post();
    }
    store.close();

    // No locale is set on this reopen, so the ordering checked below must come from the locale
    // kept in the file.
    store = store(file, 4, 64, 0);
    store.open();
    TableDataSet sorted = new TableDataSet();
    sorted.setColumns(new Column[] {new Column("w", Variant.STRING)});
    sorted.setStoreName("words");
    sorted.setSort(new SortDescriptor(new String[] {"w"}));
    sorted.setStore(store);
    sorted.open();
    // Sorting by char values would instead give Ost, Zebra, apple, Äpfel, Öl, so this order shows
    // the German collator is in use.
    String[] expected = {"\u00c4pfel", "apple", "\u00d6l", "Ost", "Zebra"};
    for (int i = 0; i < expected.length; i++) {
      sorted.goToRow(i);
      assertEquals(expected[i], sorted.getString("w"));
    }
    store.close();
  }

  @Test
  public void openAndCreateReportWhyTheFileCannotBeUsed() throws Exception {
    final File file = new File(folder.getRoot(), "a.ds");
    final String path = file.getPath();
    assertFails(DataStoreException.STORE_NAME_NOT_SET, DataStoreMessages.getString(0),
        () -> new DataStore().open());
    assertFails(DataStoreException.DATASTORE_NOT_FOUND, DataStoreMessages.format(7, path),
        () -> store(file, 4, 64, 0).open());
    final DataStore store = store(file, 4, 64, 0);
    store.create();
    assertFails(DataStoreException.DATASTORE_ALREADY_OPEN, DataStoreMessages.format(36, path),
        () -> store.open());
    store.close();
    assertFails(DataStoreException.DATASTORE_EXISTS, DataStoreMessages.format(14, path),
        () -> store(file, 4, 64, 0).create());

    // The text is long enough to cover a header, so open() gets as far as checking the content and
    // reports the file as not a store.
    final File text = folder.newFile("notes.txt");
    try (FileWriter w = new FileWriter(text)) {
      w.write("These are plain notes, long enough to fill a whole store header and more.\n");
    }
    assertFails(DataStoreException.DATASTORE_INVALID, DataStoreMessages.format(8, text.getPath()),
        () -> store(text, 4, 64, 0).open());

    // Overwrites the int at byte 4 of the header with 2, which open() then rejects as a newer
    // version.
    try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
      raw.seek(4);
      raw.writeInt(2);
    }
    assertFails(DataStoreException.NEWER_VERSION, DataStoreMessages.format(9, path),
        () -> store(file, 4, 64, 0).open());
  }

  @Test
  public void closedStoreAndFailedBlockReadsAndWritesAreReported() throws Exception {
    final File file = new File(folder.getRoot(), "b.ds");
    final DataStore store = store(file, 4, 64, 0);
    store.create();
    insert(rows(store), 0, 200);
    store.close();
    // The bean is closed at this point, so flushChanges() has no open file to write to.
    assertFails(DataStoreException.DATASTORE_NOT_OPEN, DataStoreMessages.format(17, file.getPath()),
        () -> store.flushChanges());

    final File damaged = new File(folder.getRoot(), "damaged.ds");
    Files.copy(file.toPath(), damaged.toPath());
    try (RandomAccessFile raw = new RandomAccessFile(damaged, "rw")) {
      // With 4 KB blocks, byte 2 * 4096 + 100 lies inside block 2. XOR with 0x55 flips bits there,
      // so reading that block fails during open(), and message 30 names block 2.
      raw.seek(2 * 4096 + 100);
      raw.write(raw.read() ^ 0x55);
    }
    assertFails(DataStoreException.READ_BLOCK_ERROR, DataStoreMessages.format(30, "2"),
        () -> store(damaged, 4, 64, 0).open());

    // Reopens the undamaged store and adds one row, so a changed block is waiting to be written.
    store.open();
    insert(rows(store), 200, 201);
    // Closes the store's private RandomAccessFile without the store knowing, so the next flush
    // fails with a write error naming the file.
    Field field = DataStore.class.getDeclaredField("file");
    field.setAccessible(true);
    ((RandomAccessFile) field.get(store)).close();
    assertFails(DataStoreException.WRITE_BLOCK_ERROR, DataStoreMessages.format(22, file.getPath()),
        () -> store.flushChanges());
  }

  @Test
  public void viewsRefuseToOpenAsAStore() throws Exception {
    DataStore store = store(new File(folder.getRoot(), "c.ds"), 4, 64, 0);
    store.create();
    // The directory data set and the bare table only give the two view classes enough to be
    // constructed; only their open() is under test.
    final StorageDataSet directory = store.openDirectory();
    final TableDataSet table = new TableDataSet();
    table.setStoreName("rows");
    String message = DataStoreMessages.getString(13);
    // Both view classes refuse open() with the same message 13.
    assertFails(DataStoreException.STORE_OPERATION_UNSUPPORTED, message,
        () -> new StreamStore(store, directory, directory.getColumns()).open());
    assertFails(DataStoreException.STORE_OPERATION_UNSUPPORTED, message,
        () -> new DataStoreView(store, null, null, table, -16377, 0, 0).open());
    store.close();
  }
}
