package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.StorageDataSet;
import borland.jbcl.dataset.Store;

import java.beans.Beans;
import java.io.File;
import java.util.Vector;

/**
 * The DesignerHelp class allows the data store classes to be used
 * at design-time in a designer.
 *
 * Note that you must use the setDesignTime method to enable design-time support
 * for these classes before use!
 *
 * When this mode is enabled, DataStore objects that refer to the same
 * physical data store file are shared.
 */

public class DesignerHelp {

  /** List containing DataStore object that represent open data stores */
  private static Vector designDataStores;

  /** List containing all StorageDataSets with data stores attached */
  private static Vector designDataSets;

  /**
   * Returns null if no matching data set is attached.
   */
  public static final StorageDataSet findDataSet(String filename, String datasetName) {
    // Scans from newest to oldest, so the most recently attached match wins. A match needs the
    // same file per sameFile and an exactly equal, case-sensitive store name.
    if (designDataSets != null) {
      int count = designDataSets.size();
      while (--count > -1) {
        StorageDataSet curr = (StorageDataSet)designDataSets.elementAt(count);
        Store currStore = curr.getStore();
        if (currStore!= null && (currStore instanceof DataStore)) {
          DataStore store = (DataStore)currStore;
          if (sameFile(store.getFileName(), filename)) {
            if (curr.getStoreName() != null && curr.getStoreName().equals(datasetName))
              return curr;
          }

        }
      }
    }
    return null;
  }

  /**
   * Returns true if data store classes have currently been
   * set to design-time mode.
   */
  public static boolean isDesignTime() {
    return DataStore.designTime;
  }

  /**
   * Sets design-time support for the data store classes.
   * @param designTime true to enable design-time support, false to disable
   * design-time mode and execute data store classes normally.
   */
  public static final void setDesignTime(boolean designTime) throws
      SecurityException {

    // Entering design time starts a fresh, empty list, dropping earlier attachments; leaving it
    // drops the list.
    Beans.setDesignTime(designTime);
    // Attached data sets are only tracked in design-time mode
    if (designTime) {
      designDataSets = new Vector();
    }
    else {
      designDataSets = null;
    }
    DataStore.designTime = designTime;
  }

  public static void attach(DataStore store, StorageDataSet dataset) throws
      DataSetException {
    // Outside design time nothing is recorded.
    if (designDataSets != null) {
      designDataSets.addElement(dataset);
    }
  }

  /**
   * Returns the shared store for the same file, registering the given store as shared when none
   * matches. Outside design time returns null, so lockDataStore then does nothing.
   */
  public static DataStore findDataStore(DataStore store) {
    if (Beans.isDesignTime()) {
      if (designDataStores == null)
        designDataStores = new Vector();

      for (int i = 0; i < designDataStores.size(); i++) {
        DataStore ds = (DataStore)designDataStores.elementAt(i);
        if (sameFile(ds.getFileName(), store.getFileName()))
          return ds;
      }
      designDataStores.addElement(store);
      return store;
    }
    return null;
  }

  /**
   * Null for either name never matches. Otherwise case and slash direction are ignored after
   * making paths absolute; e.g. "C:\data\a.jds" matches "c:/data/a.jds".
   */
  private static final boolean sameFile(String s1, String s2) {
    if (s1 == null || s2 == null) {
      return false;
    }
    if (s1.equalsIgnoreCase(s2)) {
      return true;
    }
    String f1 = (new File(s1)).getAbsolutePath();
    String f2 = (new File(s2)).getAbsolutePath();

    if (f1.equalsIgnoreCase(f2)) {
      return true;
    }
    String f1unixlike = f1.replace('\\', '/');
    String f2unixlike = f2.replace('\\', '/');

    if (f1unixlike.equalsIgnoreCase(f2unixlike)) {
      return true;
    }
    return false;
  }

  /**
   * Requires designDataStores to be non-null, which only findDataStore in design time ensures.
   * Locked stores stay open.
   */
  static final void closeMatching(DataStore store) throws
      DataSetException {
    // If any other unlocked ds matches, close and remove
    for (int i = 0; i < designDataStores.size(); i++) {
      DataStore other = (DataStore)designDataStores.elementAt(i);
      if (!other.locked) {
        if (sameFile(other.getFileName(), store.getFileName())) {
          other.close();
          designDataStores.removeElementAt(i);
        }
      }
    }

  }

  public static void lockDataStore(DataStore store, boolean lock) {
    DataStore dstore = findDataStore(store);
    if (dstore != null) {
      dstore.locked = lock;
    }
  }

  /**
   * Stores are closed only while Beans is still in design time, but both lists and the design-time
   * flag are cleared regardless.
   */
  public static void shutDown() throws DataSetException {
    if (Beans.isDesignTime() && designDataStores != null) {
      for (int i = 0; i < designDataStores.size(); i++) {
        DataStore store = (DataStore)designDataStores.elementAt(i);
        store.close();
      }
    }
    designDataStores = null;
    designDataSets = null;
    DataStore.designTime = false;
  }
}
