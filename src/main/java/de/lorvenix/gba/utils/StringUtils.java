package de.lorvenix.gba.utils;

public final class StringUtils {

  private StringUtils() {
  }

  /** True when the text holds anything but whitespace. */
  public static boolean isNotBlank(CharSequence text) {
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        if (!Character.isWhitespace(text.charAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /** The text without the prefix, when it starts with it. */
  public static String removeStart(String text, String prefix) {
    if (text != null && prefix != null && text.startsWith(prefix)) {
      return text.substring(prefix.length());
    }
    return text;
  }
}
