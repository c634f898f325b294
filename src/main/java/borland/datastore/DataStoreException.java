package borland.datastore;

import borland.jbcl.dataset.Column;
import borland.jbcl.dataset.DataSetException;

/**
 * Exception subclass for data store data access exceptions. This class defines
 * the errors codes thrown by the data store.
 *
 */
public class DataStoreException extends DataSetException {

  /**
   * Every code is an offset from 2048; e.g. DUPLICATE_KEY is 2052. Codes are compared as plain
   * ints, so two constants with the same offset cannot be told apart.
   */
  private static final int ERROR_BASE = 2048;

  /**
   * The name of the data store must be set so that it can be opened or created.
   */
  public static final int STORE_NAME_NOT_SET = ERROR_BASE + 1;

  /**
   * An insert of a row or modification of a key value to an existing key value was attempted, but
   * a key with that value already exists.
   */
  public static final int DUPLICATE_KEY = ERROR_BASE + 4;

  /**
   * An invalid key column was specified.
   */
  public static final int INVALID_KEY_COLUMN = ERROR_BASE + 5;

  /**
   * A row is too long to fit within a block for the current block size.
   */
  public static final int ROW_TOO_WIDE = ERROR_BASE + 6;

  /**
   * A java I/O exception occurred reading or writing bytes from the underlying file.
   */
  public static final int IO_EXCEPTION = ERROR_BASE + 7;

  /**
   * The DataSet is already opened.
   */
  public static final int DATASET_ALREADY_OPEN = ERROR_BASE + 8;

  /**
   * The DataSet cannot be restructured.
   */
  public static final int CANNOT_RESTRUCTURE = ERROR_BASE + 8;

  /**
   * This column is in need of being restructured.
   */
  public static final int COLUMN_NEEDS_RESTRUCTURE = ERROR_BASE + 9;

  /**
   * An operation was attempted that required the DataStore to be open, but the DataStore
   * was not open.
   */
  public static final int DATASTORE_NOT_OPEN = ERROR_BASE + 10;

  /**
   * A data store file was not found.
   */
  public static final int DATASTORE_NOT_FOUND = ERROR_BASE + 11;

  /**
   * A data store file exists, but it is not a valid data store.
   */
  public static final int DATASTORE_INVALID = ERROR_BASE + 12;

  /**
   * An update of the data store failed.
   */
  public static final int UPDATE_FAILED = ERROR_BASE + 13;

  /**
   * A stream open was attempted when an input or output stream was already open.
   */
  public static final int STREAM_OPEN_TWICE = ERROR_BASE + 14;

  /**
   * A name that must be unique is already in use.
   */
  public static final int NAME_NOT_UNIQUE = ERROR_BASE + 15;

  /**
   * An operation was attempted that is not supported by this data store.
   */
  public static final int STORE_OPERATION_UNSUPPORTED = ERROR_BASE + 16;

  /**
   * A DataStore with that name already exists.
   */
  public static final int DATASTORE_EXISTS = ERROR_BASE + 17;

  /**
   * The datastore is already open.
   */
  public static final int DATASTORE_OPEN = ERROR_BASE + 19;

  /**
   * An operation to open or close the data store failed.
   */
  public static final int OPEN_CLOSE_FAILED = ERROR_BASE + 20;

  /**
   * The current transaction operation is invalid.
   */
  public static final int INVALID_TRANSACTION_OPERATION = ERROR_BASE + 21;

  /**
   * Writing blocks of the data store failed.
   */
  public static final int WRITE_BLOCK_ERROR = ERROR_BASE + 22;

  /**
   * Reading blocks of the data store failed.
   */
  public static final int READ_BLOCK_ERROR = ERROR_BASE + 23;
  /**
   * Declared out of order; offset 40 makes it 2088, the highest code here.
   */
  public static final int READ_ONLY = ERROR_BASE + 40;

  /**
   * The requested aggregate operator was not found.
   */
  public static final int AGG_OPERATOR_NOT_FOUND = ERROR_BASE + 24;

  /**
   * The data store directory attributes are invalid.
   */
  public static final int INVALID_DIRECTORY_ATTRIBUTES = AGG_OPERATOR_NOT_FOUND;

  /**
   * An operation was canceled.
   */
  public static final int OPERATION_CANCELED = ERROR_BASE + 25;

  /**
   * Restructure would cause data loss.
   */
  public static final int RESTRUCTURE_DATA_LOSS = ERROR_BASE + 26;

  /**
   * Restructure would cause precision loss.
   */
  public static final int RESTRUCTURE_PRECISION_LOSS = ERROR_BASE + 27;

  /**
   * Column parse failed on restructure.
   */
  public static final int RESTRUCTURE_PARSE_ERROR = ERROR_BASE + 28;
  /**
   * A BigDecimal exceeded the maximum precision that can
   * be stored.
   */
  public static final int BIGDECIMAL_PRECISION_ERROR = ERROR_BASE + 29;

  /**
   * Attempted to open a datastore that is already open.
   */
  public static final int DATASTORE_ALREADY_OPEN = ERROR_BASE + 30;

  /**
   * An operation was attempted requring an open stream, but none was opened.
   */
  public static final int STREAM_CLOSED = ERROR_BASE + 31;

  /**
   * An error occured creating or writing a new file.
   */
  public static final int CANT_CREATE_OPEN_FILE = ERROR_BASE + 32;

  /**
   * File not found.
   */
  public static final int FILE_NOT_FOUND = ERROR_BASE + 33;

  /**
   * Attempted to open a database file with a newer
   * version of the database engine.
   */
  public static final int NEWER_VERSION = ERROR_BASE + 34;

  /**
   * A DataSet with that name already exists.
   */
  public static final int DATASET_EXISTS = ERROR_BASE + 35;

  /**
   * The file already exists.
   */
  public static final int FILE_EXISTS = ERROR_BASE + 36;

  /**
   * Attempted to perform an operation while the
   * DataStore is currently open for recovery.
   */
  public static final int RECOVERY_MANAGER_OPEN = ERROR_BASE + 37;

  /**
   * The row could not be found in the DataSet.
   *
   * Parameter 1: The requested row.
   */
  public static final int ROW_NOT_FOUND = ERROR_BASE + 38;

  /**
   * Offset 39, so 2087.
   */
  public static final int TOO_MANY_ERRORS = ERROR_BASE + 39;

  /** Helpers */

  static final void throwOperationCanceled() throws DataStoreException {
    // Every helper below throws a new DataStoreException and never returns normally. Message text
    // comes from DataStoreMessages by index, some with arguments formatted in.
    throwError(OPERATION_CANCELED, DataStoreMessages.getString(28));
  }

  static final void throwBigDecimalPrecision(int precision) throws DataStoreException {
    // The precision is passed as a string argument of message 25.
    throwError(BIGDECIMAL_PRECISION_ERROR,
               DataStoreMessages.format(25, Integer.toString(precision)));
  }

  static final void throwDuplicateKey() throws DataStoreException {
    throwError(DUPLICATE_KEY, DataStoreMessages.getString(1));
  }

  static final void throwColumnNeedsRestructure(Column column) throws
      DataStoreException {
    throwError(COLUMN_NEEDS_RESTRUCTURE,
               DataStoreMessages.format(5, column.getColumnName()));
  }

  static final void throwCannotRestructure() throws DataStoreException {
    // Reports CANNOT_RESTRUCTURE, whose value is the same as DATASET_ALREADY_OPEN, so callers see
    // 2056 either way.
    throwError(CANNOT_RESTRUCTURE, DataStoreMessages.getString(3));
  }

  static final void throwInvalidKeyColumn() throws DataStoreException {
    throwError(INVALID_KEY_COLUMN, DataStoreMessages.getString(2));
  }

  static final void throwStoreNameNotSet() throws DataStoreException {
    throwError(STORE_NAME_NOT_SET, DataStoreMessages.getString(0));
  }

  static final void throwRowTooWide() throws DataStoreException {
    throwError(ROW_TOO_WIDE, DataStoreMessages.getString(20));
  }

  static final void throwNameNotUnique(String name) throws DataStoreException {
    throwError(NAME_NOT_UNIQUE, DataStoreMessages.format(12, name));
  }

  static final void throwWriteBlockError(String errorPrefix) throws DataStoreException {
    // Shares WRITE_BLOCK_ERROR with throwWriteBlockFailed; only the message, 21 versus 22,
    // differs, so the code alone cannot separate them.
    throwError(WRITE_BLOCK_ERROR, DataStoreMessages.format(21, errorPrefix));
  }

  static final void throwWriteBlockFailed(String errorPrefix) throws DataStoreException {
    throwError(WRITE_BLOCK_ERROR, DataStoreMessages.format(22, errorPrefix));
  }

  static final void throwReadOnly(String dsName) throws DataStoreException {
    throwError(READ_ONLY, DataStoreMessages.format(43, dsName));
  }

  /**
   * The only public helper, callable from outside the package.
   */
  public static final void tooManyErrors() throws DataStoreException {
    throwError(TOO_MANY_ERRORS, DataStoreMessages.getString(6));
  }

  static final void throwRowNotFound(long requestedRow) throws DataStoreException {
    // The row number is boxed because format takes an object argument.
    throwError(ROW_NOT_FOUND, DataStoreMessages.format(29, new Long(requestedRow)));
  }

  static final void throwAggOperatorNotFound(String method) throws DataStoreException {
    throwError(AGG_OPERATOR_NOT_FOUND, DataStoreMessages.format(23, method));
  }

  static final void throwInvalidDirectoryAttributes(String dir) throws
      DataStoreException {
    // Reports 2072, the same code as an unknown aggregate operator.
    throwError(INVALID_DIRECTORY_ATTRIBUTES,
               DataStoreMessages.format(24, dir));
  }

  static final void throwRestructureDataLoss(String errText)throws
      DataStoreException {
    // The caller's text is used as the message as is, with no DataStoreMessages lookup; the same
    // holds for the two restructure helpers below.
    throwError(RESTRUCTURE_DATA_LOSS, errText);
  }

  static final void throwRestructurePrecisionLoss(String errText) throws
      DataStoreException {
    throwError(RESTRUCTURE_PRECISION_LOSS, errText);
  }

  static final void throwRestructureParseError(String errText) throws DataStoreException {
    throwError(RESTRUCTURE_PARSE_ERROR,errText);
  }

  static final void throwDatastoreAlreadyOpen(String datastoreName) throws
      DataStoreException {
    throwError(DATASTORE_ALREADY_OPEN,
               DataStoreMessages.format(36, datastoreName));
  }

  static final void throwStreamClosed() throws DataStoreException {
    throwError(STREAM_CLOSED, DataStoreMessages.getString(38));
  }

  static final void throwCantCreateFile(String fileName) throws
      DataStoreException {
    throwError(CANT_CREATE_OPEN_FILE,
               DataStoreMessages.format(39, fileName));
  }

  static final void throwFileNotFound(String storeFileName, String streamName) throws
          DataStoreException {
    // Both the store's file name and the stream's name are formatted into message 40.
    throwError(FILE_NOT_FOUND, DataStoreMessages.format(40, storeFileName, streamName));
  }

  static final void throwNewerVersion(String fileName) throws
      DataStoreException {
    throwError(NEWER_VERSION,DataStoreMessages.format(9, fileName));
  }

  static final void throwDatasetExists(String datasetName) throws
      DataStoreException {
    throwError(DATASET_EXISTS,
               DataStoreMessages.format(41, datasetName));
  }

  static final void throwFileExists(String fileName) throws
          DataStoreException {
    throwError(FILE_EXISTS,
          DataStoreMessages.format(42, fileName));
  }

  /**
   * Single funnel for most helpers; throwStreamOpenTwice and throwOpenCloseFailed build their
   * exceptions directly.
   */
  private final static void throwError(int errorCode, String message) throws
      DataStoreException {
    throw new DataStoreException(errorCode, message);
  }

  static final void throwAlreadyOpen(String dataSetName) throws DataStoreException {
    // Uses DATASET_ALREADY_OPEN, value 2056, the same as CANNOT_RESTRUCTURE.
    throwError(DATASET_ALREADY_OPEN,
               DataStoreMessages.format(4, dataSetName));
  }

  static final void throwStreamOpenTwice() throws DataStoreException {
    throw new DataStoreException(
        STREAM_OPEN_TWICE, DataStoreMessages.getString(11));
  }

  /**
   * Thrown when a store operation is attempted that is unsupported
   * by the DataStore.
   */
  static final void throwStoreOperationUnsupported() throws
      DataStoreException {
    throwError(STORE_OPERATION_UNSUPPORTED,
               DataStoreMessages.getString(13));
  }

  static final void throwDatastoreExists(String datastoreName) throws
      DataStoreException {
    throwError(DATASTORE_EXISTS,
               DataStoreMessages.format(14, datastoreName));
  }

  static final void throwDatastoreOpen(String which) throws DataStoreException {
    throwError(DATASTORE_OPEN,
               DataStoreMessages.format(15, which));
  }

  static final void throwRecoveryManagerOpen(String which) throws DataStoreException {
    throwError(RECOVERY_MANAGER_OPEN,
               DataStoreMessages.format(16, which));
  }

  static final void throwDatastoreNotOpen(String which) throws DataStoreException {
    throwError(DATASTORE_NOT_OPEN,
               DataStoreMessages.format(17, which));
  }

  static final void throwOpenCloseFailed(Exception ex) throws
      DataStoreException {
    // The only helper that passes an underlying exception along to DataSetException.
    throw new DataStoreException(OPEN_CLOSE_FAILED, DataStoreMessages.getString(18), ex);
  }

  static final void throwInvalidTransaction() throws DataStoreException {
    throwError(INVALID_TRANSACTION_OPERATION, DataStoreMessages.getString(19));
  }

  static final void throwDatastoreInvalid(String datastoreName) throws
      DataStoreException {
    throwError(DATASTORE_INVALID, DataStoreMessages.format(8, datastoreName));
  }

  static final void throwDatastoreNotFound(String datastoreName) throws
      DataStoreException {
    throwError(DATASTORE_NOT_FOUND, DataStoreMessages.format(7, datastoreName));
  }

  static final void throwUpdateFailed() throws DataStoreException {
    throwError(UPDATE_FAILED, DataStoreMessages.getString(10));
  }

  /**
   * Package-private constructors: code outside this package only receives instances thrown from
   * here.
   */
  DataStoreException(int errorCode, String message) {
    super(errorCode, message);
  }

  DataStoreException(int errorCode, String message, Exception ex) {
    super(errorCode, message, ex);
  }
}
