/*
 * Fetches message patterns by integer position from the ResTable array bundle and fills them with
 * MessageFormat, replacing each null argument with the text "(null)" first. The array form swaps
 * nulls in place and swaps them back after formatting. The one- to three-argument forms only
 * reassign their own parameters.
 */
package borland.datastore;

import borland.jbcl.util.ArrayResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class DataStoreMessages
{
  private static final String nullText = "(null)";

  /**
   * Loaded once when the class initializes. A missing bundle, or one that is not an
   * ArrayResourceBundle, fails there, and every later use of this class then fails too.
   */
  static final ArrayResourceBundle messageBundle = (ArrayResourceBundle)
      ResourceBundle.getBundle("borland.datastore.ResTable");
  static final String resourceTableName = borland.datastore.ResTable.tableName;

  /**
   * Each MSG constant is the position of a pattern in the bundle array and is passed as id to
   * getString and format.
   */
  static final int MSG_0  = 0;
  static final int MSG_1  = 1;
  static final int MSG_2  = 2;
  static final int MSG_3  = 3;
  static final int MSG_4  = 4;
  static final int MSG_5  = 5;
  static final int MSG_6  = 6;
  static final int MSG_7  = 7;
  static final int MSG_8  = 8;
  static final int MSG_9  = 9;
  static final int MSG_10 = 10;
  static final int MSG_11 = 11;
  static final int MSG_12 = 12;
  static final int MSG_13 = 13;
  static final int MSG_14 = 14;
  static final int MSG_15 = 15;
  static final int MSG_16 = 16;
  static final int MSG_17 = 17;
  static final int MSG_18 = 18;
  static final int MSG_19 = 19;
  static final int MSG_20 = 20;
  static final int MSG_21 = 21;
  static final int MSG_22 = 22;
  static final int MSG_23 = 23;
  static final int MSG_24 = 24;
  static final int MSG_25 = 25;
  static final int MSG_26 = 26;
  static final int MSG_27 = 27;
  static final int MSG_28 = 28;
  static final int MSG_29 = 29;
  static final int MSG_30 = 30;
  static final int MSG_31 = 31;
  static final int MSG_32 = 32;
  static final int MSG_33 = 33;
  static final int MSG_34 = 34;
  static final int MSG_35 = 35;
  static final int MSG_36 = 36;
  static final int MSG_37 = 37;
  static final int MSG_38 = 38;
  static final int MSG_39 = 39;
  static final int MSG_40 = 40;
  static final int MSG_41 = 41;
  static final int MSG_42 = 42;
  static final int MSG_43 = 43;
  static final int MSG_44 = 44;
  static final int MSG_45 = 45;
  static final int MSG_46 = 46;
  static final int MSG_47 = 47;
  static final int MSG_48 = 48;
  static final int MSG_49 = 49;
  static final int MSG_50 = 50;
  static final int MSG_51 = 51;
  static final int MSG_52 = 52;

  static String getString(int id)
  {
    // Looks up by array position rather than by string key, and the cast needs that entry to be a
    // String.
    return (String) messageBundle.getObject(id);
  }

  static String format(int id, Object[] values)
  {
    // Changes the caller's array while formatting, and a null array throws NullPointerException.
    for (int i=0; i < values.length; i++) {
      if (values[i] == null) {
        values[i] = nullText;
      }
    }
    String result = MessageFormat.format(getString(id), values);
    for (int i=0; i < values.length; i++) {
      // Compares by identity, so an element holding the interned "(null)" literal also comes back
      // as null, whether it was set above or passed in.
      if (values[i] == nullText) {
        values[i] = null;
      }
    }
    return result;
  }

  public static String format(int id, Object o1)
  {
    if (o1 == null) {
      o1 = nullText;
    }
    return MessageFormat.format(getString(id), o1);
  }

  public static String format(int id, Object o1, Object o2)
  {
    if (o1 == null) {
      o1 = nullText;
    }
    if (o2 == null) {
      o2 = nullText;
    }
    return MessageFormat.format(getString(id), o1, o2);
  }

  public static String format(int id, Object o1, Object o2, Object o3)
  {
    if (o1 == null) {
      o1 = nullText;
    }
    if (o2 == null) {
      o2 = nullText;
    }
    if (o3 == null) {
      o3 = nullText;
    }
    return MessageFormat.format(getString(id), o1, o2, o3);
  }

}
