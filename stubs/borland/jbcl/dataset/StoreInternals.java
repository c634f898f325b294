// Stand-in for the dataset framework: store operations not meant for application code.
package borland.jbcl.dataset;

public interface StoreInternals {
  void rename(String oldName, String newName) throws DataSetException;

  boolean isDataStore();
}
