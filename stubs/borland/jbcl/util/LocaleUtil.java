// Stand-in for the dataset framework: locale name helpers.
package borland.jbcl.util;

import java.util.Locale;

public class LocaleUtil {
  /** Locale for a name like "en", "en_US" or "en-US-x" (language, country, variant). */
  public static Locale getLocale(String name) {
    String[] parts = name.trim().split("[_-]", 3);
    return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
  }

  /** The name getLocale reads back: Locale.toString(). */
  public static String getLocaleName(Locale locale) {
    return locale == null ? null : locale.toString();
  }
}
