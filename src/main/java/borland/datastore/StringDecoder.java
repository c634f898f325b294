package borland.datastore;

// Bytes are read as Latin-1 until a 0xFF marker; after it, characters come as big-endian pairs.
class StringDecoder
{
  private int capacity;
  private int lastIndex;
  private char[] buffer;
  private boolean stopOnZero;
  private boolean wide;

  /**
   * A size below 1 falls back to the default. Size 10 gives 1 + 2 * 10 = 21.
   */
  static int computeCapacity(int size, int defaultSize)
  {
    if (size < 1)
      size = defaultSize;
    return 1 + 2 * size;
  }

  StringDecoder(boolean stopOnZero)
  {
    this.stopOnZero = stopOnZero;
    reset();
    allocate();
  }

  /**
   * lastIndex is the index of the last stored char, so -1 means empty.
   */
  void reset()
  {
    this.lastIndex = -1; this.wide = false;
  }

  /**
   * Returns true once a terminator is seen: a zero byte when stopOnZero is set, or a zero char
   * after the marker. The wide flag keeps later calls in two-byte mode.
   */
  boolean decode(byte[] bytes, int offset, int count)
  {
    int end = offset + count;

    if (this.wide)
      return decodeWide(bytes, offset, end);
    offset--;
    while (++offset < end) {
      byte b = bytes[offset];
      if ((b == 0) && (this.stopOnZero))
        return true;
      if (b != -1) {
        if (++this.lastIndex >= this.capacity) {
          grow(this.capacity * 2);
        }
        this.buffer[this.lastIndex] = ((char)(b & 0xFF));
      } else {
        this.wide = true;
        return decodeWide(bytes, offset + 1, end);
      }
    }
    return false;
  }

  /**
   * Each char is two bytes, high byte first: 0x00 0x41 gives 'A'.
   */
  private boolean decodeWide(byte[] bytes, int offset, int end)
  {
    offset--;
    while (++offset < end) {
      char c = (char)(bytes[offset] & 0xFF);
      c = (char)(c << 8);
      c = (char)(c | bytes[(++offset)] & 0xFF);
      if (c == 0) {
        return true;
      }
      if (++this.lastIndex >= this.capacity) {
        grow(this.capacity * 2);
      }
      this.buffer[this.lastIndex] = c;
    }
    return false;
  }

  private void allocate()
  {
    this.capacity = 64;
    this.buffer = new char[this.capacity];
  }

  private void grow(int newCapacity)
  {
    if (this.capacity < newCapacity) {
      this.capacity = newCapacity;
      char[] newBuffer = new char[newCapacity];
      System.arraycopy(this.buffer, 0, newBuffer, 0, this.lastIndex);
      this.buffer = newBuffer;
    }
  }

  /**
   * Takes lastIndex + 1 chars because lastIndex is an index, then resets for the next string.
   */
  final String takeString()
  {
    String result = new String(this.buffer, 0, this.lastIndex + 1);
    reset();
    return result;
  }
}
