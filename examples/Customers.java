/*
 * Opens the data store file named by the first argument, or creates it when it does not exist yet.
 * It then appends one customer row built from the other five arguments, prints every stored row
 * and closes the table before the store.
 */
import borland.datastore.DataStore;
import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.TableDataSet;
import borland.jbcl.util.Variant;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * Stores one customer row in a data store file and prints every row stored so far.
 * Usage: Customers FILE NAME VISITS RATING SINCE(yyyy-mm-dd) BALANCE
 */
public class Customers {
  public static void main(String[] args) throws Exception {
    DataStore store = new DataStore();
    store.setFileName(args[0]);
    // DataStore.create throws when the file exists and open throws when it is missing, so this
    // check picks the only call that can succeed.
    if (new File(args[0]).exists()) {
      store.open();
    } else {
      store.create();
    }

    TableDataSet customers = new TableDataSet();
    customers.setColumns(new Column[] {
      new Column("name", Variant.STRING),
      new Column("visits", Variant.INT),
      new Column("rating", Variant.DOUBLE),
      new Column("since", Variant.DATE),
      new Column("balance", Variant.BIGDECIMAL),
    });
    // The store name is the table's key in the store catalog, so each run adds to the same table.
    customers.setStoreName("customers");
    customers.setStore(store);
    customers.open();

    customers.insertRow();
    customers.setString("name", args[1]);
    customers.setInt("visits", Integer.parseInt(args[2]));
    customers.setDouble("rating", Double.parseDouble(args[3]));
    // Date.valueOf accepts only yyyy-mm-dd and throws IllegalArgumentException otherwise.
    customers.setDate("since", Date.valueOf(args[4]));
    customers.setBigDecimal("balance", new BigDecimal(args[5]));
    // The row is written only at post; before it the inserted row is pending.
    customers.post();

    for (int row = 0; row < customers.getRowCount(); row++) {
      customers.goToRow(row);
      System.out.println(customers.getString("name") + " " + customers.getInt("visits") + " "
          + customers.getDouble("rating") + " " + customers.getDate("since") + " "
          + customers.getBigDecimal("balance"));
    }
    // The table is closed before the store.
    customers.close();
    store.close();
  }
}
