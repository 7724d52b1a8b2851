package de.dalrivex.bootstrap.utils;

import java.util.Locale;

/**
 * Provider for the operating language to jvm locale mapping.
 */
public interface LocaleProvider {

  /**
   * Returns the mapped locale.
   * 
   * @return locale.
   */
  public Locale getLocale();
}
