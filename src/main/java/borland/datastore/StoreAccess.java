package borland.datastore;

import borland.jbcl.dataset.DataSetException;

/**
 * Owners of cached blocks: the cache asks them whether a block may go, and tells them when it goes
 * and when it is read again.
 */
abstract class StoreAccess {
  int stateCode;
  boolean writing;
  int ownedBlocks;
  String storeName;

  abstract boolean blockReloaded(CacheEntry entry) throws DataSetException;

  abstract boolean isOpen();

  abstract boolean isBlockUnused(int block);

  abstract boolean forgetBlock(int block);

  abstract boolean mayEvict(int block);
}
