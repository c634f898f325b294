// Stand-in for the dataset framework: property editor for file name properties.
package borland.jbcl.editors;

import java.beans.PropertyEditorSupport;

/** Edits a file name as plain text. */
public class FileNameEditor extends PropertyEditorSupport {
}
