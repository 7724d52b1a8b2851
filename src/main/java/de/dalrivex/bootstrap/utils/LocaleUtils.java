package de.dalrivex.bootstrap.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleUtils {

  /** The last modification time of the custom lang iso file when it was read. */
  private static long iso_spr_txt_LastModified = 0;

  /** The custom lang iso. */
  private static final Map<String, String> customLangISO = new HashMap<String, String>();

  /** The custom lang iso file name. */
  private static final File CUSTOM_LANG_ISO_FILE = new File("abasbase/dmeta.dat/iso_spr.txt");

  /** The locale provider. */
  private static LocaleProvider operatingLanguageLocaleProvider;

  public static void setOperatingLanguageLocaleProvider(LocaleProvider provider) {
    operatingLanguageLocaleProvider = provider;
  }

  public static LocaleProvider getOperatingLanguageLocaleProvider() {
    return operatingLanguageLocaleProvider;
  }

  /**
   * Converts ISO language to Locale.
   * 
   * @param erpISOLanguage the iso language
   * @return locale
   */
  public static Locale erpISOLanguageToLocale(String erpISOLanguage) {
    // Split locale erpISOLanguage string if needed.
    if (erpISOLanguage == null || erpISOLanguage.length() == 0 || "de".equals(erpISOLanguage)) {
      // Null, empty and "de" all map to German.
      return Locale.GERMAN;
    }

    // Both "en-US" and "en_US" split into language "en" and country "US"; any further parts, such
    // as a variant, are dropped.
    erpISOLanguage = erpISOLanguage.replace('-', '_');
    String[] langparts = erpISOLanguage.split("_");
    if (langparts.length >= 1) {
      erpISOLanguage = langparts[0];
    }
    String country = "";
    if (langparts.length >= 2) {
      country = langparts[1];
    }

    // The default locale stays only if split gives no parts, e.g. for "_" or "-".
    Locale locale = Locale.getDefault();
    if (langparts.length == 1) {
      locale = new Locale(erpISOLanguage);
    } else if (langparts.length >= 2) {
      locale = new Locale(erpISOLanguage, country);
    }
    return locale;
  }

  /**
   * Converts a language character to ISO language.
   * 
   * @param spr Character
   * @return ISO language
   */
  public static String erpLangToISO(char spr) {
    switch (spr) {
    case '1':
    case '2':
    case '3':
      // Digits '1' to '3' are site-defined languages read from a file; without a mapping the digit
      // itself is returned.
      String s;
      // The lookup holds the same lock as the reread, which clears and refills the map.
      synchronized (LocaleUtils.class) {
        initCustomLanguagesISO();
        s = customLangISO.get(String.valueOf(spr));
      }
      return (s != null) ? s : String.valueOf(spr);
    case 'A':
      return "en-US";
    case 'B':
      return "id";
    case 'H':
      return "zh-TW";
    case 'Q':
      return "zh-CN";
    case 'J':
      return "fa";
    case 'N':
      return "nl";
    case 'E':
      return "en";
    case 'T':
      return "tr";
    case 'K':
      return "th";
    case 'D':
      return "de";
    case 'G':
      return "pt";
    case 'R':
      return "ru";
    case 'O':
      return "ro";
    case 'C':
      return "cs";
    case 'U':
      return "hu";
    case 'M':
      return "mk";
    case 'S':
      return "es";
    case 'P':
      return "pl";
    case 'Y':
      return "sr";
    case 'V':
      return "ar";
    case 'Z':
      return "el";
    case 'W':
      return "sk";
    case 'F':
      return "fr";
    case 'X':
      return "bg";
    case '8':
      return "ur";
    case 'I':
      return "it";
    case '9':
      return "vi";
    case 'L':
      return "sl";
    default:
      // Unknown characters are returned unchanged as a one-character string.
      return String.valueOf(spr);
    }
  }

  /**
   * Initializes the custom language aliases.
   */
  private static synchronized void initCustomLanguagesISO() {
    // The file is reread whenever its timestamp grows, so edits take effect without a restart. Any
    // failure is ignored and the previous map kept.
    try {
      if (CUSTOM_LANG_ISO_FILE.canRead()) {
        long lm = CUSTOM_LANG_ISO_FILE.lastModified();
        if (customLangISO.isEmpty() || iso_spr_txt_LastModified < lm) {
          readCustomLanguagesISO(CUSTOM_LANG_ISO_FILE);
          iso_spr_txt_LastModified = lm;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reads the custom language aliases from file into the customLangISO map.
   * 
   * @param file the file to read.
   */
  private static void readCustomLanguagesISO(File file) throws IOException {
    // The map is cleared first, so a read that fails part-way leaves only the lines read so far.
    customLangISO.clear();
    BufferedReader r = null;
    try {
      r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
      String line = null;
      while ((line = r.readLine()) != null) {
        int i = line.indexOf(' ');
        // Each line is "<number> <iso>"; a blank line or one without a space is skipped.
        if (i < 0) {
          continue;
        }
        String num = line.substring(0, i).trim();
        String iso = line.substring(i).trim();
        customLangISO.put(num, iso);
      }
    } finally {
      if (r != null) {
        try {
          r.close();
        } catch (IOException ioe) {
        }
      }
    }
  }
}
