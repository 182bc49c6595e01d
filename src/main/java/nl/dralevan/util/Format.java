package nl.dralevan.util;

import java.util.Locale;

/**
 * Formats a number with a printf pattern such as "%06d"; a wider result is not cut off.
 */
public class Format {
  private final String pattern;

  public Format(String pattern) {
    this.pattern = pattern;
  }

  public String format(int value) {
    // Locale.ROOT keeps the digits independent of the default locale.
    return String.format(Locale.ROOT, pattern, value);
  }
}
