package borland.datastore;

/**
 * Writes index entries into a block or into its own buffer. Variable length entries are a
 * two-byte body length, then (when prefixed) one byte counting the leading bytes shared with the
 * previous key, then the body. Fixed size entries are a child block int, a row count int and the
 * key.
 */
class BlockBuffer {
  /** Set when an entry moved to the head of a page must be written again without its prefix. */
  boolean compactMode;
  /** Size of a fixed size entry. */
  int entrySize;
  private boolean prefixed;
  private byte[] buffer;
  private int position;

  BlockBuffer(int keyLength, int rowLength, boolean sortIndex, boolean prefixed) {
    this.entrySize = keyLength + 8;
    this.prefixed = prefixed;
    this.compactMode = sortIndex || prefixed;
    // Room for two entries: a key row may run past rowLength by its column offsets.
    this.buffer = new byte[3 * (rowLength + 2)];
  }

  /**
   * Writes into buffer (set later with setBuffer when null) with the layout of model.
   */
  BlockBuffer(byte[] buffer, BlockBuffer model) {
    this.buffer = buffer;
    this.entrySize = model.entrySize;
    this.prefixed = model.prefixed;
    this.compactMode = model.compactMode;
  }

  final byte[] getBuffer() {
    return buffer;
  }

  final int getPosition() {
    return position;
  }

  final void setPosition(int position) {
    this.position = position;
  }

  final void setBuffer(byte[] buffer, int position) {
    this.buffer = buffer;
    this.position = position;
  }

  /**
   * Writes len bytes of src as a variable length entry whose first prefix bytes equal those of the
   * previous key, and returns the position after it.
   */
  final int writeBlock(byte[] src, int offset, int len, int prefix) {
    if (!prefixed)
      prefix = 0;
    else if (prefix > 255)
      prefix = 255;
    int body = len - prefix;
    NumberCodec.writeShort(buffer, position, body);
    position += 2;
    if (prefixed)
      buffer[position++] = (byte) prefix;
    System.arraycopy(src, offset + prefix, buffer, position, body);
    position += body;
    return position;
  }

  /**
   * Writes a fixed size entry at pos of dest.
   */
  final void writeHeaderAndCopy(byte[] key, int child, int rowCount, byte[] dest, int pos) {
    NumberCodec.writeInt(dest, pos, child);
    NumberCodec.writeInt(dest, pos + 4, rowCount);
    System.arraycopy(key, 0, dest, pos + 8, entrySize - 8);
  }

  /**
   * Writes a two-byte length and then len bytes of src at pos of dest.
   */
  static void writeShortBlock(byte[] src, int len, byte[] dest, int pos) {
    NumberCodec.writeShort(dest, pos, len);
    System.arraycopy(src, 0, dest, pos + 2, len);
  }
}
