// Stand-in for the dataset framework: the key columns and direction of a sort order.
package borland.jbcl.dataset;

public class SortDescriptor {
  private final String[] keys;
  private final boolean caseInsensitive;
  private final boolean descending;

  public SortDescriptor(String[] keys) {
    this(keys, false, false);
  }

  public SortDescriptor(String[] keys, boolean caseInsensitive, boolean descending) {
    this.keys = keys == null ? new String[0] : keys.clone();
    this.caseInsensitive = caseInsensitive;
    this.descending = descending;
  }

  public String[] getKeys() {
    return keys.clone();
  }

  public boolean isCaseInsensitive() {
    return caseInsensitive;
  }

  public boolean isDescending() {
    return descending;
  }
}
