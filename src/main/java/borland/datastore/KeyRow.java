/*
 * Holds one encoded row or search key in a private byte buffer and reads, compares and rewrites
 * rows that sit in an index page through a KeyPageCursor. Values pass through per-column
 * ValueCodec2 copies: writers such as writeRow, setKey and applyUpdates encode into a buffer,
 * while readers first position the page cursor with seekByte or readFieldLength and then decode.
 * In the packed layout a row begins with a compact row id whose header length comes from the low
 * five bits of its first byte, then a two-byte handle, then the values. Rows with more than eight
 * values end with a block of two-byte positions for every eighth column. Search values are
 * prepared by encodeColumns and then tested against stored rows by compareKeyBytes, validateKey
 * and matchValue, which share writePos, keyEnd, keyCount, matchPos and the collation state.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.util.Variant;

import java.io.InputStream;
import java.io.PrintStream;

class KeyRow {
  /**
   * Result codes of compareKeyBytes and related flags; the derived ones work out to MATCH_PREFIX
   * 513, LESS 257 and PARTIAL 768, and MATCH_NONE has the same value as MATCH.
   */
  static final int BEFORE_START = -2;
  static final int BEFORE = -1;
  static final int MATCH = 0;
  static final int MATCH_KEY_ONLY = 512;
  static final int MATCH_NONE = 0;
  static final int MATCH_PREFIX = MATCH_KEY_ONLY + MATCH + 1;
  static final int GREATER = 2;
  static final int LESS_FLAG = 256;
  static final int LESS = LESS_FLAG + MATCH + 1;
  static final int PARTIAL = MATCH_KEY_ONLY + LESS_FLAG;
  static final int NEAR = 260;
  static final int NEXT = GREATER; // synonym for 2
  static final int WIDTH = 9;
  /**
   * WIDTH plus two, so 11.
   */
  static final int HEADER_LENGTH = WIDTH + 2;
  static final int FLAG_ONE = 1;
  static final int FLAG_TWO = GREATER;
  static final int FLAG_THREE = FLAG_ONE + FLAG_TWO;

  /**
   * Clones owned by this row, each bound to it by setPage, so codec state is never shared with
   * another KeyRow.
   */
  private ValueCodec2[] columns;
  private int keyCount;

  /**
   * End of the key part of buffer; compareKeyBytes never compares past it.
   */
  int keyEnd;
  /**
   * Next free byte in buffer; hasKey reports a key only when it is non-zero.
   */
  private int writePos;
  private byte[] buffer;
  /**
   * Position of the first differing byte after compareKeyBytes, and the previous call's value in
   * prevMatchPos.
   */
  int matchPos;
  int prevMatchPos;

  private int childPage;
  KeyPageCursor page;
  private int headerSize;
  private NumberCodec codec;
  int rowCount;
  int leftPageRows;
  int leftPage;
  boolean partialKey;
  int keyColumnCount;
  int totalColumns;
  BlobColumn storage;
  StringEncodingStream encoder;
  StringDecoder decoder;
  private int keyKind;
  private int keyColumns;
  private int firstColumn;
  boolean packed;
  long currentRow;
  boolean inWrite;
  /**
   * Start positions of columns 8, 16 and so on, indexed by column / 8; slot 0 is never written out
   * by writeOffsets.
   */
  int[] offsets;
  private int[] keyIndexes;
  /**
   * Sort direction seen by codecs while encodeColumns runs: 1 ascending, -1 descending, 0 at all
   * other times.
   */
  int direction;
  private boolean caseInsensitive;
  /**
   * Absolute index of the last requested column; codecs whose marker equals it may hold a shorter
   * stored value in validateKey.
   */
  int lastKeyColumn;
  boolean modified;
  PageHolder updateState;
  /**
   * Collation state of matchCollated for s1 (upperState) and s2 (lowerState): -1 before a -1
   * marker byte, 0 in two-byte characters, 1 with a split pair held in pendingByte.
   */
  private int upperState;
  private int lowerState;
  private boolean ignoreCase;
  private byte pendingByte;

  /**
   * Sets up the layout fields first and binds the codecs last through setPage. For packed rows
   * with more than seven values the offsets array gets one slot per started group of eight, so 20
   * columns after firstColumn give (20 >> 3) + 1 = 3 slots.
   */
  KeyRow(int totalColumns, int keyColumnCount, ValueCodec2[] codecs, int keyColumns, KeyPageCursor page, int headerSize, BlobColumn storage, StringEncodingStream encoder, StringDecoder decoder, int keyKind, int firstColumn) throws DataSetException {
    this.totalColumns = totalColumns;
    this.keyColumnCount = keyColumnCount;
    columns = new ValueCodec2[codecs.length];
    for (int i = 0; i < codecs.length; i++)
      columns[i] = (ValueCodec2) codecs[i].clone();
    this.firstColumn = firstColumn;
    this.storage = storage;
    this.encoder = encoder;
    this.decoder = decoder;
    this.keyColumns = keyColumns;
    this.keyKind = keyKind;
    this.packed = DataStore.isPackedKind(keyKind);
    if (packed && codecs.length - firstColumn > 7)
      offsets = new int[((codecs.length - firstColumn) >> 3) + 1];
    // A row holds more codecs than key columns when non-key values follow the key.
    partialKey = keyColumnCount < codecs.length;
    this.headerSize = headerSize;
    this.buffer = new byte[headerSize + codecs.length];
    this.codec = new NumberCodec();
    this.modified = false;
    setPage(page);
  }

  final int keyCountOf() {
    return keyColumnCount;
  }

  /**
   * Shares page, storage and stream helpers with source but gets its own codec clones and an empty
   * buffer; no encoded bytes are copied.
   */
  KeyRow(KeyRow source) throws DataSetException {
    this(source.totalColumns, source.keyColumnCount, source.columns, source.keyColumns, source.page, source.headerSize, source.storage, source.encoder, source.decoder, source.keyKind, source.firstColumn);
  }

  final int getHeaderSize() {
    return headerSize;
  }

  final KeyPageCursor getPage() {
    return page;
  }

  /**
   * Codecs read through their owning row, so each one is re-bound whenever the page cursor
   * changes.
   */
  final void setPage(KeyPageCursor page) {
    this.page = page;
    for (int i = 0; i < columns.length; i++) {
      columns[i].setKey(this);
    }
  }

  /**
   * Streams are stored under currentRow only while writeRow, writeKeyRow or applyUpdates is
   * running; at other times nothing is stored and 0 is returned.
   */
  final int addRowStream(int columnIndex, InputStream stream) throws DataSetException {
    return (inWrite ? storage.add(currentRow, columnIndex, stream) : 0);
  }

  /**
   * Reads the two-byte handle that follows the row header of the current page entry;
   * readFieldLength gives the header length.
   */
  final short readPageShort() {
    int len = page.readFieldLength();
    return NumberCodec.readShort(page.currentBuf, page.currentOffset + len);
  }

  /**
   * The page is marked dirty before the handle is overwritten.
   */
  final void writePageShort(short value) {
    int len = page.readFieldLength();
    page.pageInfo.page.markDirty();
    NumberCodec.writeShort(page.currentBuf, page.currentOffset + len, value);
  }

  /**
   * Header length is one plus the low five bits of the first byte, so 0x03 puts the handle at
   * bytes 4 and 5.
   */
  final short readHeaderShort() {
    int len = 1 + (buffer[0] & 0x1F);
    return NumberCodec.readShort(buffer, len);
  }

  final void writeHeaderShort(short value) {
    int len = 1 + (buffer[0] & 0x1F);
    NumberCodec.writeShort(buffer, len, value);
  }

  /**
   * The compact row id fills the front of buffer and keyEnd marks its end, which is where writeRow
   * puts the handle.
   */
  final void setInternalRow(long row) {
    if (packed) {
      keyCount = 1;
      keyEnd = NumberCodec.writeCompactLong(buffer, 0, row, true);
    }
  }

  /**
   * Finds the row id of the current page entry: from the packed header, from the trailing bytes
   * for keyKind -16377 or -16381, or from the codec after the keyColumns key columns; otherwise
   * the argument is returned unchanged.
   */
  final long getInternalRow(int row) {
    if (packed) {
      page.readFieldLength();
      return NumberCodec.readCompactLong(page.currentBuf, page.currentOffset);
    } else if (keyKind == -16377 || keyKind == -16381) {
      page.useBodyPosition();
      // Equal keys share a prefix reaching into the row id, so it is read from the expanded key.
      return NumberCodec.readTrailingLong(page.expandBytes(), page.getLength() - 1);
    } else if (keyColumns > 0) {
      int pos = 0;
      page.seekByte(0, 0);
      int j;
      for (j = 0; j < keyColumns; j++)
        pos += columns[j].getSkipLength(pos);
      return columns[j].getLong(pos);
    } else
      return row;
  }

  /**
   * Same lookup on raw bytes starting at start; only packed rows and keyKind 0 with key columns
   * give an id, anything else gives 0.
   */
  private final long getInternalRow(byte[] source, int start) {
    if (packed)
      return NumberCodec.readCompactLong(source, start);
    else if (keyKind == 0 && keyColumns > 0) {
      int pos = start;
      int j;
      for (j = 0; j < keyColumns; j++)
        pos += columns[j].skip(source, pos);
      return columns[j].getLong(pos);
    } else
      return 0;
  }

  /**
   * Copies the header and the two-byte handle of the current entry and returns how many bytes were
   * copied.
   */
  final int copyRowBytes(byte[] buf, int offset) {
    int len = page.readFieldLength() + 2;
    for (int i = 0; i < len; i++)
      buf[offset + i] = page.currentBuf[page.currentOffset + i];
    return len;
  }

  /**
   * column is relative to firstColumn and pos is the column's start within the entry; returns the
   * encoded length copied.
   */
  final int copyTo(int column, int pos, byte[] buffer, int offset) {
    int len = columns[column + firstColumn].getSkipLength(pos);
    page.seekByte(pos, len);
    copyBytes(page.currentBuf, page.currentOffset, buffer, offset, len);
    return len;
  }

  final void clearKey() {
    writePos = keyEnd = 0;
  }

  final boolean hasKey() {
    return (writePos != 0);
  }

  final int getWritePos() {
    return writePos;
  }

  final boolean isBeforeKeyEnd() {
    return (keyCount < keyColumnCount);
  }

  final byte[] getBuffer() {
    return buffer;
  }

  /**
   * Starts at offset 0 and always prints at least the first value; for a partial key it stops
   * after the key columns unless all is set, giving text such as ":a:b".
   */
  final String toString(boolean all) throws DataSetException {
    Variant variant = new Variant();
    String line = "";
    int i = 0, pos = 0;
    do {
      pos += columns[i].get(pos, variant);
      line = line + ":" + variant.toString();
      i++;
    } while (i < columns.length && (all || !partialKey || i < keyColumnCount));
    return line;
  }

  final void toString(PrintStream ps, boolean all) throws DataSetException {
    Variant variant = new Variant();
    String line = "";
    int i = 0, pos = 0;
    do {
      pos += columns[i].get(pos, variant);
      ps.print(variant.toString() + ":");
      i++;
    } while (i < columns.length && (all || !partialKey || i < keyColumnCount));
    ps.println("");
  }

  /**
   * Decodes the values in column order after the packed header and handle; offset -1 marks each
   * variant as decoded rather than placed.
   */
  final void readVariants(RowVariant[] variants) throws DataSetException {
    int pos = 0;
    if (packed) {
      pos = page.readFieldLength() + 2;
    }
    for (int i = 0; i < variants.length; i++) {
      variants[i].offset = -1;
      pos += columns[i + firstColumn].get(pos, variants[i]);
    }
  }

  /**
   * Records where each of the first num values starts without decoding them, so writeVariant can
   * later overwrite one in place.
   */
  final void computeVariantOffsets(RowVariant[] variants, int num) throws DataSetException {
    int pos = 0;
    if (packed) {
      pos = page.readFieldLength() + 2;
    }
    for (int i = 0; i < num; i++) {
      variants[i].offset = pos;
      pos += columns[i + firstColumn].getSkipLength(pos);
    }
  }

  /**
   * pos is normally an offset taken from computeVariantOffsets; the page is marked dirty before
   * the codec writes.
   */
  final void writeVariant(int column, RowVariant variant, int pos) throws DataSetException {
    page.seekByte(pos, 0);
    page.pageInfo.page.markDirty();
    columns[column + firstColumn].set(page.currentBuf, page.currentOffset, variant);
  }

  /**
   * Decodes from offset 0 with no header skip and returns the total encoded length of the num
   * values.
   */
  final int readVariantsLength(Variant[] variants, int num) throws DataSetException {
    int pos = 0;
    for (int i = 0; i < num; i++)
      pos += columns[i + firstColumn].get(pos, variants[i]);
    return pos;
  }

  final void getValue(int column, int pos, Variant variant) throws DataSetException {
    columns[column + firstColumn].get(pos, variant);
  }

  final void getValue(int column, Variant variant) throws DataSetException {
    // columnOffset takes an absolute index, hence the added firstColumn.
    int pos = columnOffset(column + firstColumn);
    columns[column + firstColumn].get(pos, variant);
  }

  /**
   * Finds a column's start by skipping earlier values; packed rows beyond the first eight use the
   * trailing position block to start at the nearest multiple of eight.
   */
  private final int columnOffset(int column) {
    int pos, start;
    if (packed) {
      start = 0;
      pos = 0;
      page.seekByte(0, 0);

      // find optimal starting column and position
      if (column > firstColumn + 7) {
        int off = ((column - firstColumn) & 0xFFFFFFF8);
        int idx = page.readPos - (off >> 2);
        pos = ((page.currentBuf[idx] & 0xFF) << 8) | (page.currentBuf[++idx] & 0xFF);
        start = firstColumn + off;
      }
    } else {
      page.seekByte(0, 0);
      pos = 0;
      start = 0;
    }
    for (int i = start; i < column; i++) {
      pos += columns[i].getSkipLength(pos);
    }
    return pos;
  }

  /**
   * Lays out row id, two-byte handle and then every value in buffer, with inWrite set so codecs
   * can store large values under this row.
   */
  final void writeRow(long row, short keyHandle, RowVariant[] variants) throws DataSetException {
    setInternalRow(row);
    NumberCodec.writeShort(buffer, keyEnd, keyHandle);
    inWrite = true;
    currentRow = row;
    try {
      setKey(variants, keyEnd + 2, variants.length);
    } catch (Throwable e) {
      // A refused row takes back the values it stored, since the next row gets the same id.
      inWrite = false;
      if (storage != null)
        storage.deleteAll(row);
      throw e;
    }
    inWrite = false;
  }

  /**
   * Writes only the first partialColumns values from offset 0, with no row id or handle.
   */
  final void writeKeyRow(long row, RowVariant[] variants, int partialColumns) throws DataSetException {
    inWrite = true;
    currentRow = row;
    setKey(variants, 0, partialColumns);
    inWrite = false;
  }

  /**
   * Encodes each changed value of updateState once, storing nothing, so that a value its codec
   * refuses is refused before the row or its stored values change.
   */
  final void checkUpdates() throws DataSetException {
    for (int i = 0; i < updateState.rowVariants.length; i++)
      if (updateState.rowVariants[i].changed)
        columns[firstColumn + i].set(updateState.buffer, 0, updateState.rowVariants[i]);
  }

  /**
   * Encodes the searched columns for validateKey: keyIndexes remembers the columns, each variant
   * records its offset, and keyEnd stops after the last key column encoded.
   */
  final void encodeColumns(int[] columnNum, RowVariant[] variants, int num, boolean desc) throws DataSetException {
    try {
      direction = (desc ? -1 : 1);
      keyIndexes = columnNum;
      writePos = 0;
      keyCount = 0;
      for (int v = 0; v < num; v++) {
        int column = columnNum[v];
        RowVariant rowVariant = variants[v];
        rowVariant.offset = writePos;
        writePos += columns[column + firstColumn].encodeValue(buffer, writePos, rowVariant);
        if (column < keyColumnCount) {
          ++keyCount;
          keyEnd = writePos;
        }
      }
    } finally {
      direction = 0;
    }
  }

  /**
   * Encodes values from offset onward, keeping keyEnd after the last key column; packed rows note
   * each eighth column start and add the position block after the values.
   */
  final void setKey(RowVariant[] variants, int offset, int partialColumns) throws DataSetException {
    writePos = offset;
    keyCount = 0;
    for (int j = 0; j < partialColumns; j++) {
      RowVariant variant = variants[j];
      variant.offset = writePos;
      // Columns 8 and 16 are recorded, for instance, but column 0 is not, since its position is
      // always the start.
      if (packed && j > 7 && (j & 7) == 0) {
        // save offsets to each 8th column. write later in trailing header.
        offsets[j >> 3] = writePos;
      }
      writePos += columns[j + firstColumn].set(buffer, writePos, variant);
      if (j < keyColumnCount) {
        ++keyCount;
        keyEnd = writePos;
      }
    }
    if (packed && partialColumns > 7) {
      writePos = writeOffsets(buffer, writePos);
    }
  }

  final int setValue(int column, byte[] target, int offset, Variant value) throws DataSetException {
    return columns[column + firstColumn].set(target, offset, value);
  }

  /**
   * Copies len bytes to the start of buffer unless source is buffer itself, in which case the
   * current contents and writePos are kept.
   */
  final void setKey(boolean possiblePartial, byte[] source, int offset, int len) {
    int pos = writePos;
    if (source != buffer) {
      if (len > 20) {
        System.arraycopy(source, offset, buffer, 0, len);
        pos = len;
      } else {
        for (pos = 0; pos < len; pos++)
          buffer[pos] = source[offset++];
      }
      writePos = pos;
    }
    keyCount = keyColumnCount;
    // A packed key ends after the row-id header; a possibly partial key ends after its key
    // columns; otherwise the whole copied length counts.
    if (packed) {
      keyEnd = 1 + (buffer[0] & 0x1F);
    } else {
      if (partialKey && possiblePartial && keyKind != -16377) {
        // key ends after the key columns
        keyEnd = 0;
        for (int j = 0; j < keyColumnCount; j++) {
          keyEnd += columns[j].skip(buffer, keyEnd);
        }
      } else {
        keyEnd = pos;
      }
    }
  }

  /**
   * Copies len bytes as a full key, so keyEnd and writePos both equal len.
   */
  final void setKey(byte[] source, int offset, int len) {
    int pos = 0;
    --offset;
    while (pos < len)
      buffer[pos++] = source[++offset];
    keyCount = keyColumnCount;
    keyEnd = writePos = pos;
  }

  final void advanceOffset(int pad) {
    writePos += pad;
  }

  /**
   * advance may differ from len, letting a caller pad or leave copied bytes to be overwritten by
   * the next append.
   */
  final void appendBytes(byte[] source, int offset, int len, int advance) {
    System.arraycopy(source, offset, buffer, writePos, len);
    writePos += advance;
  }

  /**
   * Positions the source page on its whole current entry before copying it.
   */
  final void copyKeyFrom(KeyRow source, boolean possiblePartial) {
    int len = source.page.getLength();
    source.page.seekByte(0, len);
    setKey(possiblePartial, source.page.currentBuf, source.page.currentOffset, len);
  }

  /**
   * Only the first writePos bytes of the source buffer are copied.
   */
  final void copyStateFrom(KeyRow source) {
    writePos = source.writePos;
    keyEnd = source.keyEnd;
    keyCount = source.keyCount;
    System.arraycopy(source.buffer, 0, buffer, 0, writePos);
  }

  /**
   * Builds a key from selected columns of source's current page entry; the whole result, row id
   * included, counts as key.
   */
  final void setKeyFrom(KeyRow source, RowVariant[] variants, int[] columnIndexes) throws DataSetException {
    writePos = writeFromRow(source, variants, columnIndexes, buffer, 0);
    keyEnd = writePos;
  }

  /**
   * Copies each selected value from the source entry using the offsets stored in variants, then
   * appends the row id as a sized compact long. Keys built from equal values still differ by row
   * id, and keyCount counts that id as one more column.
   */
  final int writeFromRow(KeyRow source, RowVariant[] variants, int[] columnIndexes, byte[] dest, int offset) throws DataSetException {
    keyCount = columnIndexes.length;
    source.page.seekByte(0, 0);
    byte[] buf = source.page.currentBuf;
    // srcOffset is relative to the entry, so bufOffset + srcOffset is its position in the page
    // buffer.
    int bufOffset = source.page.currentOffset;
    long row = source.getInternalRow(0);
    for (int i = 0; i < keyCount; i++) {
      int index = columnIndexes[i];
      int srcOffset = variants[index].offset;
      offset += columns[i].copyValue(row, source.columns[index + source.firstColumn], buf, srcOffset, bufOffset + srcOffset, dest, offset);
    }
    int len = NumberCodec.writeCompactLongSized(dest, offset, row);
    keyCount++;
    return offset + len;
  }

  /**
   * Like writeFromRow but reads from backup's buffer, whose front holds a packed row id.
   */
  final void rebuildFrom(KeyRow backup, RowVariant[] lookupValues, int[] primaryIndex) throws DataSetException {
    byte[] source = backup.buffer;
    int sourceStart = 0;
    keyCount = primaryIndex.length;
    writePos = 0;
    long row = NumberCodec.readCompactLong(source, 0);
    for (int i = 0; i < keyCount; i++) {
      int index = primaryIndex[i];
      int srcOffset = lookupValues[index].offset;
      writePos += columns[i].copyValue(row, backup.columns[index + backup.firstColumn], source, srcOffset, sourceStart + srcOffset, buffer, writePos);
    }
    // Copies the header bytes of backup after the values and repeats its first byte once more;
    // with a header of 3 bytes keyEnd ends 4 bytes past the values.
    int len = (source[0] & 0x1F) + 1;
    copyBytes(source, 0, buffer, writePos, len);
    ++keyCount;
    buffer[writePos + len] = buffer[writePos];
    keyEnd = writePos += len + 1;
  }

  final void resetCompare() {
    prevMatchPos = matchPos = 0;
  }

  /**
   * Compares buffer from position against buf, stopping at keyEnd; the first differing byte
   * decides by unsigned value, GREATER when this key's byte is larger and LESS otherwise.
   */
  final int compareKeyBytes(int position, byte[] buf, int offset, int length) {
    prevMatchPos = matchPos;
    matchPos = position;
    int end = matchPos + length;
    if (end > keyEnd)
      end = keyEnd;
    while (matchPos < end) {
      if (buffer[matchPos] != buf[offset]) {
        return (((buffer[matchPos] & 0xFF) - (buf[offset] & 0xFF) > 0) ? GREATER : LESS);
      }
      ++matchPos;
      ++offset;
    }
    // With keyEnd 5, position 3 and length 4, only bytes 3 and 4 are compared; if they agree and
    // the key has fewer columns than keyColumnCount the result is PARTIAL.
    if (position + length > keyEnd && keyCount < keyColumnCount)
      return PARTIAL;
    else
      return MATCH_PREFIX;
  }

  /**
   * Checks a stored row at offset against the values encoded by encodeColumns and returns 0 on a
   * match or -1 otherwise. Positions only move forward from slot, so it expects keyIndexes in
   * ascending column order.
   */
  final int validateKey(byte[] buf, int offset, int pageEnd) throws DataSetException {
    int pos, tag, storedLen;
    int firstVar = -1;
    int varBufPos = -1;
    int rowStart = offset;
    int slot = 0;
    if (packed) {
      // skip the packed row header
      offset += 1 + (buf[offset] & 0x1F) + 2;
    }
    pos = offset;
    for (int j = 0; j < keyIndexes.length; j++) {
      int k = keyIndexes[j];
      ValueCodec2 key = columns[k + firstColumn];
      // Column 0 starts right at pos, so nothing is skipped for it.
      if (k > 0) {
        if (packed && (k > 7) && (k > slot + 7)) {
          slot = k & 0xFFFFFFF8; // round down to an octet boundary
          // read the column position from the offset block
          int idx = pageEnd - (slot >> 2);
          pos = (((buf[idx] & 0xFF) << 8) | (buf[++idx] & 0xFF)) + rowStart;
        }
        for (; slot < k; slot++)
          pos += columns[slot + firstColumn].skip(buf, pos);
      }
      tag = key.readTag(buf, pos);
      // The stored tag must equal the codec's, except for the last requested column.
      if (key.tagValue == tag || key.marker == lastKeyColumn) {
        if (tag == 8) {
          storedLen = VariantCodec.readInt(buf, pos);
          if (storedLen != key.valueLength) {
            if (key.marker != lastKeyColumn)
              return -1;
            // The last requested column may hold a longer stored value than the search value,
            // never a shorter one.
            if (storedLen < key.valueLength)
              return -1;
          }
          if (firstVar == -1) {
            firstVar = j;
            varBufPos = pos;
          }
        } else {
          int keyLen = key.valueLength;
          int idx = key.valueStart - 1;
          byte[] keyBuf = key.buffer;
          int valuePos;
          if (tag == 16) {
            storedLen = VariantCodec.readShort(buf, pos);
            // valuePos is one before the first byte because the compare loops pre-increment.
            valuePos = pos + 3 - 1;
          } else if (tag == 0) {
            // The stored string ends at its two zero bytes.
            storedLen = key.skip(buf, pos) - 3;
            valuePos = pos;
          } else if (tag == 144) {
            // For tag 144 the stored length is taken to equal the search length.
            storedLen = keyLen;
            valuePos = pos - 1;
          } else {
            storedLen = buf[pos] & 0x1F;
            valuePos = pos;
          }
          if (key.isVariableLength()) {
            if (storedLen != keyLen && (key.marker != lastKeyColumn || keyLen > storedLen))
              return -1; // all requested columns must be present, other than
            // the last one, which may be abbreviated
            if (key.isVariableLength() && caseInsensitive) {
              // resetCollation always returns true, so the collated compare always runs here from
              // a fresh state.
              if (resetCollation(true) &&
                  !matchCollated(key.hasValue, buf, valuePos, buffer, idx, keyLen))
                return -1;
            } else {
              keyLen++;
              while (--keyLen > 0) {
                if (buf[++valuePos] != buffer[++idx])
                  return -1;
              }
            }
          } else {
            if (storedLen != keyLen)
              return -1; // all fixed length columns must be present
            keyLen++;
            while (--keyLen > 0) {
              if (buf[++valuePos] != keyBuf[++idx])
                return -1;
            }
          }
        }
      } else
        return -1; // key type does not match stored variant type
    }
    if (firstVar != -1) {
      // check the remaining tag 8 columns through the storage
      pos = varBufPos;
      // Separately stored values are checked with the row id of the stored row.
      long blobRow = getInternalRow(buf, rowStart);
      slot = keyIndexes[firstVar];
      for (int j = firstVar; j < keyIndexes.length; j++) {
        int k = keyIndexes[j];
        ValueCodec2 key = columns[k + firstColumn];
        if (j > firstVar) {
          if (packed && (k > 7) && (k > slot + 7)) {
            slot = k & 0xFFFFFFF8; // round down to an octet boundary
            int idx = pageEnd - (slot >> 2);
            pos = (((buf[idx] & 0xFF) << 8) | (buf[++idx] & 0xFF)) + rowStart;
          }
          for (; slot < k; slot++)
            pos += columns[slot + firstColumn].skip(buf, pos);
        }
        int column = k + firstColumn;
        if (buf[pos] == 8) {
          // Any tag 8 value that storage.writeChunks does not confirm fails the whole match.
          if (!storage.writeChunks(key, key.buffer, key.valueStart, key.valueLength, blobRow, column, caseInsensitive))
            return -1;
        }
      }
    }
    return 0;
  }

  /**
   * Positions the page on the column and compares len bytes of it with buf.
   */
  final boolean matchValue(ValueCodec2 key, int column, byte[] buf, int offset, int len, boolean caseInsensitive) {
    page.seekByte(columnOffset(column), len);
    byte[] page_buf = page.currentBuf;
    int idx = page.currentOffset;
    if (key.isVariableLength() && caseInsensitive) {
      if (ignoreCase)
        resetCollation(false);
      // Offsets are passed one lower because matchCollated pre-increments.
      return matchCollated(key.hasValue, page_buf, idx - 1, buf, offset - 1, len);
    } else {
      len++;
      --idx; --offset;
      while (--len > 0) {
        if (page_buf[++idx] != buf[++offset])
          return false;
      }
    }
    return true;
  }

  /**
   * s1 is read with offset1 and s2 with offset2. Collation state is kept across calls, so callers
   * must call resetCollation before a new value.
   */
  private final boolean matchCollated(boolean useKeyCodec, byte[] s2, int offset2, byte[] s1, int offset1, int len) {
    byte ch1, ch2;
    if (useKeyCodec) {
      // compare ignoring the case of ASCII letters
      len++;
      while (--len > 0) {
        ch1 = s1[++offset1];
        ch2 = s2[++offset2];
        if (ch1 != ch2) {
          // Only ASCII a to z fold; 'a' (97) with bit 0x20 cleared becomes 'A' (65).
          if (ch1 >= 97 && ch1 <= 122)
            ch1 &= ~0x0020;
          if (ch2 >= 97 && ch2 <= 122)
            ch2 &= ~0x0020;
          if (ch1 != ch2)
            return false;
        }
      }
    } else if (keyKind == -16377) {
      len++;
      while (--len > 0) {
        ch1 = s1[++offset1];
        ch2 = s2[++offset2];
        if (ch1 != ch2) {
          // A mismatch counts as a match only where s1 has two zero bytes.
          if (s1[offset1] != 0 || s1[offset1 + 1] != 0)
            return false;
          else
            return true;
        }
      }
    } else {
      // a byte of -1 introduces a two byte character
      offset1++;
      int startOffset1 = offset1;
      offset2++;
      int startOffset2 = offset2;
      char c1, c2;
      while ((offset1 - startOffset1) < len && (offset2 - startOffset2) < len) {
        switch (upperState) {
          case -1: {
            // Until a -1 byte, s1 holds one byte per character; after it, pairs.
            if (s1[offset1] != -1) {
              c1 = readChar(s1, offset1, 1);
              offset1++;
              break;
            }
            if (++offset1 < startOffset1 + len - 1) {
              c1 = readChar(s1, offset1, 2);
              offset1++;
              offset1++;
              upperState = 0;
              break;
            } else
              return true;
          }
          case 0:
            if (offset1 < startOffset1 + len - 1) {
              c1 = readChar(s1, offset1, 2);
              offset1++;
              offset1++;
              break;
            }
            return true;
          default:
            c1 = 0; // keeps c1 definitely assigned
            break;
        }
        switch (lowerState) {
          case -1: {
            if (s2[offset2] != -1) {
              // A wide s1 character cannot equal a single-byte s2 one.
              if (c1 >= 0xff)
                return false;
              c2 = readChar(s2, offset2, 1);
              offset2++;
              break;
            }
            if (c1 < 0xff)
              return false;
            if (++offset2 < startOffset2 + len - 1) {
              c2 = readChar(s2, offset2, 2);
              offset2++;
              offset2++;
              lowerState = 0;
              break;
            } else if (offset2 == startOffset2 + len - 1) {
              // keep the first byte for the next call
              pendingByte = s2[offset2];
              lowerState = 1;
              return true;
            } else
            {
              lowerState = 0;
              return true;
            }
          }
          // Past the marker on both sides every char is a pair, whatever its value.
          case 0:
            if (offset2 < startOffset2 + len - 1) {
              c2 = readChar(s2, offset2, 2);
              offset2 += 2;
              break;
            } else {
              // keep the first byte for the next call
              pendingByte = s2[offset2];
              lowerState = 1;
              return true;
            }
          case 1:
            // Joins the byte kept from the previous call with the current byte.
            c2 = readChar(s2, offset2, 3);
            offset2++;
            lowerState = 0;
            break;
          default:
            c2 = 0; // keeps c2 definitely assigned
            break;
        }
        if (c1 != c2) {
          // Characters differing only by case still match.
          if (Character.toUpperCase(c1) != Character.toUpperCase(c2)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Mode 1 reads one byte, mode 2 a big-endian pair, mode 3 pendingByte as high byte with the
   * current byte; pendingByte 0x01 and byte 0x41 give 0x0141.
   */
  private char readChar(byte[] buf, int offset, int encState) {
    char c;
    switch (encState) {
      case 1:
        c = (char) (buf[offset] & 0xFF);
        break;
      case 2:
        c = (char) ((char) (buf[offset] & 0xFF) << 8);
        c |= (char) (buf[++offset] & 0xFF);
        break;
      case 3:
        c = (char) ((char) (pendingByte & 0xFF) << 8);
        c |= (char) (buf[offset] & 0xFF);
        break;
      default:
        c = 0;
        break;
    }
    return c;
  }

  /**
   * Stores the argument in ignoreCase and restarts both sides before a -1 marker.
   */
  final boolean resetCollation(boolean caseSensitive) {
    upperState = lowerState = -1;
    ignoreCase = caseSensitive;
    pendingByte = 0;
    return true;
  }

  final void copyKeyInto(BlobOutputStream bos) {
    // Hands over buffer with keyEnd as the length.
    bos.setBuffer(buffer, keyEnd);
  }

  final void copyValueTo(int column, BlobInputStream bis, int offset) {
    // Positions the page on the column's first byte before the stream takes the chunk.
    page.seekByte(columnOffset(column), 1);
    bis.setChunk(page, offset);
  }

  final void noOp() {}

  final void setChildPage(int childPage) {
    this.childPage = childPage;
  }

  final int getChildPage() {
    return childPage;
  }

  final void clearChildPage() {
    childPage = 0;
  }

  /**
   * Stream values match only when they are the same stream object; other types use Variant.equals.
   */
  private final boolean equals(Variant source, Variant target) {
    if (source.getType() == Variant.INPUTSTREAM) {
      return (source.getInputStream() == target.getInputStream());
    } else {
      return source.equals(target);
    }
  }

  /**
   * Copies shorter than 30 bytes go through a byte loop, except same-array copies whose source is
   * at or after the destination; all others use System.arraycopy.
   */
  static void copyBytes(byte[] source, int sourceIndex, byte[] dest, int destIndex, int length) {
    if (length < 30 && (source != dest || sourceIndex < destIndex)) {
      --destIndex;
      --sourceIndex;
      ++length;
      while (--length > 0)
        dest[++destIndex] = source[++sourceIndex];
    } else
      System.arraycopy(source, sourceIndex, dest, destIndex, length);
  }

  /**
   * Builds the updated row in updateState.buffer. The header is copied with the handle replaced by
   * newStatus. Unchanged columns are copied as they are, and changed ones are re-encoded.
   */
  final void applyUpdates() throws DataSetException {
    inWrite = true;
    // currentRow lets codecs store replaced large values under the updated row.
    currentRow = getInternalRow(0);
    int validLen = updateState.rowVariants.length;
    int pos = page.readFieldLength();
    int offset = pos + 2;
    copyBytes(page.currentBuf, page.currentOffset, updateState.buffer, 0, offset);
    NumberCodec.writeShort(updateState.buffer, pos, updateState.newStatus);
    updateState.position = offset;
    for (int i = 0; i < validLen; i++) {
      int len = columns[firstColumn + i].getSkipLength(offset);
      page.seekByte(offset, len);
      RowVariant rowVariant = updateState.rowVariants[i];
      rowVariant.offset = updateState.position;
      // Records every eighth column start of the new row, as setKey does.
      if (i > 7 && (i & 7) == 0) {
        // save offsets to each 8th column. write later in trailing header.
        offsets[i >> 3] = updateState.position;
      }
      if (!rowVariant.changed) {
        copyBytes(page.currentBuf, page.currentOffset, updateState.buffer, updateState.position, len);
        updateState.position += len;
      } else {
        // A changed column whose old value is stored separately has it moved in storage before the
        // new value is encoded.
        if (columns[firstColumn + i].isStoredAt(page.currentBuf, page.currentOffset)) {
          pos = VariantCodec.readInt(page.currentBuf, page.currentOffset);
          storage.move(currentRow, firstColumn + i, pos);
        }
        updateState.position += columns[firstColumn + i].set(updateState.buffer, updateState.position, updateState.rowVariants[i]);
      }
      offset += len;
    }
    if (validLen > 7) {
      updateState.position = writeOffsets(updateState.buffer, updateState.position);
    }
    inWrite = false;
  }

  /**
   * Writes offsets from the last slot down to slot 1, high byte first, so slot i ends 2 * i bytes
   * before the returned end. Three slots give 4 bytes, slot 2 then slot 1; positions are kept in
   * 16 bits.
   */
  final int writeOffsets(byte[] buf, int offset) {
    int columnPos;
    for (int i = offsets.length; --i > 0; ) {
      columnPos = offsets[i];
      buf[offset] = (byte) (columnPos >> 8);
      ++offset;
      buf[offset] = (byte) columnPos;
      ++offset;
    }
    return offset;
  }

  final void setSortOrder(int options, int lastRequestedColumn) {
    // Bit 8 of the locate options asks for a case-insensitive match.
    caseInsensitive = ((options & 8) != 0);
    // -1 is kept unshifted; other columns become absolute indexes.
    if (lastRequestedColumn == -1) {
      lastKeyColumn = -1;
    } else {
      lastKeyColumn = lastRequestedColumn + firstColumn;
    }
  }

  /**
   * Skips the work when an update state exists but is not dirty; otherwise deletes every
   * separately stored value of the current row from firstColumn on.
   */
  final void deleteIndexedValues() throws DataSetException {
    if (updateState != null && !updateState.dirty)
      return;
    int pos;
    int i;
    if (packed) {
      pos = page.readFieldLength() + 2;
    } else
      pos = 0;
    int validLen = columns.length;
    for (i = firstColumn; i < validLen; i++) {
      int len = columns[i].getSkipLength(pos);
      page.seekByte(pos, len);
      if (columns[i].isStoredAt(page.currentBuf, page.currentOffset)) {
        int blobPos = VariantCodec.readInt(page.currentBuf, page.currentOffset);
        storage.delete(getInternalRow(0), i, blobPos);
      }
      pos += len;
    }
  }

  /**
   * column is an absolute index, with no firstColumn added.
   */
  boolean hasCollator(int column) {
    return columns[column].hasCollator();
  }

  final int getFirstColumn() {
    return firstColumn;
  }

  /**
   * Returns the row's own codec array, not a copy.
   */
  final ValueCodec2[] getKeyElements() {
    return columns;
  }
}
