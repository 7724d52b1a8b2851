/*
 * Checks ${...} substitution in Misc.replaceSystemProperties for single strings and for whole
 * Properties objects. Covered are nested and environment references, unknown keys, unclosed and
 * empty braces, and errors for a lone closing brace and for self-reference. The last test checks
 * that deleteDirectory removes a nested tree.
 */
package de.dalrivex.bootstrap.utils;

import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void replacesSystemProperties() {
    System.setProperty("misc.b", "x");
    System.setProperty("misc.ax", "ok");
    // The inner ${misc.b} is resolved first to x, so the outer one reads misc.ax, which is "ok".
    assertEquals("[ok]", Misc.replaceSystemProperties("[${misc.a${misc.b}}]"));
    // The env. prefix reads the process environment.
    assertEquals(System.getenv("HOME") + "/x", Misc.replaceSystemProperties("${env.HOME}/x"));
    // An unknown key becomes an empty string.
    assertEquals("a//b", Misc.replaceSystemProperties("a/${misc.unknown}/b"));
    // An unclosed reference is left as it is.
    assertEquals("a/${misc.b", Misc.replaceSystemProperties("a/${misc.b"));
    // An empty ${} stays literal, while the later ${misc.b} is still replaced.
    assertEquals("a${}b/x", Misc.replaceSystemProperties("a${}b/${misc.b}"));
  }

  @Test
  public void closingBraceAloneIsAnError() {
    try {
      Misc.replaceSystemProperties("abc}");
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("stop delimiter with no start delimiter: abc}", e.getMessage());
    }
  }

  @Test
  public void replacesAcrossKeysAndRejectsSelfReference() {
    System.setProperty("misc.root", "/r");
    Properties p = new Properties();
    p.setProperty("lib", "${dir}/lib");
    p.setProperty("dir", "${misc.root}/d");
    // lib refers to dir, which refers to a system property; both are resolved in one call, giving
    // /r/d/lib.
    Misc.replaceSystemProperties(p);
    assertEquals("/r/d/lib", p.getProperty("lib"));
    // A key that refers to itself must fail instead of expanding forever.
    p.setProperty("self", "a${self}");
    try {
      Misc.replaceSystemProperties(p);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("recursive variable reference: self", e.getMessage());
    }
  }

  @Test
  public void deletesADirectoryTree() throws Exception {
    File top = tmp.newFolder("top");
    write(new File(top, "a/b/c.txt"), "c");
    write(new File(top, "d.txt"), "d");
    // Returns true, and removes the nested files and subfolders along with the top folder.
    assertTrue(Misc.deleteDirectory(top));
    assertFalse(top.exists());
  }
}
