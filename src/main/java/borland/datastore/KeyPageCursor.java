/*
 * Walks the keys of one index page for reading and updates counts stored in it. In leaf mode, keys
 * are stored with a 2-byte length and, when compression is on, a byte giving the length of the
 * prefix shared with the previous key. That shared prefix is rebuilt in expandBuf, so readByteAt,
 * seekByte and stringLength see the key as the prefix in the buffer followed by the body in the
 * page. In the other mode, each entry is a 4-byte int, a 4-byte value and a key of fixed size. set
 * or resetPage must be called before nextKey. The byte-level readers share currentBuf and
 * currentOffset with the codecs that decode fields.
 */
package borland.datastore;

/**
 * Cursor over the keys of a single index page. Pages in the variable length form hold keys
 * of varying size that may be prefix compressed; other pages hold fixed size entries.
 */
class KeyPageCursor {
  /**
   * The page bytes, owned by the IndexNode that was passed to set.
   */
  byte[]   pageData;
  int      keyStart, dataStart;
  int      readPos;
  boolean  compressed;
  int      keyLength;
  private boolean  leaf;
  int		keyCount;
  /**
   * Number of leading key bytes currently held in expandBuf instead of the page.
   */
  private int      expandedLen;
  int      prefixLen;
  private int      prevKeyStart;
  /**
   * Key size plus 8: a 4-byte int and a 4-byte value come before each fixed-size key. For a
   * 12-byte key each entry takes 20 bytes.
   */
  int      entrySize;
  private int      pageEnd;
  private int		baseSize;
  private int		bufferSize;
  private int		oldPrefixLen, loopCount, sourceIndex;

  private byte[]   expandBuf;

  /**
   * Buffer and offset left by seekByte, stringLength, readFieldLength or useBodyPosition for the
   * caller to read from.
   */
  byte[]          currentBuf;
  int             currentOffset;

  KeyPageCursor(int keySize, int bufferSize, boolean compressed) {
    baseSize = keySize;
    entrySize = baseSize + 8;
    this.bufferSize = bufferSize;
    this.compressed = compressed;
    expandBuf = new byte[bufferSize];
  }

  IndexNode pageInfo;

  final void set(IndexNode inode, int startPos) {
    pageData = inode.data;
    // The leaf flag is taken from the node's compressed field and selects the variable-length
    // walk.
    leaf = inode.compressed;
    pageInfo = inode;
    resetPage(startPos, inode.dataEnd);
  }

  final void resetPage(int readPos, int dataEnd) {
    pageEnd = dataEnd;
    this.readPos = readPos;
    keyStart = readPos;
    prefixLen = 0;
    if (leaf) {
      prevKeyStart = 0;
      keyLength = 0;
      dataStart = 0; keyCount = 0;
    }
    else {
      keyLength = baseSize;
      dataStart = 0;
    }
    expandedLen = 0;
  }

  /**
   * Places a fixed-size cursor on the entry at dataStart; the key begins 8 bytes in and readPos
   * points at the next entry.
   */
  final void positionAt(int dataStart) {
    prefixLen = 0;
    expandedLen = 0;
    readPos = dataStart+entrySize;
    keyStart = dataStart;
    this.dataStart = dataStart + 8;
    keyLength = baseSize;
  }

  final int getPrevKeyPos() {
    if (leaf)
      return prevKeyStart;
    else {
      // Fixed size entries: the previous key starts one entry before the current one.
      return keyStart - entrySize;
    }
  }

  /**
   * Leaf keys can only be walked forward, so the whole page is scanned to land on the last key,
   * and keyCount ends as the page's key count. Fixed entries are reached directly at dataEnd minus
   * one entry.
   */
  final void rewind() {
    if (leaf) {
      resetPage(pageInfo.dataStart, pageInfo.dataEnd);
      while (nextKey())
        ;
    }
    else {
      prefixLen = 0;
      expandedLen = 0;
      pageEnd = pageInfo.dataEnd;
      readPos = pageEnd;
      keyStart = readPos-entrySize;
      dataStart = keyStart + 8;
      keyLength = baseSize;
    }
  }

  final boolean nextKey() {
    if (readPos >= pageEnd) {
      return false;
    }
    if (leaf) {
      prevKeyStart = keyStart;
      keyStart = readPos;
      // Big-endian 2-byte key length; with compression on, a prefix-length byte follows.
      keyLength = (pageData[readPos++]&0xFF) << 8;
      keyLength |= pageData[readPos++]&0xFF;
      if (compressed) {
        oldPrefixLen = prefixLen;
        prefixLen = pageData[readPos++] & 0xFF;
        // when the shared prefix grows, copy the extra bytes from the previous key
        sourceIndex = dataStart;
        if (oldPrefixLen >= prefixLen)
          expandedLen = prefixLen;
        else
          while (oldPrefixLen < prefixLen) {
          expandBuf[expandedLen++] = pageData[sourceIndex++];
          oldPrefixLen++;
        }

      }
      // The body starts after the header, and readPos skips the body to reach the next key.
      dataStart = readPos;
      readPos += keyLength;
      keyCount++;
    }
    else {
      keyStart = readPos;
      dataStart = readPos + 8;
      readPos += entrySize;
    }

    return true;
  }

  private final int readInt(int pos) {
    if (leaf) {
      // Leaf pages hold no stored ints, so every int or value read from one yields 0.
      return 0;
    }
    else
      return ((pageData[pos]&0xFF)   << 24) |
          ((pageData[pos+1]&0xFF) << 16) |
          ((pageData[pos+2]&0xFF) <<  8) |
          ((pageData[pos+3]&0xFF));
  }

  final int readValueAt(int pos) {
    if (leaf)
      return 0;
    // offset 31 is read directly; entry offsets skip their 4-byte key
    if (pos != 31)
      pos += 4;
    return readInt(pos);
  }

  final int readLastValue() {
    return readValueAt(pageEnd-entrySize);
  }

  final int readHeaderValue() {
    return readValueAt(31);
  }


  final void writeValueAt(int pos, int value) {
    if (pos != 31)
      pos += 4;
    pageData[pos++] = (byte)(value >> 24);
    pageData[pos++] = (byte)(value >> 16);
    pageData[pos++] = (byte)(value >> 8);
    pageData[pos] = (byte)value;
  }

  /**
   * The first key's value is found at position 31; any later key's value is found in the entry
   * before it.
   */
  final int currentKeyOffset() {
    if (keyStart == pageInfo.dataStart)
      return 31;
    else
      return keyStart - entrySize;
  }

  final int readCurrentValue() {
    return readValueAt(currentKeyOffset());
  }

  final int getCurrentPos() {
    return keyStart;
  }

  final void addToValue(int pos, int addVal) {
    if (pos != 31)
      pos += 4;
    int val = ((pageData[pos]&0xFF)   << 24) |
        ((pageData[pos+1]&0xFF) << 16) |
        ((pageData[pos+2]&0xFF) <<  8) |
        ((pageData[pos+3]&0xFF));
    val += addVal;
    // The page is marked dirty before the new bytes are written back.
    pageInfo.page.markDirty();
    pageData[pos++] = (byte)(val >> 24);
    pageData[pos++] = (byte)(val >> 16);
    pageData[pos++] = (byte)(val >> 8);
    pageData[pos] = (byte)val;
  }

  final int readValue() {
    return readValueAt(keyStart);
  }

  final int readKeyInt() {
    return readInt(keyStart);
  }

  final int readPrevInt() {
    // At or before the first entry there is no previous int, so 0 is returned.
    if (keyStart <= pageInfo.dataStart)
      return 0;
    else
      return readInt(keyStart-entrySize);
  }

  final int readByteAt(int pos) {
    // Logical byte positions cover the expanded prefix first and then the body bytes in the page.
    if (pos < expandedLen) {
      return expandBuf[pos]&0xFF;
    }
    return pageData[dataStart+(pos-expandedLen)]&0xFF;
  }

  final void seekByte(int pos, int length) {
    // Copies body bytes behind the prefix so length bytes are contiguous from pos, leaving
    // expandedLen unchanged. With expandedLen 4, pos 2 and length 5, expandBuf[2..6] holds 2
    // prefix and 3 body bytes.
    if (pos < expandedLen) {
      currentBuf = expandBuf;
      currentOffset = pos;
      // Because of the pre-decrement, the loop runs once for each body byte the span needs beyond
      // the prefix.
      int count = length - (expandedLen - pos) + 1;
      int src = dataStart - 1;
      int dst = expandedLen - 1;
      while (--count > 0)
        expandBuf[++dst] = pageData[++src];
    }
    else {
      currentBuf = pageData;
      currentOffset = dataStart + pos - expandedLen;
    }
  }

  final int readFieldLength() {
    currentBuf = pageData;
    currentOffset = dataStart;
    // The field length is 1 plus the low 5 bits of the first byte.
    return 1+(currentBuf[currentOffset]&0x1F);
  }

  final void useBodyPosition() {
    currentBuf = pageData;
    currentOffset = readPos;
  }

  /**
   * Returns the number of bytes before the first pair of zero bytes. Body bytes 'a','b',0,0 give
   * 2. When the string starts in the prefix, body bytes are copied into expandBuf until the pair
   * is found, so the string ends up contiguous.
   */
  final int stringLength(int pos) {
    if (pos < expandedLen) {
      currentBuf = expandBuf;
      currentOffset = pos;
      for (int i = pos; i < expandedLen; i++) {
        if (expandBuf[i] == 0) {
          i++;
          if (i < expandedLen) {
            if (expandBuf[i] == 0)
              return i - 1 - pos;
          }
          else /* spans a boundary */ {
            if (pageData[dataStart] == 0) {
              return i - 1 - pos;
            }
          }
        }
      }

      // At this point we have hit the end of our well known expanded buffer.
      // So we have to keep looking up to the body that follows if necessary.
      int pos2 = expandedLen-1;
      int src = dataStart-1;
      byte temp;
      do {
        temp = pageData[++src];
        expandBuf[++pos2] = temp;
      }
      while (temp != 0 || pageData[src+1] != 0);
      return pos2-pos;
    }
    else {
      currentBuf = pageData;
      currentOffset = dataStart + (pos-expandedLen);
      pos = currentOffset-1;
      while (pageData[++pos] != 0 || pageData[pos+1] != 0)
        ;
      return pos-currentOffset;
    }
  }

  final byte[] expandBytes() {
    // Appends the whole body after the expanded prefix, so the first getLength() bytes of the
    // buffer are the full key.
    int readTo = expandedLen + keyLength;
    int src = dataStart;
    for (int i = expandedLen; i < readTo;)
      expandBuf[i++] = pageData[src++];
    return expandBuf;
  }

  final int getLength() {
    return expandedLen + keyLength;
  }

  final void fillKeyAt(KeyRow key, int keyInt, int value) {
    key.setChildPage(keyInt);
    key.rowCount = value;
    // Uses only the body bytes in the page, with no expanded prefix; setKey passes the expanded
    // key instead.
    key.setKey(leaf, pageData, dataStart, keyLength);
  }

  final void fillKey(KeyRow key) {
    fillKeyAt(key, readKeyInt(), readValue());
  }

  final void setKey(KeyRow key) {
    key.setChildPage(readKeyInt());
    key.rowCount = readValue();
    key.setKey(leaf, expandBytes(), 0, getLength());
  }

  final void copyBytesTo(KeyRow key) {
    key.setChildPage(0);
    key.setKey(leaf, expandBytes(), 0, getLength());
  }

  final int getReadPos() {
    return readPos;
  }

  final boolean isCompressed() {
    return compressed;
  }
}
