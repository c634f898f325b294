// Stand-in for the dataset framework: a Variant bound to one column of a row.
package borland.jbcl.dataset;

import borland.jbcl.util.Variant;

public class RowVariant extends Variant {
  /** Data type of the column this value belongs to (0 when not bound to a column). */
  public final int dataType;
  /** Byte offset of this value in the encoded row, or -1 when it has none. */
  public int offset = -1;
  /** True when the value was set since the row was loaded; set by whoever writes it. */
  public boolean changed;

  public RowVariant() {
    this(Variant.UNASSIGNED_NULL);
  }

  public RowVariant(int dataType) {
    this.dataType = dataType;
  }

  /** Takes the value of source and marks this value changed. */
  public void setVariant(Variant source) {
    super.setVariant(source);
    changed = true;
  }

  /** Clears the value and marks it unchanged. */
  public void setUnassignedNull() {
    super.setUnassignedNull();
    changed = false;
  }
}
