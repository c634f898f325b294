// Stand-in for the dataset framework: a resource bundle addressed by position.
package borland.jbcl.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/** Entry i of getContents() is found by getObject(i), or by the key String.valueOf(i). */
public abstract class ArrayResourceBundle extends ResourceBundle {
  private Object[] contents;

  protected abstract Object[] getContents();

  private Object[] contents() {
    if (contents == null)
      contents = getContents();
    return contents;
  }

  public final Object getObject(int index) {
    return contents()[index];
  }

  public final String getString(int index) {
    return (String) getObject(index);
  }

  protected Object handleGetObject(String key) {
    try {
      int index = Integer.parseInt(key);
      return index >= 0 && index < contents().length ? contents()[index] : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public Enumeration<String> getKeys() {
    java.util.List<String> keys = new java.util.ArrayList<>();
    for (int i = 0; i < contents().length; i++)
      keys.add(String.valueOf(i));
    return Collections.enumeration(keys);
  }
}
