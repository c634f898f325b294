/*
 * Round-trips a DataStore file: the single test writes fifty rows of five column types, closes the
 * table and the store, then opens the same file again and checks every value. openStore and
 * openTable are also called by the other test classes. openStore picks open or create by whether
 * the file already exists, so the same call serves both a first session and a reopen.
 */
package borland.datastore;

import static org.junit.Assert.assertEquals;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataStoreTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static DataStore openStore(File file) throws Exception {
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    // An existing file is opened as it is; otherwise create makes a new store at that path, so a
    // second call in a test reads what the first wrote.
    if (file.exists()) {
      store.open();
    } else {
      store.create();
    }
    return store;
  }

  /**
   * Columns, store name and store are all set before open, so the table is bound to its layout and
   * name before it is read or created.
   */
  static TableDataSet openTable(DataStore store, String name, Column... columns) throws Exception {
    TableDataSet table = new TableDataSet();
    table.setColumns(columns);
    table.setStoreName(name);
    table.setStore(store);
    table.open();
    return table;
  }

  static Column[] customerColumns() {
    return new Column[] {
      new Column("name", Variant.STRING),
      new Column("visits", Variant.INT),
      new Column("rating", Variant.DOUBLE),
      new Column("since", Variant.DATE),
      new Column("balance", Variant.BIGDECIMAL),
    };
  }

  @Test
  public void rowsStoredInOneStoreReadBackFromTheFileInAnother() throws Exception {
    File file = new File(folder.getRoot(), "shop.ds");
    DataStore store = openStore(file);
    TableDataSet customers = openTable(store, "customers", customerColumns());
    for (int i = 0; i < 50; i++) {
      customers.insertRow();
      customers.setString("name", "customer " + i);
      customers.setInt("visits", i);
      // i / 4.0 is exact in binary (0, 0.25, 0.5, ...), which lets the read-back check use a delta
      // of zero.
      customers.setDouble("rating", i / 4.0);
      customers.setDate("since", Date.valueOf("2026-01-01"));
      // new BigDecimal(i + ".25") has scale 2, for example 3.25; BigDecimal.equals compares scale
      // too, so the stored value must keep it.
      customers.setBigDecimal("balance", new BigDecimal(i + ".25"));
      customers.post();
    }
    customers.close();
    store.close();

    // Reopening the file instead of reusing the open store makes the reads come from what close
    // wrote.
    store = openStore(file);
    customers = openTable(store, "customers", customerColumns());
    assertEquals(50, customers.getRowCount());
    for (int i = 0; i < 50; i++) {
      customers.goToRow(i);
      assertEquals("customer " + i, customers.getString("name"));
      assertEquals(i, customers.getInt("visits"));
      assertEquals(i / 4.0, customers.getDouble("rating"), 0.0);
      assertEquals(Date.valueOf("2026-01-01"), customers.getDate("since"));
      assertEquals(new BigDecimal(i + ".25"), customers.getBigDecimal("balance"));
    }
    customers.close();
    store.close();
  }
}
