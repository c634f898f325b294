/*
 * Stores stream data as rows keyed by a row address, a slot number and a chunk index, with the
 * chunk bytes in a fourth field sized to fill the rest of a block. add cuts a stream into
 * consecutive chunk rows, writeChunks compares a byte range with the stored chunks, and
 * attachEntry loads one stored chunk into a RowNode. Most methods fill the shared variants array
 * and then build a key from it; add, writeChunks, attachEntry, writeKey and deleteKey synchronize
 * on the table around that state. move hands an entry to the overflow table, and most methods call
 * open() first when the table is not yet opened.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.RowVariant;
import borland.jbcl.util.Variant;

import java.io.InputStream;

class BlobColumn extends AbstractStoreTable
{
  /**
   * Raised by attachEntry each time it overwrites the shared variants; add reads it before and
   * after setKey to know when its own key values must be set again.
   */
  private int changeCount;
  /**
   * Indexes into variants: address, slot and chunk index, with the chunk data at index
   * KEY_PART_COUNT.
   */
  private static final int KEY_PART_LONG = 0;
  static final int KEY_PART_SHORT = 1;
  private static final int KEY_PART_INT = 2;
  private static final int KEY_PART_COUNT = 3;
  private static final int KEY_SIZE = 3;
  BlobColumn next;
  /**
   * When set, move copies an entry into this table before removing it here, and delete removes
   * nothing.
   */
  BlobColumn overflow;
  /**
   * Provides the keyAppend argument for every addRowAppend call, so setOwner must run before add
   * or deleteKey.
   */
  StreamDataSet owner;

  /**
   * Sets chunkSize to the block's maximum row length minus the encoded sizes of the three key
   * codecs, then builds the chunk codec with that size; columnCount is set to the three key parts.
   */
  ValueCodec2[] createFieldTypes()
    throws DataSetException
  {
    ValueCodec2[] fieldTypes = new ValueCodec2[4];
    fieldTypes[0] = new LongColumnCodec();
    fieldTypes[1] = new ShortValueCodec();
    fieldTypes[2] = new CompactIntValue();
    // The data chunk gets what is left of a block after the three key fields.
    this.chunkSize = FieldCodes.maxRowLength(this.dataStore.getBlockSize(), true);
    // Stops before index 3 because the chunk codec is only created after chunkSize is known.
    for (int i = 0; 
      i < fieldTypes.length - 1; i++)
      this.chunkSize -= fieldTypes[i].getEncodedSize();
    fieldTypes[3] = new ChunkedInputFieldType(this.chunkSize, this.chunkSize);
    this.variants = new RowVariant[4];
    this.variants[0] = new RowVariant(Variant.LONG);
    this.variants[1] = new RowVariant(Variant.SHORT);
    this.variants[2] = new RowVariant(Variant.INT);
    this.variants[3] = new RowVariant();
    this.columnCount = KEY_PART_COUNT;
    return fieldTypes;
  }

  BlobColumn(DataStore store, int pageType, String name, int rootBlock, int rowLimit, int columnLimit, int flags)
    throws DataSetException
  {
    super(store, pageType, name, rootBlock, rowLimit, columnLimit, -16383, flags);
  }

  /**
   * Appends one row per chunk under (address, slot, 0), (address, slot, 1) and so on, and returns
   * the total of bytesRead over the stored chunks. After each setKey the data field reports how
   * much it read; the first chunk with no bytes gets no row and ends the loop. For a 10000-byte
   * stream and chunkSize 4000, chunks 0 to 2 are appended and 10000 is returned; an empty stream
   * appends nothing and returns 0.
   */
  final synchronized int add(long address, int slot, InputStream stream) throws DataSetException {
    if (!this.opened) open();
    int total = 0;
    this.variants[0].setLong(address);
    this.variants[1].setShort((short)slot);
    this.variants[3].setInputStream(stream);
    int offset = 0; int chunk = -1;
    for (; ; ) { this.variants[2].setInt(++chunk);
      int changes = this.changeCount;
      this.key.setKey(this.variants, 0, this.variants.length);
      // Key values were replaced while the chunk was stored; set them again.
      if (changes != this.changeCount)
      {
        this.variants[0].setLong(address);
        this.variants[1].setShort((short)slot);
        this.variants[3].setInputStream(stream);
      }
      if (this.dataField.bytesRead < 1)
      {
        this.variants[3].setInputStream(null);
        return total;
      }
      total += this.dataField.bytesRead;
      offset += this.chunkSize;
      this.dataSet.addRowAppend(this.owner.keyAppend);
    }
  }

  /**
   * If an overflow table exists and lacks (address, slot), the entry is loaded into a RowNode and
   * added there first, so the rows are copied before removeEntry deletes them here.
   */
  final void move(long address, int slot, int length)
    throws DataSetException
  {
    if (!this.opened) { open();
    }
    if ((this.overflow != null) && (!this.overflow.hasEntry(address, slot)))
    {
      RowNode node = new RowNode();
      node.init(this, address, slot, length);
      this.overflow.add(address, slot, node);
    }
    removeEntry(address, slot, length);
  }

  /**
   * Looks only for chunk 0, so an entry counts as present when its first chunk row exists; 513 is
   * the same findKey result that writeChunks and attachEntry test.
   */
  private final boolean hasEntry(long address, int slot) throws DataSetException
  {
    if (!this.opened) { open();
    }
    this.variants[0].setLong(address);
    this.variants[1].setShort((short)slot);
    this.variants[2].setInt(0);
    this.key.setKey(this.variants, 0, KEY_PART_COUNT);
    return this.dataSet.findKey(this.key) == 513;
  }

  final void delete(long address, int slot, int length)
    throws DataSetException
  {
    if (!this.opened) { open();
    }
    if (this.overflow == null)
      removeEntry(address, slot, length);
  }

  /**
   * Removes the entries of every slot of the row at address.
   */
  final void deleteAll(long address) throws DataSetException
  {
    if (!this.opened) { open();
    }
    this.variants[0].setLong(address);
    this.dataSet.deleteRowsByKey(this.variants, 1, true);
  }

  /**
   * Deleting by the first two key parts removes every chunk of (address, slot); the last argument
   * is true only when length exceeds one block.
   */
  private final void removeEntry(long address, int slot, int length)
    throws DataSetException
  {
    this.variants[0].setLong(address);
    this.variants[1].setShort((short)slot);
    this.dataSet.deleteRowsByKey(this.variants, 2, length > this.dataStore.getBlockSize());
  }

  /**
   * Returns true when the count bytes from offset equal the stored chunks in order from chunk 0,
   * and false on the first chunk row that is missing or does not match. A count of 0 returns true
   * without a lookup.
   */
  final synchronized boolean writeChunks(ValueCodec2 fieldType, byte[] bytes, int offset, int count, long address, int slot, boolean caseInsensitive)
    throws DataSetException
  {
    if (!this.opened) { open();
    }
    this.variants[0].setLong(address);
    this.variants[1].setShort((short)slot);
    this.variants[3].setAssignedNull();
    // The first matchValue starts the value from a reset collation state; later chunks go on.
    this.key.resetCollation(true);
    int chunk = -1;
    int end = count + offset;
    int size;
    for (; end > offset; offset += size) { this.variants[2].setInt(++chunk);
      this.key.setKey(this.variants, 0, KEY_PART_COUNT);
      if (this.dataSet.findKey(this.key) != 513) {
        return false;
      }
      size = end - offset;
      // Each chunk takes at most chunkSize bytes. For 10000 bytes and chunkSize 4000, the chunks get
      // 4000, 4000 and 2000.
      if (size > this.chunkSize) size = this.chunkSize;
      if (!this.key.matchValue(fieldType, 3, bytes, offset, size, caseInsensitive))
        return false;
    }

    return true;
  }

  /**
   * Loads the stored data of one chunk into node and records the data set's modCount and the
   * cursor's page number on it. The changeCount bump tells a running add that variants were
   * overwritten. Returns false and leaves node untouched when the row is not found.
   */
  final synchronized boolean attachEntry(RowNode node, int chunk) throws DataSetException {
    if (!this.opened) { open();
    }
    this.changeCount += 1;
    this.variants[0].setLong(node.address);
    this.variants[1].setShort((short)node.slot);
    this.variants[2].setInt(chunk);
    this.rowKey.setKey(this.variants, 0, KEY_PART_COUNT);
    if (this.dataSet.findKey(this.rowKey) != 513)
      return false;
    this.rowKey.copyValueTo(3, node, chunk);
    node.rowVersion = this.dataSet.modCount;
    node.storageCheck = this.dataSet.blockCursor.pageNumber;
    return true;
  }

  /**
   * Builds the key for the stream's address, slot and chunk and copies it into the stream.
   */
  final synchronized void writeKey(BlobOutputStream stream, int chunk) throws DataSetException
  {
    if (!this.opened) open();
    this.variants[0].setLong(stream.address);
    this.variants[1].setShort((short)stream.slot);
    this.variants[2].setInt(chunk);
    this.key.setKey(this.variants, 0, KEY_PART_COUNT);
    this.key.copyKeyInto(stream);
  }

  /**
   * Sets no key values itself: it calls advanceOffset with chunk on the key left by an earlier
   * call and then appends a row through owner.keyAppend.
   */
  final synchronized void deleteKey(int chunk)
    throws DataSetException
  {
    this.key.advanceOffset(chunk);
    this.dataSet.addRowAppend(this.owner.keyAppend);
  }

  final void setOwner(StreamDataSet streamDataSet)
  {
    this.owner = streamDataSet;
  }
}
