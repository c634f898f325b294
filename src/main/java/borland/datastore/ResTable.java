/*
 * Supplies the data store's message texts as an ArrayResourceBundle, whose lookups go by position
 * in the contents array rather than by string key. getContents hands that array to the base class,
 * which resolves each text by its index, so the numbers in the entry comments must match the real
 * slots. Many entries carry numbered placeholders such as {0}, {1} and {2}, which callers fill
 * with file names, column names, counts or types. The later entries read as short descriptions of
 * store settings rather than error messages.
 */
package borland.datastore;

import borland.jbcl.util.ArrayResourceBundle;

/**
 * Message texts of the data store, addressed by index (see DataStoreMessages).
 */
public class ResTable extends ArrayResourceBundle {
  /**
   * The fully qualified name of this class, kept as a constant so it can be referred to without
   * repeating the string.
   */
  public static final String tableName = "borland.datastore.ResTable";

  /**
   * Each text is addressed only by its position, so inserting or removing an entry shifts every
   * later index and breaks lookups that use them; new texts belong at the end. Entries 0 to 44 are
   * messages and 45 to 52 describe settings.
   */
  private static final Object[] contents = {
    /* 0 */ "A name must be set before the data store or data set can be opened.",
    /* 1 */ "A row with the same key value already exists.",
    /* 2 */ "The key column is not valid.",
    /* 3 */ "This data set cannot be restructured.",
    /* 4 */ "The data set {0} is already open.",
    /* 5 */ "Column {0} must be restructured before it can be used.",
    /* 6 */ "Too many errors occurred.",
    /* 7 */ "The data store {0} was not found.",
    /* 8 */ "{0} is not a valid data store file.",
    /* 9 */ "The data store {0} was written by a newer version and cannot be opened.",
    /* 10 */ "The update of the data store failed.",
    /* 11 */ "A stream is already open.",
    /* 12 */ "The name {0} is already in use.",
    /* 13 */ "This operation is not supported by the data store.",
    /* 14 */ "The data store {0} already exists.",
    /* 15 */ "The data store {0} is open.",
    /* 16 */ "The data store {0} is open for recovery.",
    /* 17 */ "The data store {0} is not open.",
    /* 18 */ "Opening or closing the data store failed.",
    /* 19 */ "The transaction operation is not valid.",
    /* 20 */ "The row is too wide to fit in a block of the current block size.",
    /* 21 */ "{0}: error writing a block of the data store.",
    /* 22 */ "{0}: writing a block of the data store failed.",
    /* 23 */ "The aggregate operator {0} was not found.",
    /* 24 */ "The attributes of directory {0} are not valid.",
    /* 25 */ "A BigDecimal value exceeds the precision of {0} that can be stored.",
    /* 26 */ "Merging sorted keys: {0} of {1} written.",
    /* 27 */ "Writing sort run {0}: {1} of {2} rows.",
    /* 28 */ "The operation was canceled.",
    /* 29 */ "Row {0} was not found.",
    /* 30 */ "Block {0} of the data store is damaged.",
    /* 31 */ "The stream {0} is not valid.",
    /* 32 */ "The type of column {0} changes from {1} to {2}; values will be converted.",
    /* 33 */ "Converting column {0} from {1} to {2} may lose data.",
    /* 34 */ "The value {0} of column {1} could not be converted: {2}",
    /* 35 */ "{0} values could not be converted and were set to null.",
    /* 36 */ "The data store {0} is already open.",
    /* 37 */ "The data store {0} is busy.",
    /* 38 */ "No stream is open.",
    /* 39 */ "The file {0} could not be created or opened.",
    /* 40 */ "File not found ({0}): {1}",
    /* 41 */ "A data set named {0} already exists.",
    /* 42 */ "The file {0} already exists.",
    /* 43 */ "{0} is read-only and cannot be written.",
    /* 44 */ "{0}: reading a block of the data store failed.",
    /* 45 */ "Size of a block of the file, in bytes",
    /* 46 */ "Name of the data store file",
    /* 47 */ "Largest memory buffer used to sort an index, in bytes",
    /* 48 */ "Number of blocks kept in the cache",
    /* 49 */ "Milliseconds between saves of changed blocks",
    /* 50 */ "Directory for temporary sort files",
    /* 51 */ "Open the data store for reading only",
    /* 52 */ "Locale used to order strings",
  };

  /**
   * Returns the shared static array itself rather than a copy, so nothing that receives it may
   * change its entries.
   */
  protected Object[] getContents() {
    return contents;
  }
}
