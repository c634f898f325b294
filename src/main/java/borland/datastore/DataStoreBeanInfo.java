/*
 * Describes the bean properties of borland.datastore.DataStore to a bean tool by filling the
 * inherited beanClass and propertyDescriptors fields in the constructor. Each descriptor row holds
 * the property name, a localized description from DataStoreMessages, and the getter and setter
 * names. The fileName and tempDirName rows also name a file name editor class.
 */
package borland.datastore;

import borland.jbcl.util.BasicBeanInfo;

public class DataStoreBeanInfo extends BasicBeanInfo {

  public DataStoreBeanInfo() {
    try {
      super.beanClass = Class.forName("borland.datastore.DataStore");
      super.propertyDescriptors = new String[][] {
          { "blockSize", DataStoreMessages.getString(45),
          "getBlockSize", "setBlockSize", },
          { "fileName", DataStoreMessages.getString(46),
          "getFileName", "setFileName",
          Class.forName("borland.jbcl.editors.FileNameEditor").getName() },
          { "maxSortBuffer", DataStoreMessages.getString(47),
          "getMaxSortBuffer", "setMaxSortBuffer", },
          { "minCacheSize", DataStoreMessages.getString(48),
          "getMinCacheSize", "setMinCacheSize", },
          { "saveInterval", DataStoreMessages.getString(49),
          "getSaveInterval", "setSaveInterval", },
          { "tempDirName", DataStoreMessages.getString(50),
          "getTempDirName", "setTempDirName",
          Class.forName("borland.jbcl.editors.FileNameEditor").getName() },
          { "readOnly", DataStoreMessages.getString(51),
          "isReadOnly", "setReadOnly", },
              { "locale", DataStoreMessages.getString(52), "getLocale", "setLocale", }
      };
    } catch (Throwable undeclared) {
      // Any Throwable from the Class.forName lookups, including the checked
      // ClassNotFoundException, leaves the constructor unchecked through rethrow.
      throw rethrow(undeclared);
    }
  }

  /**
   * The unchecked cast to T lets a checked exception escape undeclared. The return type exists
   * only so callers can write throw, and nothing is ever returned.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
