// Stand-in for the dataset framework: the answer of a RowFilterListener.
package borland.jbcl.dataset;

public class RowFilterResponse {
  private boolean add;

  public void add() { add = true; }
  public void ignore() { add = false; }
  public boolean canAdd() { return add; }
}
