package borland.datastore;

import borland.jbcl.dataset.DataSetException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Least recently used cache of the blocks of one DataStore. Before a block leaves the cache each
 * open StoreAccess owner is asked whether it may go (mayEvict) and then told to forget it
 * (forgetBlock). When the block is read again, the owners that were open when it left get
 * blockReloaded, so a stream can put its in-memory header back into its root block. Dirty blocks
 * are written when they leave and on flush.
 */
class BlockCache {
  private final DataStore store;
  private final LinkedHashMap<Integer, CacheEntry> entries =
      new LinkedHashMap<Integer, CacheEntry>(64, 0.75f, true);
  private final ArrayList<StoreAccess> owners = new ArrayList<StoreAccess>();
  private final HashMap<Integer, StoreAccess[]> evictedBy = new HashMap<Integer, StoreAccess[]>();
  private int capacity;

  BlockCache(DataStore store, int capacity) {
    this.store = store;
    setCapacity(capacity);
  }

  /**
   * At least 16 blocks, enough for every page one tree operation holds at once.
   */
  final void setCapacity(int capacity) {
    this.capacity = Math.max(capacity, 16);
  }

  /**
   * Returns the entry for block, reading it from the file if needed.
   */
  final CacheEntry get(int block, StoreAccess owner) throws DataSetException {
    addOwner(owner);
    CacheEntry entry = entries.get(block);
    if (entry == null) {
      entry = new CacheEntry(block, new byte[store.getBlockLength()]);
      store.readBlockFromFile(block, entry.data);
      put(entry);
      StoreAccess[] attached = evictedBy.remove(block);
      for (int i = 0; attached != null && i < attached.length; i++) {
        if (attached[i].isOpen()) {
          attached[i].blockReloaded(entry);
        }
      }
    }
    return entry;
  }

  /**
   * Returns a zeroed, dirty entry for block without reading the file.
   */
  final CacheEntry create(int block, StoreAccess owner) throws DataSetException {
    addOwner(owner);
    CacheEntry entry = entries.get(block);
    if (entry == null) {
      entry = new CacheEntry(block, new byte[store.getBlockLength()]);
      put(entry);
    } else {
      Arrays.fill(entry.data, (byte) 0);
    }
    entry.markDirty();
    return entry;
  }

  private void addOwner(StoreAccess owner) {
    if (owner != null && !owners.contains(owner)) {
      owners.add(owner);
    }
  }

  final void removeOwner(StoreAccess owner) {
    owners.remove(owner);
  }

  private void put(CacheEntry added) throws DataSetException {
    entries.put(added.key, added);
    if (entries.size() <= capacity) {
      return;
    }
    for (int i = owners.size(); --i >= 0; ) {
      if (!owners.get(i).isOpen()) {
        owners.remove(i);
      }
    }
    Iterator<CacheEntry> it = entries.values().iterator();
    while (entries.size() > capacity && it.hasNext()) {
      CacheEntry entry = it.next();
      if (entry != added && mayDrop(entry.key)) {
        for (int i = 0; i < owners.size(); i++) {
          owners.get(i).forgetBlock(entry.key);
        }
        evictedBy.put(entry.key, owners.toArray(new StoreAccess[owners.size()]));
        if (entry.isDirty()) {
          store.writeBlockToFile(entry);
        }
        it.remove();
        entry.key = -1;
      }
    }
  }

  private boolean mayDrop(int block) {
    for (int i = 0; i < owners.size(); i++) {
      StoreAccess owner = owners.get(i);
      if (owner.isOpen() && !owner.mayEvict(block)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Writes every dirty block; the blocks stay cached.
   */
  final void flush() throws DataSetException {
    for (CacheEntry entry : entries.values()) {
      if (entry.isDirty()) {
        store.writeBlockToFile(entry);
      }
    }
  }

  /**
   * True when no open owner is inside a write, so no changed block is half done.
   */
  final boolean isIdle() {
    for (int i = 0; i < owners.size(); i++) {
      if (owners.get(i).isOpen() && owners.get(i).writing) {
        return false;
      }
    }
    return true;
  }

  /**
   * Empties the cache without writing; entries still held elsewhere are marked stale.
   */
  final void clear() {
    for (CacheEntry entry : entries.values()) {
      entry.key = -1;
    }
    entries.clear();
    owners.clear();
    evictedBy.clear();
  }
}
