/*
 * Keeps a singly linked list of entries, each grouping the StorageDataSet objects opened on one
 * store name with the name, locale and columns of a representative data set and an optional
 * TableDataStore resource. The static add and remove return the new head, while find,
 * close(String) and rename follow the next links recursively and compare names through
 * MatrixData.storeNameEquals. Within an entry, addDataSet registers change listeners in both
 * directions between a new data set and each existing member, and removeDataSet unregisters them.
 * closeAll and reopenAll act on this entry and every one after it; the closed flag makes remove
 * keep a closed head in place.
 */
package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.MatrixData;
import borland.jbcl.dataset.StorageDataSet;

import java.util.Locale;

// Linked list of store entries, each holding the data sets opened on one store name.
class DataSetChain {
  StorageDataSet[] dataSets;
  String storeName;
  Locale locale;
  /**
   * Closed and cleared only by close(StorageDataSet, int) with mode 7 when the entry holds fewer
   * than two data sets.
   */
  TableDataStore resource;
  private DataSetChain next;
  /**
   * Set by closeAll; reopenAll clears it only on the entries it visits.
   */
  private boolean closed;
  /**
   * Source of storeName, locale and the columns; it is switched by init and by a mode-7 close that
   * removes a member.
   */
  private StorageDataSet dataSet;
  private Column[] columns;

  private final void setDataSetInfo(StorageDataSet storageDataSet)
    throws DataSetException
  {
    this.dataSet = storageDataSet;
    this.storeName = storageDataSet.getStoreName();
    this.locale = storageDataSet.getLocale();
  }

  /**
   * Replaces the array with a one-element array holding storageDataSet only when the array is null
   * or holds several sets; an existing one-element array is kept as it is, and only the info
   * fields switch to storageDataSet.
   */
  final void init(StorageDataSet storageDataSet)
    throws DataSetException
  {
    if ((this.dataSets == null) || (this.dataSets.length > 1))
    {
      this.dataSets = new StorageDataSet[1];
      this.dataSets[0] = storageDataSet;
    }

    setDataSetInfo(storageDataSet);
  }

  /**
   * Puts entry in front of head and returns it as the new head; with no head, entry comes back
   * with its next link unchanged.
   */
  static final DataSetChain add(DataSetChain head, DataSetChain entry)
  {
    if (head == null)
      return entry;
    entry.next = head;
    return entry;
  }

  /**
   * Returns the list head after unlinking the first entry whose store name matches; unlinking the
   * head returns its successor, and a name that no entry matches leaves the list as it was.
   */
  static final DataSetChain remove(DataSetChain head, String name)
  {
    // A closed head is returned without searching, so no entry is unlinked while the list is
    // closed.
    if ((head != null) && (head.closed))
      return head;

    DataSetChain current = head;
    DataSetChain previous = head;
    while (current != null)
    {
      if (current.matchesStoreName(name))
      {
        if (current == head)
          return current.next;
        previous.next = current.next;
        return head;
      }
      previous = current;
      current = current.next;
    }

    return head;
  }

  private final boolean matchesStoreName(String name)
  {
    return MatrixData.storeNameEquals(this.storeName, name);
  }

  final StorageDataSet getDataSet()
  {
    return this.dataSet;
  }

  private final void closeResource(int mode)
    throws DataSetException
  {
    if ((this.resource != null) && 
      (mode == 7))
    {
      this.resource.close();
      this.resource = null;
    }
  }

  /**
   * Returns how many data sets the entry still holds. With fewer than two, mode 7 closes the
   * resource and returns 0, and any other mode changes nothing. With more, mode 7 drops
   * storageDataSet and reloads the info fields from the new first member, and any other mode
   * closes every other member but keeps them all in the array.
   */
  final int close(StorageDataSet storageDataSet, int mode)
    throws DataSetException
  {
    if (this.dataSets.length < 2)
    {
      if (mode == 7)
      {
        closeResource(mode);
        return 0;
      }
      return this.dataSets.length;
    }
    int i;
    if (mode == 7)
    {
      i = removeDataSet(storageDataSet);
      setDataSetInfo(this.dataSets[0]);
    }
    else {
      for (i = 0; 
        i < this.dataSets.length; i++)
        if (this.dataSets[i] != storageDataSet) {
          this.dataSets[i].close();
        }

    }

    return this.dataSets.length;
  }

  /**
   * Closes every data set of this entry and the ones after it. A failing close records the first
   * exception, then cancel and a second close are tried, with their errors ignored. After all
   * entries are done, the first error is thrown as an exception chain, so one failure does not
   * stop the other data sets from closing.
   */
  final void closeAll(boolean closing)
    throws DataSetException
  {
    Exception firstError = null;
    for (DataSetChain chain = this; chain != null; chain = chain.next) {
      chain.closed = closing;
      for (int i = 0; i < chain.dataSets.length; i++)
        try {
          chain.dataSets[i].close();
        }
        catch (Exception ex) {
          if (firstError == null) firstError = ex;
          try {
            chain.dataSets[i].cancel();
            chain.dataSets[i].close();
          }
          catch (Exception ignored)
          {
          }
        }
    }

    if (firstError != null) {
      DataSetException.throwExceptionChain(firstError);
    }
  }

  final void reopenAll() throws DataSetException
  {
    this.closed = false;
    for (int i = 0; i < this.dataSets.length; i++)
      this.dataSets[i].open();
    if (this.next != null)
      this.next.reopenAll();
  }

  /**
   * Does nothing unless this entry holds several data sets; it then opens each set of sets except
   * storageDataSet and ignores a DataSetException from any of them.
   */
  final void reOpen(StorageDataSet storageDataSet, StorageDataSet[] sets)
    throws DataSetException
  {
    if (this.dataSets.length > 1)
      for (int i = 0; i < sets.length; i++)
        if (sets[i] != storageDataSet)
          try {
            sets[i].open();
          }
          catch (DataSetException ignored)
          {
          }
  }

  final void close(String name)
    throws DataSetException
  {
    if (matchesStoreName(name)) {
      // Runs once per entry held when the loop starts, always on index 0: for 3 data sets, i
      // starts at 4 and the loop body runs for 3, 2 and 1.
      for (int i = this.dataSets.length + 1; --i > 0; ) {
        this.dataSets[0].close();
      }
    }
    else if (this.next != null)
      this.next.close(name);
  }

  final DataSetChain find(String name)
  {
    if (matchesStoreName(name))
      return this;
    if (this.next != null) {
      return this.next.find(name);
    }
    return null;
  }

  final TableDataStore getResource()
  {
    return this.resource;
  }

  /**
   * Closes the matching entry's data sets the same way as close(String) before giving it the new
   * name; when no entry matches, nothing changes.
   */
  final void rename(String oldName, String newName)
    throws DataSetException
  {
    if (matchesStoreName(oldName)) {
      for (int i = this.dataSets.length + 1; --i > 0; ) {
        this.dataSets[0].close();
      }

      this.storeName = newName;
    }
    else if (this.next != null) {
      this.next.rename(oldName, newName);
    }
  }

  final Column getColumn(String columnName)
    throws DataSetException
  {
    return this.dataSet.getColumn(columnName);
  }

  final boolean isDataSet(StorageDataSet storageDataSet)
  {
    return storageDataSet == this.dataSet;
  }

  final Column[] getColumns() {
    return this.dataSet.getColumns();
  }
  public final Column[] cloneColumns() {
    return this.dataSet.cloneColumns();
  }

  final boolean containsDataSet(StorageDataSet storageDataSet)
    throws DataSetException
  {
    if (this.dataSets != null)
      for (int i = 0; i < this.dataSets.length; i++) {
        if (this.dataSets[i] == storageDataSet)
          return true;
      }
    return false;
  }

  /**
   * A null array becomes a one-element array with no listeners to register; otherwise the array
   * grows by one and storageDataSet goes in the last place.
   */
  final void addDataSet(StorageDataSet storageDataSet)
    throws DataSetException
  {
    if (this.dataSets == null) {
      this.dataSets = new StorageDataSet[1];
    }
    else {
      StorageDataSet[] newSets = new StorageDataSet[this.dataSets.length + 1];
      for (int i = 0; i < this.dataSets.length; i++) {
        MatrixData.addChangeListener(this.dataSets[i], storageDataSet);
        MatrixData.addChangeListener(storageDataSet, this.dataSets[i]);
        newSets[i] = this.dataSets[i];
      }
      this.dataSets = newSets;
    }
    this.dataSets[(this.dataSets.length - 1)] = storageDataSet;
  }

  /**
   * With more than one member, builds an array one shorter that leaves out storageDataSet and
   * unregisters the two-way listeners between it and each member kept. With one member or fewer,
   * the array becomes null and 0 is returned whatever the argument.
   */
  final int removeDataSet(StorageDataSet storageDataSet)
  {
    if (this.dataSets.length > 1) {
      StorageDataSet[] newSets = new StorageDataSet[this.dataSets.length - 1];
      int i = 0;
      for (int j = 0; j < this.dataSets.length; j++) {
        if (this.dataSets[j] != storageDataSet) {
          MatrixData.removeChangeListener(this.dataSets[j], storageDataSet);
          MatrixData.removeChangeListener(storageDataSet, this.dataSets[j]);
          newSets[i] = this.dataSets[j];
          i++;
        }
      }
      this.dataSets = newSets;
      return this.dataSets.length;
    }
    this.dataSets = null;
    return 0;
  }

  /**
   * A sole member that is the same object matches without comparing columns; any other case asks
   * the store to compare storageDataSet's columns with this entry's columns.
   */
  final boolean matchesDataSet(DataStore store, StorageDataSet storageDataSet)
    throws DataSetException
  {
    if ((this.dataSets.length == 1) && (this.dataSets[0] == storageDataSet)) {
      return true;
    }
    return store.columnsMatch(storageDataSet, getColumns(), false);
  }
}
