/*
 * Appends encoded rows to the leaf blocks of a StreamDataSet index. A row is written straight into
 * the current block's buffer, or handed to the data set's addRowAppend while the writer is not yet
 * in place. init or startBlock must run first: they bind the data set's blockCursor and reset
 * pendingCount. Rows written into a block are counted in pendingCount and only reported to the
 * data set by flushPending, commitBlock or close. Once the block at rootBlock is full, the writer
 * falls back to addRowAppend and rebinds to the first leaf block.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;

//
// RowWriter writes a series of consecutive keys into index blocks. When a
// block is full, a new block is allocated and linked as the right sibling.
//

class RowWriter {
  private StreamDataSet dataSetView;

  private int blockEnd;
  private int dataEnd;
  private int headerSize;
  /**
   * Set by nextBlock. While false, post appends through the data set instead of writing into
   * blockBuffer.
   */
  private boolean inPlace;

  private IndexNode blockAccess;
  private byte[] blockBuffer;
  private int blockIndex;
  private int lastBlockIndex;
  private BlockBuffer blockWriter;

  /**
   * Rows placed in the block but not yet reported through updateKeyPosition or insertKeyAt.
   */
  private int pendingCount;
  private int maxDataEnd;

  private byte[] rowBuffer;
  byte[] buffer;
  int bufferPos;

  private KeyRow rowKey;

  final void init(StreamDataSet dataSet, int blockIndex) throws DataSetException {
    this.dataSetView = dataSet;
    this.blockIndex = blockIndex;
    this.blockAccess = dataSet.blockCursor;

    blockAccess.set(blockIndex);
    this.blockEnd = blockAccess.pageSize;
    this.dataEnd = blockAccess.dataEnd;
    this.blockBuffer = blockAccess.data;
    if (blockWriter != null)
      blockWriter.setBuffer(blockBuffer, dataEnd);

    lastBlockIndex = dataSet.rootBlock;

    rowKey = dataSet.getKey();
    // Reserves one key header at the block end. selectBuffer stops writing directly into the block
    // past this point.
    maxDataEnd = blockEnd - rowKey.getHeaderSize();
    rowBuffer = new byte[rowKey.getBuffer().length];

    inPlace = false;
    // Compressed pages use a three byte row header, others two.
    if (rowKey.page.compressed)
      headerSize = 3;
    else
      headerSize = 2;

    pendingCount = 0;
    blockAccess.page.markDirty();
  }

  final void startBlock(StreamDataSet dataSet, int blockIndex) throws DataSetException {
    blockWriter = new BlockBuffer(null, dataSet.keyEncoder);
    init(dataSet, blockIndex);
  }

  final void selectBuffer() {
    // Write directly into the block when it is in place and has room
    if (!inPlace || dataEnd >= maxDataEnd) {
      buffer = rowBuffer;
      bufferPos = 0;
    } else {
      buffer = blockBuffer;
      bufferPos = dataEnd + headerSize;
    }
  }

  /**
   * Appends one encoded row of rowLength bytes. When it does not fit: on the root block the row goes
   * through the data set's normal append and the writer rebinds to the first row index; otherwise
   * a new sibling block is started with the row at offset 27.
   */
  final void post(int rowLength) throws DataSetException {

    // Example: with blockEnd 4096, dataEnd 4000 and a two byte header, a 95 byte row needs 97
    // bytes but only 96 remain, so the overflow path runs.
    if (rowLength + headerSize > blockEnd - dataEnd) {
      if (blockIndex == lastBlockIndex) {
        rowKey.setKey(rowBuffer, 0, rowLength);
        dataSetView.addRowAppend( true);
        init(dataSetView, dataSetView.getFirstLeafBlock());
      } else {
        nextBlock();
        // The row ends after offset 27 plus its header and rowLength bytes.
        dataEnd = 27 + rowLength + headerSize;
        BlockBuffer.writeShortBlock(rowBuffer, rowLength, blockBuffer, 27);
      }
    } else if (inPlace) {
      blockBuffer[dataEnd] = (byte) (rowLength >> 8);
      blockBuffer[dataEnd + 1] = (byte) rowLength;
      // When selectBuffer chose the block itself, the row bytes are already there and only the
      // length header is written.
      if (buffer == rowBuffer)
        System.arraycopy(rowBuffer, 0, blockBuffer, dataEnd + headerSize, rowLength);
      dataEnd += rowLength + headerSize;
      pendingCount++;
    } else {
      rowKey.setKey(rowBuffer, 0, rowLength);
      dataSetView.addRowAppend( true);
      dataEnd = blockAccess.dataEnd;
    }
  }

  private final void flushPending() throws DataSetException {
    if (pendingCount > 0) {
      dataSetView.prepareWrite();
      blockAccess.set(blockIndex);
      blockAccess.page.markDirty();
      blockAccess.setDataEnd(dataEnd);
      dataSetView.writing = false;
      dataSetView.updateKeyPosition(pendingCount);
      pendingCount = 0;
    }
  }

  final void writeRaw(byte[] src, int srcOff, int srcLen, int prefixSize) throws DataSetException {
    // The unshared srcLen - prefixSize bytes plus twelve more must fit before the block end.
    // Otherwise the key goes to a new block or through addRowAppend.
    if (srcLen - prefixSize + 3 + 9 >= blockEnd - dataEnd) {
      if (!inPlace)
        flushPending();
      if (blockIndex == lastBlockIndex) {
        rowKey.setKey(src, srcOff, srcLen);
        dataSetView.addRowAppend( true);
        init(dataSetView, dataSetView.getFirstLeafBlock());
      } else {
        nextBlock();
        // A new block receives the whole key, with prefix size 0, starting at offset 27, the same
        // start post uses.
        dataEnd = 27;
        blockWriter.setBuffer(blockBuffer, dataEnd);
        blockWriter.writeBlock(src, srcOff, srcLen, 0);
        dataEnd = blockWriter.getPosition();
      }
    } else {
      blockWriter.writeBlock(src, srcOff, srcLen, prefixSize);
      dataEnd = blockWriter.getPosition();
      pendingCount++;
    }
  }

  final void close() throws DataSetException {
    if (inPlace) {
      blockAccess.setRightSibling(0);
      // The block at rootBlock is committed at index 0, and any later block at its own index.
      if (blockIndex == lastBlockIndex)
        commitBlock(0);
      else
        commitBlock(blockIndex);

    } else if (blockWriter != null)
      flushPending();
  }

  private final void nextBlock() throws DataSetException {
    // The new block is allocated first, so its index is known for the current block's right
    // sibling link.
    int newBlockIndex = dataSetView.store.allocateBlock( dataSetView);
    if (inPlace) {
      blockAccess.setDataEnd(dataEnd);
      commitBlock(blockIndex);

      dataSetView.prepareWrite();
      blockAccess.set(blockIndex);
      blockAccess.page.flags |= CacheEntry.FLAG_DIRTY;
      blockAccess.setRightSibling(newBlockIndex);
    } else {
      dataSetView.prepareWrite();
      blockAccess.set(blockIndex);
    }
    inPlace = true;
    blockAccess.page.flags |= CacheEntry.FLAG_DIRTY;
    blockAccess.setRightSibling(newBlockIndex);

    // The cursor now moves to the fresh page, which links back to the old block; blockIndex and
    // blockBuffer follow it.
    blockAccess.initializePage(newBlockIndex, true, false);
    blockAccess.setLeftSibling(blockIndex);

    blockIndex = newBlockIndex;
    blockBuffer = blockAccess.data;
    // Starts at 1 because both callers write the first row into the new block right after.
    pendingCount = 1;
  }

  private final void commitBlock(int index) throws DataSetException {
    blockAccess.page.markDirty();
    blockAccess.setDataEnd(dataEnd);
    // writing is cleared before insertKeyAt reports the block's pendingCount rows.
    dataSetView.writing = false;
    dataSetView.insertKeyAt(index, pendingCount);
    dataSetView.stateCode++;
  }
}
