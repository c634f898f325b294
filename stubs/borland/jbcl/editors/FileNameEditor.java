// Stand-in for the dataset framework: property editor for file name properties.
package borland.jbcl.editors;

import java.beans.PropertyEditorSupport;

/** Edits a file name as plain text; an empty text means no file. */
public class FileNameEditor extends PropertyEditorSupport {
  public String getJavaInitializationString() {
    Object value = getValue();
    if (value == null)
      return "null";
    return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  public void setAsText(String text) {
    setValue(text == null || text.length() == 0 ? null : text);
  }
}
