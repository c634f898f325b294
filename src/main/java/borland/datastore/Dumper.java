/*
 * Prints hex-and-ASCII dumps of byte, char or String data to System.out, and decodes a storage
 * block by reading flag bits from byte 9 and fixed-offset header fields through NumberCodec before
 * dumping each row. Each dump resets the shared static bufpos, prints a right-aligned offset, and
 * emits one hex value per element. Every 16 elements it flushes the matching printable-character
 * column from the static buffer or charBuffer. Byte and char dumps share bufpos, so they rely on
 * running one at a time.
 */
package borland.datastore;

public class Dumper
{

  static void dumpHeader(String pageDef, byte[] buf)
  {

    // Passing -1 makes a non-leaf block fall through to a single dump of its whole data area
    // instead of fixed-width entries.
    dumpHeader(pageDef, buf, -1); // default indexwidth
  }

  /**
   * Prints the header fields of a block, followed by its rows.
   */
  static void dumpHeader(String pageDef, byte[] buf, int indexSize)
  {
    byte type = buf[9];
    boolean packRow = (type & 0x02) == 0x02;
    boolean leaf = (type & 0x40) == 0x40;
    boolean rootBlock = (type & 0x04) == 0x04;

    // Header length depends on both the leaf and root flags, so row scanning starts at the right
    // offset for each block kind.
    int headerLen = IndexNode.dataStartFor(leaf, rootBlock);

    dump("Header", buf, 0, headerLen);

    System.out.print("Type(9):");
    if ( (type & 0x20) == 0x20)
      System.out.print("FileBlock");
    if ( (type & 0x40) == 0x40)
    {
      System.out.print("|Leaf");
      leaf = true;
    }
    if ( (type & 0x20) == 0x20)
      System.out.print("|FileBlock");
    if ( (type & 0x10) == 0x10)
      System.out.print("|DirectoryData");
    if ( (type & 0x08) == 0x08)
      System.out.print("|BlobData");
    if (rootBlock)
      System.out.print("|RootBlock");

    // Root blocks hold NextRow at offset 39 where other blocks hold Slot and Revision.
    if (rootBlock)
      System.out.print(" NextRow(39):" + NumberCodec.readLong(buf, 39));
    else
      System.out.print(" Slot(11):" + NumberCodec.readInt(buf, 11)
          + " Revision(15):" + NumberCodec.readShort(buf, 15));

    // NodeEnd is the end of the used data; both row loops stop there.
    short NodeEnd = NumberCodec.readShort(buf, 17);
    System.out.print(" NodeEnd(17):" + NodeEnd);
    if (rootBlock)
    {
      System.out.print(" RowCount(35):" + NumberCodec.readInt(buf, 35));
      System.out.print(" TreeDepth(47):" + NumberCodec.readShort(buf, 47));
      System.out.print(" LeftChildBlock(27):" + NumberCodec.readInt(buf, 27));
    }

    System.out.print(" LeftSib(19):" + NumberCodec.readInt(buf, 19));
    System.out.print(" RightSib(23):" + NumberCodec.readInt(buf, 23));
    System.out.println(" packRow==" + packRow);

    int offs = headerLen;
    int rowcounter = 0;

    if (leaf)
    {
      while (offs < NodeEnd)
      {
        int rowOffs = offs;

        // Two-byte big-endian length prefix, for example bytes 0x01 0x2C give 300.
        int rowLen = ( (buf[offs++] & 0xff) << 8) | (buf[offs++] & 0xff);
        // Packed rows carry one extra byte after the length, which is consumed here so the row
        // data starts after it.
        if (packRow)
        {
          System.out.println("Packed:" + (buf[offs++] & 0xff));
        }
        // The dump starts at the length prefix: with rowLen 10 and packRow set, offs is rowOffs +
        // 3, so 13 bytes are shown.
        dump("Row " + rowcounter, buf, rowOffs, rowLen + offs - rowOffs);
        offs += rowLen;
        rowcounter++;
      }
    }
    else if (indexSize < 1)
    {
      dump("No IndexWidth specified: ", buf, offs, NodeEnd - offs);
    }
    else
    {
      // Without leaf rows, entries are read as fixed indexSize slices until NodeEnd.
      while (offs < NodeEnd)
      {
        dump("Row " + rowcounter, buf, offs, indexSize);
        offs += indexSize;
        rowcounter++;
      }
    }
  }

  private static byte[] buffer = new byte[16];
  private static char[] charBuffer = new char[16];
  private static int bufpos;

  public  static void dump(String message, byte[] data, int offset, int length)
  {
    // From here on length is the exclusive end index, and that end index is what the header line
    // prints.
    length += offset;

    System.out.println(message + ":  Dumping off " + offset + " len " + length);
    bufpos = 0;
    printOffset(offset);
    for (int i = offset; i < length; i++)
    {
      // On every 16th element after the first, the ASCII column is flushed and a new line begins
      // with its offset.
      if ( ( (i - offset) % 16) == 0 && i != offset)
      {
        flushLine();
        printOffset(i);
      }

      buffer[bufpos++] = data[i];

      int c = data[i] & 0xff;
      // Pads to two hex digits, so 10 prints as "0a".
      if (c < 16)
        System.out.print("0" + Integer.toString(c, 16) + " ");
      else
        System.out.print(Integer.toString(c, 16) + " ");
    }
    // Flushes the last, possibly partial, line.
    flushLine();
    System.out.println("------------");
  }

  private static void flushLine()
  {
    System.out.print("  ");
    for (int b = 0; b < bufpos; b++)
    {
      int c = buffer[b] & 0xff;
      // Only codes 33 through 126 print as themselves, so spaces and control bytes show as dots.
      if (c < 127 && c > 32)
        System.out.print( (char) c);
      else
        System.out.print(".");
    }
    bufpos = 0;
    System.out.println("");
  }

  private static void printOffset(int offset)
  {
    // Right-aligns offsets to four characters; offsets of 1000 and above print without padding.
    if (offset < 10)
      System.out.print("   " + offset);
    else if (offset < 100)
      System.out.print("  " + offset);
    else if (offset < 1000)
      System.out.print(" " + offset);
    else
      System.out.print("" + offset);
    System.out.print("  ");
  }

  public static void dump(String message, String data, int offset, int length)
  {
    // offset and length index into the string's characters.
    char chars[] = new char[data.length()];
    data.getChars(0, chars.length, chars, 0);
    dump(message, chars, offset, length);
  }

  static void dump(String message, char[] data, int offset, int length)
  {
    length += offset;

    System.out.println(message + ":  Dumping off " + offset + " len " + length);
    bufpos = 0;
    printOffset(offset);
    for (int i = offset; i < length; i++)
    {
      if ( ( (i - offset) % 16) == 0 && i != offset)
      {
        flushCharLine();
        printOffset(i);
      }

      charBuffer[bufpos++] = data[i];

      // Chars print as up to four hex digits, but only values below 16 are padded, so column
      // widths vary.
      int c = data[i] & 0xffff;
      if (c < 16)
        System.out.print("0" + Integer.toString(c, 16) + " ");
      else
        System.out.print(Integer.toString(c, 16) + " ");
    }
    flushCharLine();
    System.out.println("------------");
  }

  private static void flushCharLine()
  {
    System.out.print("  ");
    for (int b = 0; b < bufpos; b++)
    {
      int c = charBuffer[b] & 0xffff;
      if (c < 127 && c > 32)
        System.out.print( (char) c);
      else
        System.out.print(".");
    }
    bufpos = 0;
    System.out.println("");
  }
}
