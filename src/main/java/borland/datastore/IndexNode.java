/*
 * Keeps one index page at a time in view within a block cache and edits its bytes in place. set()
 * loads a page, reads its flag byte and places the shared KeyPageCursor at the first key. Pages
 * come in two layouts. Compressed pages hold length-prefixed, prefix-encoded keys. Uncompressed
 * pages hold fixed-size entries with a child page and a row count, plus a leftmost child and count
 * in the header. findClosest locates keys for addKey, deleteKey and removeKeysMatching. These
 * split full pages, or merge and redistribute pages that drop below half full, and report
 * separator changes through a second KeyRow. Most edits move the node to other pages through
 * set(), so callers cannot assume the current page survives a call.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;

class IndexNode {
  /**
   * Modes for deleteKey and removeKeysMatching. MODE_CLEAR skips rebalancing. MODE_FIRST leaves
   * out the left sibling and the first-record refresh. MODE_THIRD leaves out the right sibling.
   */
  static final int MODE_CLEAR = 0;
  static final int MODE_FIRST = 1;
  static final int MODE_SECOND = 2;
  static final int MODE_THIRD = 3;

  StreamProperties properties;

  /**
   * Low bits of flag byte 9, written into every header that writeHeaderFlags builds.
   */
  private int pageType;
  /**
   * Written by writeHeaderPointers at offsets 11 and 15 of each page header it builds; set through
   * setNeighbors.
   */
  int prevPageRef;
  int nextPageRef;
  /**
   * Offset of the first key byte on the current page, as derived by dataStartFor from flag byte 9.
   */
  int dataStart;
  int pageSize;
  /**
   * Underflow threshold for rebalancing, and the target point when splitPage picks a split
   * position.
   */
  int halfPageSize;
  int quarterPageSize;
  /**
   * Cached copy of the short at offset 17; setDataEnd keeps both in step.
   */
  int dataEnd;
  /**
   * -1 until the first set() call.
   */
  int pageNumber;
  /**
   * Names the page whose raw bytes, fetched through getPageData, are being written; reset to -1
   * once the write is done.
   */
  int pendingPageNumber;
  /**
   * The byte array of the current cache entry; all header and key edits go straight into it.
   */
  byte[] data;
  CacheEntry page;
  boolean compressed;
  StreamDataSet descriptor;
  DataStore store;
  BlockCache pageManager;
  KeyPageCursor cursor;
  BlockBuffer keyEncoder;
  /**
   * Set to true by every insert or removal here and never cleared in this class.
   */
  boolean modified;
  /**
   * Row number consumed by scanRecordOffset; on return it holds the offset left inside the chosen
   * entry.
   */
  int remainingRows;
  /**
   * When non-null on a compressed page, deleteKey calls key.deleteIndexedValues before removing
   * the entry.
   */
  BlobColumn overflowTable;

  /**
   * Only records the collaborators; no page is loaded until set() is called, which is why
   * pageNumber starts at -1.
   */
  IndexNode(StreamProperties properties, StreamDataSet descriptor, KeyPageCursor cursor,
            BlockBuffer keyEncoder, int pageSize) {
    this.pageType = properties.pageType;
    this.overflowTable = properties.blobColumn;
    this.store = properties.dataStore;
    this.descriptor = descriptor;
    this.cursor = cursor;
    this.keyEncoder = keyEncoder;
    this.pageNumber = -1;
    this.pendingPageNumber = -1;
    this.pageSize = pageSize;
    // For a 4096-byte page this gives 2048 and 1024.
    this.halfPageSize = pageSize / 2;
    this.quarterPageSize = pageSize / 4;
    this.pageManager = this.store.getPageManager();
    this.properties = properties;
  }

  final void setNeighbors(int prevRef, int nextRef) {
    this.prevPageRef = prevRef;
    this.nextPageRef = nextRef;
  }

  int getPageSize() {
    return this.pageSize;
  }

  /**
   * Loads a new cache entry only when the page number differs, or the cached entry now holds
   * another key. Otherwise it keeps data and dataEnd. The flags are re-read on every call, so
   * dataStart follows header changes made in place. The cursor is always reset to dataStart.
   */
  void set(int pageNo) throws DataSetException {
    if(this.pageNumber != pageNo || this.page.key != pageNo) {
      this.pageNumber = pageNo;
      this.page = this.store.getPageEntry(pageNo, this.descriptor);
      this.data = this.page.data;
      this.dataEnd = this.readDataEnd();
    }

    int flags = this.data[9] & 255;
    this.compressed = (flags & 64) != 0;
    // For example, flags 0x40 without bit 4 give 27. Any flags with bit 4 give 49.
    this.dataStart = dataStartFor(this.compressed, (flags & 4) != 0);
    this.cursor.set(this, this.dataStart);
  }

  // Returns the offset where key data begins for the given page layout.
  final static int dataStartFor(boolean isCompressed, boolean extendedHeader) {
    return extendedHeader ? 49 : (isCompressed ? 27 : 35);
  }

  /**
   * Used where the page is written right after it is loaded, so the cache entry must be flagged.
   */
  private final void setAndMarkDirty(int pageNo) throws DataSetException {
    this.set(pageNo);
    this.page.markDirty();
  }

  /**
   * Overwrites the whole flag byte, so the extended bit 4 is lost and must be set again
   * afterwards, as initializePage does.
   */
  private final void writeHeaderFlags(byte[] buffer) {
    // Bit 0x40 marks a compressed page, and bit 2 is added when the cursor also encodes keys
    // compressed. Uncompressed pages keep only pageType.
    if(this.compressed) {
      if(this.cursor.compressed) {
        buffer[9] = (byte)(this.pageType | 0x40| 2);
      } else {
        buffer[9] = (byte)(this.pageType | 0x40);
      }
    } else {
      buffer[9] = (byte)this.pageType;
    }

    // Every flag write also rewrites the neighbor references at offsets 11 and 15.
    this.writeHeaderPointers(buffer);
  }

  private final void writeHeaderPointers(byte[] buffer) {
    NumberCodec.writeInt(buffer, 11, this.prevPageRef);
    NumberCodec.writeShort(buffer, 15, this.nextPageRef);
  }

  /**
   * Checks both the page number and the entry key, the same test set() uses to skip a reload.
   */
  final boolean isLoaded(int pageNo) {
    return this.pageNumber == pageNo && this.page.key == this.pageNumber;
  }

  /**
   * The first set() makes data point at the page. The header is then rebuilt, and the final set()
   * re-reads the new flags so dataStart and the cursor match the new layout. An uncompressed page
   * also gets a zero leftmost child at offset 27.
   */
  final void initializePage(int pageNo, boolean isCompressed, boolean extendedHeader) throws DataSetException {
    this.set(pageNo);
    this.page.markDirty();
    if(isCompressed) {
      this.compressed = true;
    } else {
      this.compressed = false;
      this.setLeftmostChild(0);
    }

    this.dataStart = dataStartFor(isCompressed, extendedHeader);
    this.writeHeaderFlags(this.data);
    if(extendedHeader) {
      this.data[9] |= 4;
    }

    // An empty page has dataEnd equal to dataStart.
    this.setDataEnd(this.dataStart);
    this.setLeftSibling(0);
    this.setRightSibling(0);
    this.set(pageNo);
  }

  /**
   * The field and the header short must change together, because readDataEnd only runs when set()
   * loads a different entry.
   */
  final void setDataEnd(int end) {
    this.dataEnd = end;
    NumberCodec.writeShort(this.data, 17, end);
  }

  void setLeftSibling(int pageNo) {
    NumberCodec.writeInt(this.data, 19, pageNo);
  }

  void setRightSibling(int pageNo) {
    NumberCodec.writeInt(this.data, 23, pageNo);
  }

  /**
   * Walks row counts to find the entry that holds row remainingRows. For example, take a leftmost
   * count of 5, entry counts 3 and 4, and remainingRows 7. The leftmost count leaves 2, then 3 > 2
   * stops on the first entry with remainingRows 2. If every count is passed, the result is still
   * 2, with the cursor past the last entry.
   */
  final int scanRecordOffset(KeyRow key) {
    key.resetCompare();
    this.cursor.resetPage(this.dataStart, this.dataEnd);
    int firstCount = NumberCodec.readInt(this.data, 31);
    // The leftmost child's count at offset 31 is consumed first. If it alone exceeds
    // remainingRows, the result is 260. Otherwise remainingRows drops by each count passed, and
    // the cursor stops on the entry that overflows.
    if(firstCount > this.remainingRows) {
      return 260;
    } else {
      this.remainingRows -= firstCount;

      while(this.cursor.nextKey()) {
        int count = this.cursor.readValue();
        if(count > this.remainingRows) {
          return 2;
        }

        this.remainingRows -= count;
      }

      return 2;
    }
  }

  /**
   * For the flags returned by findClosest, returns the number of rows before the cursor's entry. A
   * compressed page counts keys, and an uncompressed page adds the leftmost count and the counts
   * of earlier entries. For example, a leftmost count of 5 and a first entry count of 3, with the
   * limit at the second entry, give 8.
   */
  final int getRecordPosition(int flags, KeyRow key) {
    if((flags & 260) == 260) {
      return 0;
    } else {
      // On an uncompressed page, the previous entry becomes the limit when bit 256 is set and
      // either the key is unmodified or not both bits of 768 are set.
      boolean usePrevious = (flags & 256) == 256 && (!this.compressed && !key.modified || (flags & 768) != 768);
      if(this.compressed) {
        return this.cursor.keyCount - 1;
      } else {
        int limit;
        int position;
        if(usePrevious) {
          limit = this.cursor.getPrevKeyPos();
        } else {
          limit = this.cursor.keyStart;
        }

        this.cursor.resetPage(this.dataStart, this.dataEnd);

        for(position = this.getLeftmostRowCount(); this.cursor.nextKey() && this.cursor.keyStart < limit;
            position += this.cursor.readValue()) {
          ;
        }

        // The walk stopped on the previous entry without counting it, and this step moves the
        // cursor back onto the entry that was current before.
        if(usePrevious) {
          this.cursor.nextKey();
        }

        return position;
      }
    }
  }

  /**
   * The value 2 sends addKey down its atEnd branch, so an appended key goes after the cursor's
   * entry.
   */
  int resetCursor() {
    this.cursor.rewind();
    return 2;
  }

  /**
   * Returns a compare result with flags and leaves the cursor on the chosen entry. Uncompressed
   * pages use a binary search over fixed-size entries, with key bytes starting 8 bytes into each
   * entry. Compressed pages are scanned linearly, and prefix sharing avoids some comparisons. For
   * example, 60 bytes of entries with stride 12 give high 4, so five entries are searched.
   */
  final int findClosest(KeyRow key) {
    boolean keyModified = key.modified;
    key.resetCompare();
    int result;
    if(!this.compressed) {
      // Binary search over fixed-size entries.
      int low = 0;
      int stride = this.cursor.entrySize;
      int keyLength = this.cursor.keyLength;
      int high = (this.dataEnd - this.dataStart) / stride - 1;
      int lastIndex = high;
      int base = this.dataStart + 8;
      int savedResult = -1;
      // An empty page returns 2 with the cursor reset, so addKey appends at dataStart.
      if(high < 0) {
        this.cursor.resetPage(this.dataStart, this.dataEnd);
        return 2;
      }
      while(true) {
        int mid = (low + high) / 2;
        result = key.compareKeyBytes(0, this.data, base + mid * stride, keyLength);
        int found;
        // Result 2 moves the search right and other results move it left, saving the result.
        // Result 513, or 768 for a modified key, is handled below: an unmodified key narrows high
        // toward the lowest such index, and a modified key raises low toward the highest.
        if(result != 513 && (!keyModified || result != 768)) {
          if(result == 2) {
            if(low < high) {
              low = mid + 1;
              continue;
            }
            found = mid;
            // When the search ended right of a probe that returned 2, and a higher entry had been
            // probed, the chosen entry moves one to the right and takes that entry's saved result.
            if(high < lastIndex) {
              found++;
              result = savedResult;
            }
          } else {
            if(high > low) {
              savedResult = result;
              high = mid - 1;
              continue;
            }
            found = mid;
          }
        } else if(!keyModified) {
          if(high != mid) {
            high = mid;
            continue;
          }
          found = mid;
        } else {
          // Setting low = mid cannot progress once high == low + 1, so high is compared separately
          // below.
          if(low != mid) {
            low = mid;
            continue;
          }
          if(low == high) {
            found = mid;
          } else {
            result = key.compareKeyBytes(0, this.data, base + high * stride, keyLength);
            if(result == 513 || result == 768) {
              found = high;
            } else {
              result = 513;
              found = mid;
            }
          }
        }
        // The cursor is placed at the chosen entry's start, so callers read its key, child and
        // count from there.
        this.cursor.positionAt(this.dataStart + found * stride);
        break;
      }
    } else {
      // An entry whose shared prefix is longer than key.matchPos is skipped without a comparison
      // and keeps result 2. The loop stops at the first other result.
      this.cursor.resetPage(this.dataStart, this.dataEnd);
      result = 2;

      while(this.cursor.nextKey()) {
        if(key.matchPos < this.cursor.prefixLen) {
          continue;
        }
        result = key.compareKeyBytes(this.cursor.prefixLen, this.data, this.cursor.dataStart, this.cursor.keyLength);
        if(result != 2) {
          break;
        }
      }

      // For a modified key, scanning goes on while entries give the same result, and the start of
      // the last one is recorded. The cursor is then rewound and stepped forward to that entry,
      // since it only moves forward here.
      if(keyModified && (result == 513 || result == 768)) {
        int matched = result;
        int lastMatchStart = this.cursor.keyStart;

        while(this.cursor.nextKey()) {
          if(key.matchPos >= this.cursor.prefixLen) {
            result = key.compareKeyBytes(this.cursor.prefixLen, this.data, this.cursor.dataStart, this.cursor.keyLength);
          }
          if(result != matched) {
            break;
          }
          lastMatchStart = this.cursor.keyStart;
        }

        result = matched;
        if(lastMatchStart != this.cursor.keyStart) {
          this.cursor.resetPage(this.dataStart, this.dataEnd);

          while(this.cursor.nextKey() && this.cursor.keyStart < lastMatchStart) {
            ;
          }
        }
      }
    }

    // When the cursor sits on the first entry and bit 256 is set, 260 is added. addKey reads this
    // as an insert at dataStart, and getRecordPosition returns 0 for it.
    if(this.cursor.keyStart == this.dataStart && (result & 256) != 0 && (!keyModified || this.compressed || result != 768)) {
      result |= 260;
    }

    return result;
  }

  /**
   * Returns 0 once neither this page nor any right sibling has another key; otherwise it compares
   * key against the next one.
   */
  int nextKey(KeyRow key) throws DataSetException {
    return this.nextKey()?key.compareKeyBytes(this.cursor.prefixLen, this.data, this.cursor.dataStart, this.cursor.keyLength):0;
  }

  final boolean nextKey() throws DataSetException {
    // Recursion skips empty right siblings. At the end of the chain the node stays on the last
    // page and false is returned.
    return this.cursor.nextKey()?true:(this.moveToRightSibling()?this.nextKey():false);
  }

  /**
   * A right reference of 0 or below ends the chain; a positive one moves the node onto that page.
   */
  final boolean moveToRightSibling() throws DataSetException {
    int sibling = this.getRightSibling();
    if(sibling > 0) {
      this.set(sibling);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same as moveToRightSibling, but follows the left reference at offset 19.
   */
  final boolean moveToLeftSibling() throws DataSetException {
    int sibling = this.getLeftSibling();
    if(sibling > 0) {
      this.set(sibling);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Stores a new row count for childPage: at header offset 31 when it is the leftmost child,
   * otherwise in the first entry whose key int equals childPage. When no entry matches, nothing is
   * written.
   */
  final void replaceValue(int childPage, int value) {
    this.cursor.resetPage(this.dataStart, this.dataEnd);
    if(this.getLeftmostChild() == childPage) {
      this.cursor.writeValueAt(31, value);
    } else {
      while(this.cursor.nextKey()) {
        if(this.cursor.readKeyInt() == childPage) {
          this.cursor.writeValueAt(this.cursor.getCurrentPos(), value);
          break;
        }
      }

    }
  }

  /**
   * Writes a 2-byte length and the raw key at dataEnd with no prefix encoding. The caller must
   * check for room. For example, a 10-byte key moves dataEnd by 12.
   */
  final void appendKeyInline(KeyRow key, int length) {
    BlockBuffer.writeShortBlock(key.getBuffer(), length, this.data, this.dataEnd);
    this.modified = true;
    this.setDataEnd(this.dataEnd + length + 2);
  }

  /**
   * Inserts key at the spot findClosest picks, or after the last key when appending, and splits
   * the page when it does not fit. When a split happens, splitPage fills splitKey with the new
   * page's first record. Otherwise splitKey is cleared.
   */
  final void addKey(KeyRow key, KeyRow splitKey, boolean append) throws DataSetException {
    int result;
    if(append) {
      if(this.compressed && !this.cursor.compressed) {
        int length = key.getWritePos();
        // Strictly less than pageSize, so a key that would exactly fill the page takes the slower
        // path below.
        if(this.dataEnd + length + 2 < this.pageSize) {
          this.appendKeyInline(key, length);
          return;
        }
      }
      result = this.resetCursor();
      // The appended key's shared prefix is taken against the last key.
      key.resetCompare();
      key.compareKeyBytes(0, this.cursor.expandBytes(), 0, this.cursor.getLength());
    } else {
      result = this.findClosest(key);
    }

    this.page.markDirty();
    boolean atEnd = false;
    int insertPos;
    int newPrefix;
    int nextPrefix;
    // At the page start, the new key is stored with no shared prefix, and the old first entry is
    // re-encoded against it using key.matchPos.
    if((result & 260) == 260) {
      insertPos = this.dataStart;
      newPrefix = 0;
      nextPrefix = key.matchPos;
    } else {
      // With this result the page bytes stay unchanged, although the page was already marked
      // dirty.
      if(result == 513) {
        return;
      }

      // Inserts before the cursor's entry: the new key shares prevMatchPos bytes with its
      // predecessor, and the displaced entry shares matchPos with the new key.
      if((result & 256) == 256) {
        insertPos = this.cursor.keyStart;
        newPrefix = key.prevMatchPos;
        nextPrefix = key.matchPos;
      } else {
        // Inserts at the cursor's read position with no follower to re-encode and no bytes
        // shifted.
        atEnd = true;
        insertPos = this.cursor.getReadPos();
        newPrefix = key.matchPos;
        nextPrefix = 0;
      }
    }

    this.modified = true;
    if(this.compressed && this.cursor.compressed) {
      this.keyEncoder.setPosition(0);
      // The follower of the insert point is re-encoded against the new key, and both blocks are
      // placed in keyEncoder's buffer. The copy below takes encoded bytes from the buffer start.
      // For example, a 10-byte new key plus a 6-byte follower, where the follower used to take 9
      // bytes, gives growth 7.
      int encoded = this.keyEncoder.writeBlock(key.getBuffer(), 0, key.getWritePos(), newPrefix);
      int growth;
      if(atEnd) {
        growth = encoded;
      } else {
        int replaced = this.cursor.getReadPos() - insertPos;
        encoded = this.keyEncoder.writeBlock(this.cursor.expandBytes(), 0, this.cursor.getLength(), nextPrefix);
        growth = encoded - replaced;
      }

      // When the free space is smaller than the growth, splitPage places the key itself on the old
      // or the new page.
      if(this.pageSize - this.dataEnd < growth) {
        this.splitPage(key, splitKey, insertPos, growth, atEnd, append);
      } else {
        if(!atEnd) {
          System.arraycopy(this.data, insertPos, this.data, insertPos + growth, this.dataEnd - insertPos);
        }

        System.arraycopy(this.keyEncoder.getBuffer(), 0, this.data, insertPos, encoded);
        this.setDataEnd(this.dataEnd + growth);
        if(splitKey != null) {
          splitKey.clearKey();
        }
      }
    } else {
      // Uncompressed entries are written by writeHeaderAndCopy with the key's child page and row
      // count, in the fixed entry size.
      int size = this.sizeForKey(key);
      if(this.pageSize - this.dataEnd < size) {
        this.splitPage(key, splitKey, insertPos, size, atEnd, append);
      } else {
        if(!atEnd) {
          System.arraycopy(this.data, insertPos, this.data, insertPos + size, this.dataEnd - insertPos);
        }

        if(this.compressed) {
          BlockBuffer.writeShortBlock(key.getBuffer(), key.getWritePos(), this.data, insertPos);
        } else {
          this.keyEncoder.writeHeaderAndCopy(key.getBuffer(), key.getChildPage(), key.rowCount, this.data, insertPos);
        }

        this.setDataEnd(this.dataEnd + size);
        if(splitKey != null) {
          splitKey.clearKey();
        }
      }
    }

  }

  private final int sizeForKey(KeyRow key) {
    // Compressed entries take a 2-byte length plus the key. Uncompressed entries have the fixed
    // size keyEncoder.entrySize.
    return this.compressed?2 + key.getWritePos():this.keyEncoder.entrySize;
  }

  /**
   * Leaves the node on pageNo. set() puts the cursor at dataStart, so countRows sees every entry.
   * For example, a leftmost count of 5 and entry counts 3 and 4 give 12.
   */
  int countRowsAt(int pageNo) throws DataSetException {
    this.set(pageNo);
    return this.countRows();
  }

  private int countRows() {
    int total;
    // Compressed pages count one row per key, while uncompressed pages sum the stored counts.
    if(this.compressed) {
      total = 0;

      while(this.cursor.nextKey()) {
        ++total;
      }
    } else {
      total = this.getLeftmostRowCount();

      while(this.cursor.nextKey()) {
        total += this.cursor.readValue();
      }
    }

    return total;
  }

  /**
   * Sets key.rowCount from pageNo before descending. It then follows leftmost children down to a
   * compressed page and fills key from its first key, tagged with pageNo. The node is left on that
   * compressed page.
   */
  private void copyFirstRecordTo(KeyRow key, int pageNo) throws DataSetException {
    key.rowCount = this.countRowsAt(pageNo);
    // Descend to the leftmost leaf page.
    while(!this.compressed) {
      this.set(this.getLeftmostChild());
    }

    this.cursor.resetPage(this.dataStart, this.dataEnd);
    this.cursor.nextKey();
    this.cursor.fillKeyAt(key, pageNo, key.rowCount);
  }

  /**
   * Removes the entry findClosest finds. When the page is compressed, it acts only on result 513
   * or when both bits of 768 are set. A compressed key with clean update state is rewritten in
   * place when it fits. Otherwise the entry is removed, and the page may be rebalanced with its
   * siblings or report a new first record through splitKey.
   */
  void deleteKey(KeyRow key, KeyRow splitKey, int mode) throws DataSetException {
    int found = this.findClosest(key);
    boolean rebalanced = false;
    boolean atLast = (found & 768) == 768;
    if(!this.compressed || found == 513 || atLast) {
      if(this.compressed && key.updateState != null) {
        if(key.updateState.dirty) {
          key.updateState.owner.prepareDelete();
        } else {
          key.updateState.owner.prepareUpdate();
          key.applyUpdates();
          int readPos = this.cursor.getReadPos();
          // For example, an 8-byte key replaced by 11 bytes gives growth 3: the tail moves right
          // by 3 when 3 bytes are free, and a shrink always fits.
          int growth = key.updateState.position - this.cursor.keyLength;
          if(growth <= 0 || this.pageSize - this.dataEnd >= growth) {
            if(growth != 0) {
              System.arraycopy(this.data, readPos, this.data, readPos + growth, this.dataEnd - readPos);
              this.dataEnd += growth;
              this.setDataEnd(this.dataEnd);
            }

            BlockBuffer.writeShortBlock(key.updateState.buffer, key.updateState.position, this.data, this.cursor.keyStart);
            this.page.markDirty();
            key.updateState.valid = true;
            return;
          }
        }
      }

      if(this.compressed && this.overflowTable != null) {
        key.deleteIndexedValues();
      }

      this.modified = true;
      this.page.markDirty();
      int removeEnd;
      int removeStart;
      // With bit 256 set, the entry before the cursor is removed. Otherwise the cursor's entry is
      // removed and the cursor steps past it.
      if(!atLast && (found & 256) == 256) {
        removeEnd = this.cursor.keyStart;
        removeStart = this.cursor.getPrevKeyPos();
      } else {
        removeEnd = this.cursor.getReadPos();
        removeStart = this.cursor.keyStart;
        this.cursor.nextKey();
      }

      // When entries follow, the follower is decoded into key and the page is cut at removeStart.
      // The follower is then re-added by addKey, so its prefix is encoded against its new
      // predecessor, and the raw tail is copied after it. key is reused as scratch here.
      if(removeEnd < this.dataEnd) {
        int oldEnd = this.dataEnd;
        int tailStart = this.cursor.getReadPos();
        this.cursor.setKey(key);
        this.setDataEnd(removeStart);
        this.addKey(key, null, false);
        if(tailStart < oldEnd) {
          System.arraycopy(this.data, tailStart, this.data, this.dataEnd, oldEnd - tailStart);
          this.setDataEnd(this.dataEnd + (oldEnd - tailStart));
        }
      } else if(this.cursor.keyStart == this.dataStart) {
        this.cursor.resetPage(this.dataStart, this.dataEnd);
        this.cursor.nextKey();
        this.cursor.fillKey(key);
        this.setDataEnd(this.cursor.keyStart);
      } else {
        this.setDataEnd(this.cursor.keyStart);
      }

      // Below half full, the page is merged or rebalanced with its siblings. If the first entry
      // went away and the page is not empty, splitKey gets the page's new first record. key is
      // cleared unless one of these paths filled it.
      if(splitKey != null && mode != MODE_CLEAR) {
        if(this.dataEnd < this.halfPageSize) {
          rebalanced = this.rebalanceWithSiblings(key, splitKey, mode);
        } else if(removeStart == this.dataStart && this.dataEnd > this.dataStart && mode != MODE_FIRST) {
          this.copyFirstRecordTo(splitKey, this.pageNumber);
          rebalanced = true;
        }
      }

      if(!rebalanced) {
        key.clearKey();
      }
    }
  }

  /**
   * Starting at the first match, each entry's child page is freed when the following entry also
   * matches, or always with removeAll. For example, if three entries match and a fourth does not,
   * the first two are removed and their children freed, and the third stays. Returns the removed
   * rows, or 0 when nothing was removed.
   */
  final int removeKeysMatching(KeyRow key, KeyRow splitKey, int mode, boolean removeAll) throws DataSetException {
    int found = this.findClosest(key);
    if(removeAll || (found & 768) == 768) {
      boolean removedAny = false;
      int removedRows = 0;
      int start = this.cursor.keyStart;
      // The child before the first removed entry, or the leftmost child when readPrevInt gives 0;
      // it is later linked to the surviving child.
      int leftPage = this.getPrecedingChild();
      int childPage;
      int end;

      while(true) {
        childPage = this.cursor.readKeyInt();
        int rows = this.cursor.readValue();
        end = this.cursor.keyStart;
        if(!this.cursor.nextKey()) {
          break;
        }

        int compare;
        if(removeAll) {
          compare = 513;
        } else {
          compare = key.compareKeyBytes(this.cursor.prefixLen, this.data, this.cursor.dataStart, this.cursor.keyLength);
        }

        if(compare != 513 && (compare & 768) != 768) {
          break;
        }

        removedRows += rows;
        removedAny = true;
        this.store.freePage(childPage, this.descriptor);
      }

      if(removedAny) {
        System.arraycopy(this.data, end, this.data, start, this.dataEnd - end);
        this.setDataEnd(this.dataEnd - (end - start));
        boolean rebalanced = false;
        if(this.dataEnd < this.halfPageSize && mode != MODE_CLEAR) {
          rebalanced = this.rebalanceWithSiblings(key, splitKey, mode);
        }

        if(!rebalanced) {
          key.clearKey();
        }

        this.modified = true;
        // The surviving child is relinked to leftPage in both directions. The node ends on
        // childPage.
        this.set(leftPage);
        this.page.markDirty();
        this.setRightSibling(childPage);
        this.set(childPage);
        this.page.markDirty();
        this.setLeftSibling(leftPage);
        return removedRows;
      }

      return 0;
    } else {
      return 0;
    }
  }

  /**
   * Tries the current page with its right sibling first, then the left sibling with the current
   * page. MODE_FIRST and MODE_THIRD drop one side by using page 0.
   */
  private final boolean rebalanceWithSiblings(KeyRow key, KeyRow splitKey, int mode) throws DataSetException {
    int current = this.pageNumber;
    int left;
    if(mode == MODE_FIRST) {
      left = 0;
    } else {
      left = this.getLeftSibling();
    }

    int right;
    if(mode == MODE_THIRD) {
      right = 0;
    } else {
      right = this.getRightSibling();
    }

    boolean done = this.tryRebalance(key, splitKey, current, right);
    if(!done) {
      done = this.tryRebalance(key, splitKey, left, current);
    }

    return done;
  }

  /**
   * Page 0 means no sibling. A merge is tried when the combined bytes fit: with pageSize 4096,
   * dataStart 35, leftEnd 1500 and rightEnd 2000, the total 3465 qualifies. Otherwise entries
   * shift from the fuller page. Equal ends return false.
   */
  private boolean tryRebalance(KeyRow key, KeyRow splitKey, int leftPage, int rightPage) throws DataSetException {
    if(leftPage != 0 && rightPage != 0) {
      this.set(leftPage);
      int leftEnd = this.dataEnd;
      this.set(rightPage);
      int rightEnd = this.dataEnd;
      if(leftEnd + rightEnd - this.dataStart < this.pageSize) {
        if(this.mergeWithPage(key, leftPage, rightPage, leftEnd, rightEnd)) {
          return true;
        }
      }

      // mergeWithPage may have left the node elsewhere, and both redistribute methods expect to
      // start on rightPage.
      if(this.pageNumber != rightPage) {
        this.set(rightPage);
      }

      if(rightEnd > leftEnd) {
        return this.redistributeRight(key, splitKey, leftPage, rightPage, leftEnd, rightEnd);
      } else {
        return rightEnd < leftEnd?this.redistributeLeft(key, splitKey, leftPage, rightPage, leftEnd, rightEnd):false;
      }
    } else {
      return false;
    }
  }

  /**
   * Moves the left page's last entry to the right page. A compressed left page needs at least two
   * entries before its last; otherwise key is cleared and false returned. An uncompressed right
   * page first turns its leftmost child into a regular entry, and the left page's last child
   * becomes its new leftmost child.
   */
  boolean redistributeLeft(KeyRow key, KeyRow splitKey, int leftPage, int rightPage, int leftEnd, int rightEnd) throws DataSetException {
    if(this.compressed) {
      this.cursor.resetPage(this.dataStart, this.dataEnd);
      this.cursor.nextKey();
      this.cursor.fillKey(key);
    } else if(!this.copyRecordToPage(key, rightPage, rightPage)) {
      return false;
    }

    this.set(leftPage);
    this.cursor.resetPage(this.dataStart, this.dataEnd);

    int count;
    // Stops on the last entry, whose read position equals dataEnd, counting the entries before it.
    for(count = 0; this.cursor.nextKey() && this.cursor.getReadPos() != this.dataEnd; ++count) {
      ;
    }

    if(this.compressed && count < 2) {
      key.clearKey();
      return false;
    } else {
      this.page.markDirty();
      if(this.compressed) {
        this.cursor.copyBytesTo(splitKey);
        this.setDataEnd(this.cursor.keyStart);
        key.leftPageRows = this.countRowsAt(leftPage);
        key.leftPage = leftPage;
        this.setAndMarkDirty(rightPage);
        this.addKey(splitKey, null, false);
        splitKey.setChildPage(rightPage);
        splitKey.rowCount = this.countRowsAt(rightPage);
      } else {
        int childPage = this.cursor.readKeyInt();
        int rows = this.cursor.readValue();
        this.setDataEnd(this.cursor.keyStart);
        key.leftPageRows = this.countRowsAt(leftPage);
        key.leftPage = leftPage;
        this.setAndMarkDirty(rightPage);
        this.setLeftmostChild(childPage);
        this.setLeftmostRowCount(rows);
        this.copyFirstRecordTo(splitKey, rightPage);
      }

      return true;
    }
  }

  /**
   * Moves leading entries of the right page onto the end of the left page. The right page must
   * hold at least three entries; otherwise an uncompressed left page is cut back to leftEnd and
   * false returned. An uncompressed left page first receives the right page's leftmost separator
   * record.
   */
  boolean redistributeRight(KeyRow key, KeyRow splitKey, int leftPage, int rightPage, int leftEnd, int rightEnd) throws DataSetException {
    if(!this.compressed) {
      if(!this.copyRecordToPage(key, rightPage, leftPage)) {
        return false;
      }

      this.set(rightPage);
    }

    this.cursor.resetPage(this.dataStart, this.dataEnd);

    int count;
    for(count = 0; this.cursor.nextKey(); ++count) {
      ;
    }

    count -= 2;
    if(count < 1) {
      if(!this.compressed) {
        this.set(leftPage);
        this.setDataEnd(leftEnd);
      }

      return false;
    } else {
      this.cursor.resetPage(this.dataStart, this.dataEnd);
      this.page.markDirty();
      this.cursor.resetPage(this.dataStart, this.dataEnd);
      this.cursor.nextKey();
      this.cursor.fillKey(key);
      int firstEnd = this.cursor.getReadPos();
      this.setAndMarkDirty(leftPage);
      // The right page's first key is added through addKey so it is prefix-encoded against the
      // left page's last key; the following entries are copied raw.
      this.addKey(key, null, false);
      // Aims to move half the size gap. For example, rightEnd 3000, firstEnd 60 and 1000 bytes
      // used on the left give half 970 and limit 1030; a negative half still moves at least one
      // entry.
      int half = (rightEnd - firstEnd - (this.dataEnd - this.dataStart)) / 2;
      int limit;
      if(half < 0) {
        limit = firstEnd + 1;
      } else {
        limit = firstEnd + half;
      }

      this.set(rightPage);
      this.cursor.resetPage(this.dataStart, this.dataEnd);

      while(this.cursor.nextKey() && this.cursor.getReadPos() <= limit && count-- > 0) {
        ;
      }

      int moveEnd = this.cursor.keyStart;
      byte[] source = this.data;
      // source still refers to the right page's bytes after set() moves to leftPage.
      // pendingPageNumber names that page until the copy below is finished.
      this.pendingPageNumber = this.pageNumber;
      // On an uncompressed page, the entry at moveEnd becomes the right page's new leftmost child
      // and count instead of a regular entry.
      if(!this.compressed) {
        this.setLeftmostChild(this.cursor.readKeyInt());
        this.setLeftmostRowCount(this.cursor.readValue());
        this.cursor.nextKey();
      }

      this.cursor.setKey(splitKey);
      int tailStart = this.cursor.getReadPos();
      this.set(leftPage);
      int moved = moveEnd - firstEnd;
      if(moved > 0) {
        System.arraycopy(source, firstEnd, this.data, this.dataEnd, moved);
        this.setDataEnd(this.dataEnd + moved);
      }

      this.pendingPageNumber = -1;
      key.leftPageRows = this.countRowsAt(leftPage);
      key.leftPage = leftPage;
      // The right page is rebuilt from dataStart: its new first key, saved in splitKey, is
      // re-added without a prefix, and the raw tail is copied after it.
      this.set(rightPage);
      int oldEnd = this.dataEnd;
      this.setDataEnd(this.dataStart);
      this.addKey(splitKey, null, false);
      System.arraycopy(this.data, tailStart, this.data, this.dataEnd, oldEnd - tailStart);
      this.setDataEnd(this.dataEnd + (oldEnd - tailStart));
      this.copyFirstRecordTo(splitKey, rightPage);
      return true;
    }
  }

  /**
   * Fills key with the first record under sourcePage's leftmost child, including that child's page
   * and row count, and adds it to targetPage when it fits. A false return leaves targetPage
   * unchanged. The node ends on targetPage.
   */
  boolean copyRecordToPage(KeyRow key, int sourcePage, int targetPage) throws DataSetException {
    this.set(sourcePage);
    this.copyFirstRecordTo(key, this.getLeftmostChild());
    this.set(targetPage);
    if(this.sizeForKey(key) > this.pageSize - this.dataEnd) {
      return false;
    } else {
      this.addKey(key, null, false);
      return true;
    }
  }

  /**
   * Moves all of the right page into the left page, then relinks the siblings and frees the right
   * page. An uncompressed right page first gives its leftmost record to the left page, so its
   * leftmost child becomes a regular entry there.
   */
  boolean mergeWithPage(KeyRow key, int leftPage, int rightPage, int leftEnd, int rightEnd) throws DataSetException {
    if(!this.compressed) {
      if(!this.copyRecordToPage(key, rightPage, leftPage)) {
        return false;
      }
    }

    this.set(leftPage);
    this.page.markDirty();

    // The 49 bytes of slack match the extended-header data start from dataStartFor. A refused
    // merge rolls the left page back to leftEnd, dropping any separator that was copied in.
    if(this.dataEnd - this.dataStart + rightEnd - this.dataStart + 49 > this.pageSize && this.dataEnd != this.dataStart && rightEnd != this.dataStart) {
      this.setDataEnd(leftEnd);
      return false;
    } else {
      this.set(rightPage);
      // The right sibling is read before the right page is freed below.
      int nextPage = this.getRightSibling();
      // The first key is re-added through addKey so its prefix is encoded against the left page's
      // last key; the rest of the right page is copied raw.
      if(this.dataEnd > this.dataStart) {
        this.cursor.resetPage(this.dataStart, this.dataEnd);
        this.cursor.nextKey();
        this.cursor.fillKey(key);
        int firstEnd = this.cursor.getReadPos();
        byte[] source = this.data;
        this.pendingPageNumber = this.pageNumber;
        this.set(leftPage);
        this.addKey(key, null, false);
        int moved = rightEnd - firstEnd;
        System.arraycopy(source, firstEnd, this.data, this.dataEnd, moved);
        this.pendingPageNumber = -1;
        this.setDataEnd(this.dataEnd + moved);
      } else {
        this.set(leftPage);
      }

      // Records the left page's new row count in key so the caller can update the parent.
      key.leftPageRows = this.countRowsAt(leftPage);
      key.leftPage = leftPage;
      this.setRightSibling(nextPage);
      if(nextPage != 0) {
        this.pendingPageNumber = nextPage;
        byte[] nextData = this.store.getPageData(nextPage, this.descriptor);
        NumberCodec.writeInt(nextData, 19, leftPage);
        this.pendingPageNumber = -1;
      }

      this.store.freePage(rightPage, this.descriptor);
      return true;
    }
  }

  /**
   * Allocates a page to the right of the current one and links it between this page and the old
   * right sibling in both directions. Entries from the split point onward move to the new page.
   * key is then inserted on the chosen side, and splitKey gets the new page's first record.
   * pendingPageNumber names the new page until the end.
   */
  private final void splitPage(KeyRow key, KeyRow splitKey, int insertPos, int insertSize, boolean atEnd, boolean append) throws DataSetException {
    int newPage = this.store.allocatePage(this.descriptor);
    int rightPage = this.getRightSibling();
    if(rightPage != 0) {
      this.pendingPageNumber = rightPage;
      byte[] rightData = this.store.getPageData(rightPage, this.descriptor);
      NumberCodec.writeInt(rightData, 19, newPage);
    }

    // The new page always uses the non-extended layout.
    int newDataStart = dataStartFor(this.compressed, false);
    this.pendingPageNumber = newPage;
    byte[] newData = this.store.getPageData(newPage, this.descriptor);
    this.writeHeaderFlags(newData);
    NumberCodec.writeInt(newData, 19, this.pageNumber);
    NumberCodec.writeInt(newData, 23, rightPage);
    NumberCodec.writeInt(this.data, 23, newPage);
    this.cursor.resetPage(this.dataStart, this.dataEnd);
    boolean insertIntoNew;
    int splitPos;
    if(!this.compressed || !append) {
      // Find the split point near the middle of the page.
      while(true) {
        // The walk looks for the first entry ending past halfPageSize. An entry starting past the
        // midpoint splits there. An entry straddling it splits there only when the insert lies at
        // or before it and would push past the midpoint. Otherwise the walk continues.
        if(!this.cursor.nextKey()) {
          insertIntoNew = true;
        } else if(this.cursor.readPos == this.dataEnd) {
          if(insertPos >= this.cursor.keyStart) {
            insertIntoNew = true;
          } else {
            // The split moves back to the second-to-last entry, so the last two entries go to the
            // new page and key stays on the old one.
            int lastStart = this.cursor.keyStart;
            this.cursor.resetPage(this.dataStart, this.dataEnd);

            while(this.cursor.nextKey() && this.cursor.readPos != lastStart) {
              ;
            }

            insertIntoNew = false;
          }
        } else {
          if(this.cursor.readPos <= this.halfPageSize) {
            continue;
          }

          if(this.cursor.keyStart > this.halfPageSize) {
            insertIntoNew = insertPos >= this.cursor.keyStart;
          } else {
            if(insertPos > this.cursor.keyStart || this.cursor.keyStart + insertSize <= this.halfPageSize) {
              continue;
            }

            insertIntoNew = false;
          }
        }

        splitPos = this.cursor.keyStart;
        break;
      }
    } else {
      // Appending to a compressed page moves nothing; key starts the empty new page.
      insertIntoNew = true;
      splitPos = this.dataEnd;
    }

    int encodedLength = 0;
    boolean needsInsert = true;
    int copyLength;
    if(this.dataEnd > this.dataStart) {
      int copyStart = this.cursor.keyStart;
      if(!this.compressed) {
        int firstChild;
        int firstRows;
        // On an uncompressed page, the first moved entry becomes the new page's leftmost child and
        // count instead of a regular entry. When the insert falls right there, key takes that role
        // and is not inserted again.
        if(splitPos == insertPos) {
          firstChild = key.getChildPage();
          firstRows = key.rowCount;
          needsInsert = false;
        } else {
          firstChild = this.cursor.readKeyInt();
          firstRows = this.cursor.readValue();
          if(!this.cursor.nextKey()) {
            copyStart = this.dataEnd;
          } else {
            copyStart = this.cursor.keyStart;
          }
        }

        NumberCodec.writeInt(newData, 27, firstChild);
        NumberCodec.writeInt(newData, 31, firstRows);
      }

      if(append) {
        copyLength = 0;
        encodedLength = 0;
      } else if(this.compressed && this.keyEncoder.compactMode) {
        this.keyEncoder.setPosition(0);
        encodedLength = this.keyEncoder.writeBlock(this.cursor.expandBytes(), 0, this.cursor.getLength(), 0);
        System.arraycopy(this.keyEncoder.getBuffer(), 0, newData, newDataStart, this.keyEncoder.getPosition());
        if(this.cursor.nextKey()) {
          copyLength = this.dataEnd - this.cursor.keyStart;
        } else {
          copyLength = 0;
        }
      } else {
        copyLength = this.dataEnd - copyStart;
        encodedLength = 0;
      }
    } else {
      copyLength = this.dataEnd - this.cursor.keyStart;
    }

    System.arraycopy(this.data, this.cursor.keyStart, newData, newDataStart + encodedLength, copyLength);
    this.setDataEnd(splitPos);
    NumberCodec.writeShort(newData, 17, newDataStart + copyLength + encodedLength);
    // addKey runs findClosest again, so insertPos only decides which side receives the key.
    if(needsInsert) {
      if(insertIntoNew) {
        this.set(newPage);
        this.addKey(key, null, false);
      } else {
        this.addKey(key, null, false);
      }
    }
    this.copyFirstRecordTo(splitKey, newPage);
    this.pendingPageNumber = -1;
  }

  /**
   * Walks pageNo's cursor to its end and then reloads returnPage, so the node ends on returnPage.
   */
  void advanceToLast(int pageNo, int returnPage) throws DataSetException {
    this.set(pageNo);
    while(this.cursor.nextKey()) {
      ;
    }

    this.set(returnPage);
  }

  /**
   * Copies the page into targetPage in the non-extended layout. Header bytes are copied, and key
   * bytes move by the difference in data start: from 49 to 35, dataEnd 500 becomes 486. The source
   * then clears bits 0x40 and 2 and sets bit 4. The neighbors are pointed at targetPage.
   */
  final void compactPageInto(int targetPage) throws DataSetException {
    int targetStart = dataStartFor(this.compressed, false);
    this.pendingPageNumber = targetPage;
    byte[] target = this.store.getPageData(targetPage, this.descriptor);
    System.arraycopy(this.data, 1, target, 1, targetStart - 1);
    System.arraycopy(this.data, this.dataStart, target, targetStart, this.dataEnd - this.dataStart);
    NumberCodec.writeShort(target, 17, this.dataEnd - (this.dataStart - targetStart));
    this.page.markDirty();
    this.writeHeaderPointers(target);
    target[9] = (byte)(target[9] & -5);
    this.data[9] = (byte)(this.data[9] & -67);
    this.data[9] = (byte)(this.data[9] | 4);
    this.updateSiblingLinks(targetPage);
    this.pendingPageNumber = -1;
  }

  /**
   * Copies the page into targetPage in the extended layout, with the header copied up to this
   * page's data start. From 35 to 49, dataEnd 486 becomes 500. Bit 4 is set on the target and
   * cleared here, and the neighbors are pointed at targetPage.
   */
  final void compactRight(int targetPage) throws DataSetException {
    int targetStart = dataStartFor(this.compressed, true);
    this.pendingPageNumber = targetPage;
    byte[] target = this.store.getPageData(targetPage, this.descriptor);
    System.arraycopy(this.data, 1, target, 1, this.dataStart - 1);
    System.arraycopy(this.data, this.dataStart, target, targetStart, this.dataEnd - this.dataStart);
    NumberCodec.writeShort(target, 17, this.dataEnd - (this.dataStart - targetStart));
    target[9] = (byte)(target[9] | 4);
    this.data[9] = (byte)(this.data[9] & -5);
    this.updateSiblingLinks(targetPage);
    this.pendingPageNumber = -1;
  }

  /**
   * Writes the left sibling's right reference at offset 23 and the right sibling's left reference
   * at offset 19; a reference of 0 means no sibling.
   */
  private final void updateSiblingLinks(int targetPage) throws DataSetException {
    int sibling = this.getLeftSibling();
    if(sibling != 0) {
      this.pendingPageNumber = sibling;
      byte[] leftData = this.store.getPageData(sibling, this.descriptor);
      NumberCodec.writeInt(leftData, 23, targetPage);
    }

    sibling = this.getRightSibling();
    if(sibling != 0) {
      this.pendingPageNumber = sibling;
      byte[] rightData = this.store.getPageData(sibling, this.descriptor);
      NumberCodec.writeInt(rightData, 19, targetPage);
    }

    this.pendingPageNumber = -1;
  }

  /**
   * Falls back to the leftmost child when readPrevInt gives 0.
   */
  final int getPrecedingChild() {
    int childPage = this.cursor.readPrevInt();
    if(childPage == 0) {
      childPage = this.getLeftmostChild();
    }

    return childPage;
  }

  final int getCursorKeyPage() {
    return this.cursor.readKeyInt();
  }

  /**
   * Compressed pages have no leftmost child field, since their keys start at offset 27, so 0 is
   * returned.
   */
  final int getLeftmostChild() {
    return this.compressed?0:NumberCodec.readInt(this.data, 27);
  }

  final void setLeftmostChild(int pageNo) {
    NumberCodec.writeInt(this.data, 27, pageNo);
  }

  /**
   * Returns 0 for compressed pages, for the same reason as getLeftmostChild.
   */
  final int getLeftmostRowCount() {
    return this.compressed?0:NumberCodec.readInt(this.data, 31);
  }

  final void setLeftmostRowCount(int value) {
    NumberCodec.writeInt(this.data, 31, value);
  }

  final int getLeftSibling() {
    return NumberCodec.readInt(this.data, 19);
  }

  final int getRightSibling() {
    return NumberCodec.readInt(this.data, 23);
  }

  /**
   * Only set() calls this, when it loads a different cache entry; elsewhere the cached dataEnd is
   * used.
   */
  final int readDataEnd() {
    return NumberCodec.readShort(this.data, 17);
  }

  final int getPageNumber() {
      return pageNumber;
  }

}
