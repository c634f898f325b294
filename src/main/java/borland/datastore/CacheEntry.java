package borland.datastore;

/**
 * One block held in the BlockCache. key is the block number, or -1 once the entry has left the
 * cache, so holders of a stale entry see that it no longer holds their block.
 */
class CacheEntry {
  static final int FLAG_DIRTY = 1;

  int key;
  byte[] data;
  int flags;

  CacheEntry(int key, byte[] data) {
    this.key = key;
    this.data = data;
  }

  final void markDirty() {
    flags |= FLAG_DIRTY;
  }

  final boolean isDirty() {
    return (flags & FLAG_DIRTY) != 0;
  }

  /**
   * Bytes 0-3 of a block hold its checksum, written with the block. A zero checksum is not
   * checked, so a new block is accepted until it is written.
   */
  final void clearChecksum() {
    data[0] = data[1] = data[2] = data[3] = 0;
    markDirty();
  }
}
