// Stand-in for the dataset framework: BeanInfo built from a table of property rows.
package borland.jbcl.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Subclasses set beanClass and propertyDescriptors. Each row is
 * { name, display name, getter, setter [, property editor class name] }.
 */
public class BasicBeanInfo extends SimpleBeanInfo {
  protected Class<?> beanClass;
  protected String[][] propertyDescriptors;

  public PropertyDescriptor[] getPropertyDescriptors() {
    if (propertyDescriptors == null)
      return null;
    try {
      PropertyDescriptor[] result = new PropertyDescriptor[propertyDescriptors.length];
      for (int i = 0; i < result.length; i++) {
        String[] row = propertyDescriptors[i];
        PropertyDescriptor pd = new PropertyDescriptor(row[0], beanClass, row[2], row[3]);
        pd.setDisplayName(row[1]);
        if (row.length > 4 && row[4] != null)
          pd.setPropertyEditorClass(Class.forName(row[4]));
        result[i] = pd;
      }
      return result;
    } catch (IntrospectionException | ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
