package borland.datastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This reads through a file containing 2 byte record size entries followed by body records.
 */
class RecordFileReader {
  String        fileName;
  private static final int NOMINAL_SIZE = 16384;
  RecordFileReader chained;
  private int           bufStart, bufEnd, mark, bytesRead, minRemaining;
  private FileInputStream input;
  byte[]                readBuf;
  private byte[]        spareBuf;
  int                   recPos, recLen;

  RecordFileReader(String fileName, int minRemaining) {
    // Room before each block for a carried-over tail and its 2-byte length; with minRemaining 100
    // each block is read into offset 102.
    bufStart = minRemaining + 2;
    this.minRemaining = minRemaining;
    this.fileName = fileName;
    readBuf = new byte[bufStart+NOMINAL_SIZE];
    spareBuf = new byte[bufStart+NOMINAL_SIZE];
  }

  final void open() throws IOException {
    input = new FileInputStream(fileName);
    // This way we can use recPos-2 to recPos+recLen to get the entire record on all read
    // operations
    bytesRead = input.read(readBuf, bufStart, NOMINAL_SIZE);
    // Now establish current record size.
    // An empty file ends at 0, so the first advanceRecord reports no record.
    if ((bufEnd = bufStart + bytesRead) <= bufStart)
      bufEnd = bufStart = 0;
    recPos = bufStart+2; // record pos valid only if file has at least one record.
    recLen = (readBuf[recPos-2]&0xFF) << 8;
    recLen |= readBuf[recPos-1]&0xFF;
  }

  final void close() throws IOException {
    recPos = -1;
    bufEnd = -1;
    if (input != null) {
      input.close();
      input = null;
    }
    // Closing always deletes the file.
    new File(fileName).delete();
  }

  /**
   * Returns true if we are still looking at valid data.
   */
  final boolean advanceRecord() throws IOException {
    // When fewer than minRemaining bytes are left, carry them over in front of the next block.
    recPos += recLen+2;
    // Carry over only when the last read filled a whole block, so more data may follow. The tail
    // and its length prefix are copied to end at bufStart, making a record split between blocks
    // contiguous. A record longer than minRemaining can still run past bufEnd.
    int left = bufEnd - recPos;
    if (left < minRemaining && bytesRead == NOMINAL_SIZE) {
      spareBuf[bufStart-1] = -1; // a marker between records
      System.arraycopy(readBuf, recPos-2, spareBuf, (bufStart-left)-2, left+2);
      recPos = bufStart-left;
      // Buffers are swapped rather than reallocated.
      byte[] temp = readBuf;
      readBuf = spareBuf;
      spareBuf = temp;
      bytesRead = input.read(readBuf, bufStart, NOMINAL_SIZE);
      // again, check for end of file.
      if (bytesRead > 0)
        bufEnd = bufStart + bytesRead;
      else
        bufEnd = bufStart;
    }
    if (bufEnd <= recPos)
      return false;
    else {
      recLen = (readBuf[recPos-2]&0xFF) << 8;
      recLen |= readBuf[recPos-1]&0xFF;
      return true;
    }
  }
}
