/*
 * Writes rows of a stream tied to a base table driver. prepareInsert copies the base driver's
 * current key into this key, and addStore appends whatever key is current without setting it. Both
 * delete methods mark the owner dirty, then remove the row's key.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;

class DataStoreWriter extends IndexView {
  TableDataStore baseData;
  private int storeFlags;

  DataStoreWriter(TableDataStore baseData, TableDataStore owner, int storeFlags, int role, int loadColumns)
      throws DataSetException {
    super(owner, role, loadColumns);
    this.baseData = baseData;
    this.storeFlags = storeFlags;
  }

  public void delete(long row) throws DataSetException {
    // Dirty is set before the key is removed, so a failing delete still leaves the owner's row
    // state dirty.
    super.owner.rowState.dirty = true;
    key.setInternalRow(row);
    btree.deleteKey();
  }

  /**
   * Removes the stored image of row, as delete does.
   */
  public void deleteStore(long row) throws DataSetException {
    super.owner.rowState.dirty = true;
    key.setInternalRow(row);
    btree.deleteKey();
  }

  public boolean addStore(long row) throws DataSetException {
    btree.addRowAppend(false);
    return true;
  }

  public final void prepareInsert() throws DataSetException {
    key.copyKeyFrom(baseData.key, true);

    // Only with storeFlags equal to -16382 is the low bit of the copied header short set; other
    // flags leave the header as copied.
    if (storeFlags == -16382) {
      key.writeHeaderShort((short) (key.readHeaderShort() | 1));
    }
  }
}
