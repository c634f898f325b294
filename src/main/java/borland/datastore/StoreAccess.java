package borland.datastore;

import borland.jbcl.dataset.DataSetException;

/**
 * Subclasses attach to a cache entry and report which ops, flags and modes they support.
 */
abstract class StoreAccess {
  int stateCode;
  boolean opened;
  int kind;
  String storeName;

  abstract boolean attachStore(CacheEntry point) throws DataSetException;

  abstract boolean isOpen();

  abstract boolean supportsOp(int opCode);

  abstract boolean supportsFlag(int bits);

  abstract boolean supportsMode(int mode);
}
