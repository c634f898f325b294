// Stand-in for the dataset framework: the checked exception of data set operations.
package borland.jbcl.dataset;

public class DataSetException extends Exception {
  private final int errorCode;

  public DataSetException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public DataSetException(int errorCode, String message, Exception cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public DataSetException(String message) {
    this(0, message);
  }

  public int getErrorCode() {
    return errorCode;
  }

  public static void IOException(java.io.IOException e) throws DataSetException {
    throw new DataSetException(1, e.getMessage(), e);
  }

  public static void classNotFoundException(ClassNotFoundException e) throws DataSetException {
    throw new DataSetException(2, e.getMessage(), e);
  }

  /** Rethrows e, wrapped in a DataSetException unless it already is one. */
  public static void throwExceptionChain(Exception e) throws DataSetException {
    if (e instanceof DataSetException)
      throw (DataSetException) e;
    if (e instanceof RuntimeException)
      throw (RuntimeException) e;
    throw new DataSetException(3, e.getMessage(), e);
  }
}
