/*
 * Checks that LocaleUtils maps single ERP language characters to ISO tags, using a mapping file
 * read from abasbase/dmeta.dat under the working directory. It also checks that ISO tags become
 * Locales, with GERMAN returned for null.
 */
package de.dalrivex.bootstrap.utils;

import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Locale;

import org.junit.Test;

/**
 * Runs in target/test-cwd, the working directory that the pom gives the tests.
 */
public class LocaleUtilsTest {

  @Test
  public void erpLangToISO() throws Exception {
    File abasbase = new File("abasbase");
    // The mapping file; it is deleted in finally, so no other test sees it.
    write(new File(abasbase, "dmeta.dat/iso_spr.txt"), "\n2\n1 xx-YY\n");
    try {
      // 'A' maps to en-US even though the file has no entry for it.
      assertEquals("en-US", LocaleUtils.erpLangToISO('A'));
      assertEquals("?", LocaleUtils.erpLangToISO('?'));
      assertEquals("xx-YY", LocaleUtils.erpLangToISO('1'));
    } finally {
      Misc.deleteDirectory(abasbase);
    }
  }

  @Test
  public void erpISOLanguageToLocale() {
    assertEquals(new Locale("en", "US"), LocaleUtils.erpISOLanguageToLocale("en-US"));
    assertEquals(Locale.GERMAN, LocaleUtils.erpISOLanguageToLocale("de"));
    // Both "de" and null give Locale.GERMAN.
    assertEquals(Locale.GERMAN, LocaleUtils.erpISOLanguageToLocale(null));
  }
}
