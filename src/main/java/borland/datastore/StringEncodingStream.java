package borland.datastore;

import java.io.IOException;
import java.io.InputStream;

class StringEncodingStream extends InputStream
{
  int end;
  byte[] buffer;
  int capacity = -1;
  int position;

  public int read() throws IOException {
    if (this.position >= this.end) {
      return -1;
    }
    return this.buffer[this.position++] & 0xFF;
  }

  public int available()
    throws IOException
  {
    return this.end - this.position;
  }

  /**
   * Returns -1 when nothing is left; a count of 0 reads nothing and returns 0.
   */
  public int read(byte[] bytes, int offset, int count) throws IOException
  {
    if (count > this.end - this.position)
      count = this.end - this.position;
    if (count < 1) {
      return count == 0 && this.position < this.end ? 0 : -1;
    }
    System.arraycopy(this.buffer, this.position, bytes, offset, count);
    this.position += count;
    return count;
  }

  /**
   * Unread bytes move to the start of the new buffer, and position becomes 0.
   */
  private void grow(byte[] source, int newCapacity)
  {
    if (this.capacity < newCapacity)
    {
      this.capacity = newCapacity;
      this.buffer = new byte[newCapacity];
    }
    // What was written moves to the own buffer whenever it is elsewhere, whatever the size.
    if (source != this.buffer)
    {
      if (source != null)
        System.arraycopy(source, this.position, this.buffer, 0, 1 + this.end - this.position);
      this.end -= this.position;
      this.position = 0;
    }
  }

  /**
   * Hands the buffer to the caller. A capacity of -1 makes the next grow allocate a fresh one, so
   * the handed buffer is not written again.
   */
  final byte[] takeBuffer()
  {
    this.capacity = -1;
    byte[] result = this.buffer;
    this.buffer = null;
    return result;
  }

  // Writes one byte per char; from the first char at or above 0xFF on, a 0xFF marker
  // is written and the rest of the string follows as big-endian char pairs.
  // Returns true when the output went to this stream's own buffer.
  final boolean encode(String value, byte[] bytes, int offset, int limit, boolean terminate)
  {
    // During the loop, end points at the last written byte because writes pre-increment. The final
    // + 1 turns it into an exclusive end, so available() gives the bytes written.
    this.position = offset; this.end = offset;
    int remaining = value.length();
    int total = value.length();

    // Text with more chars than the limit, counting the terminator when one is written, goes to
    // this stream's own buffer, sized to the char count and that terminator.
    if (remaining + (terminate ? 1 : 0) > limit) {
      grow(bytes, remaining + (terminate ? 1 : 0));
      bytes = this.buffer;
      limit = this.capacity;
    }

    this.end -= 1;
    remaining++;
    int index = -1;
    remaining--;
    while (remaining > 0) {
      char c = value.charAt(++index);
      // The threshold includes 0xFF itself, because a 0xFF byte is read back as the marker.
      if (c >= 0xFF)
      {
        int needed = total + remaining + 1 + (terminate ? 2 : 0);
        if (needed > limit) {
          grow(bytes, needed);
          bytes = this.buffer;
        }
        bytes[(++this.end)] = -1;
        remaining++;
        index--;
        remaining--;
        while (remaining > 0) {
          c = value.charAt(++index);
          bytes[(++this.end)] = (byte)(c >> 8);
          bytes[(++this.end)] = (byte)c;
          remaining--;
        }

        if (terminate) {
          bytes[(++this.end)] = 0;
          bytes[(++this.end)] = 0;
        }
        this.end += 1;
        // True tells the caller the bytes are in this stream's buffer and not in the array it
        // passed.
        return bytes == this.buffer;
      }
      bytes[(++this.end)] = (byte)c;
      remaining--;
    }
    if (terminate) {
      bytes[(++this.end)] = 0;
    }
    this.end += 1;
    return bytes == this.buffer;
  }
}
