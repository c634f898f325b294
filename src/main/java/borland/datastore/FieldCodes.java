package borland.datastore;

class FieldCodes {
  static final int WIDTH_A = 4;
  static final int WIDTH_B = 4;
  static final int WIDTH_C = 8;
  static final int STEP_A = 3;
  static final int STEP_B = 2;

  static final int WIDTH_D = 8;
  static final int STEP_C = 2;

  //
  // Gives the longest row for a block of blockSize bytes past 49, shifted down by two or up by three
  //
  static final int maxRowLength(int blockSize, boolean ths) {
    // Example: 56 gives (56-50)/3 = 2, then 0 when ths is set and 5 otherwise.
    int maxLength = (blockSize - 1 - 49) / STEP_A;
    if (ths) {
      maxLength -= 2;
    } else {
      maxLength += 3;
    }
    return maxLength;
  }
}
