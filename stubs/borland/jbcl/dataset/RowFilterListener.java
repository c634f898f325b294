// Stand-in for the dataset framework: decides which rows a filtered index shows.
package borland.jbcl.dataset;

public interface RowFilterListener extends java.util.EventListener {
  /** Calls response.add() to keep row, response.ignore() to leave it out. */
  void filterRow(ReadRow row, RowFilterResponse response);
}
