/*
 * Checks how ClassPathTools turns a classpath file into URLs: comments, inline classpath: lists,
 * wildcards, ${} properties, #!include with its own basedir, and #!basedir changing the base for
 * the lines after it. It also checks that include cycles raise an Error and that empty segments of
 * a separator-joined string are skipped. Results are compared through urlsToClassPath.
 */
package de.dalrivex.bootstrap.utils;

import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassPathToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  @Before
  public void setUp() throws Exception {
    dir = tmp.getRoot().getCanonicalFile();
    // Referenced as ${cpt.dir} in the entries below.
    System.setProperty("cpt.dir", dir.getPath());
  }

  @Test
  public void readsEveryKindOfLine() throws Exception {
    new File(dir, "classes").mkdirs();
    write(new File(dir, "lib/a.jar"), "");
    write(new File(dir, "lib/notes.txt"), "");
    write(new File(dir, "sub/inc.classpath"), "x.jar\n");
    File cp = write(new File(dir, "main.classpath"),
        "# a comment\n"
        + "classpath:c1" + File.pathSeparator + "c2.jar\n"
        + "lib/*.jar\n"
        + "/*.jar\n"
        + "${cpt.dir}/classes\n"
        + "#!include sub/inc.classpath;basedir=${cpt.dir}/other\n"
        + "#!basedir ${cpt.dir}/base\n"
        + "later\n");
    URL[] urls = ClassPathTools.getURLsFromFile(dir.getPath(), cp.getPath(), "ISO-8859-1");
    String s = File.pathSeparator;
    assertEquals(dir + "/c1/" + s + dir + "/c2.jar" + s + dir + "/lib/a.jar" + s + dir + "/classes/"
        + s + dir + "/other/x.jar" + s + dir + "/base/later/", ClassPathTools.urlsToClassPath(urls));
  }

  @Test
  public void includeCycleIsAnError() throws Exception {
    write(new File(dir, "c2.classpath"), "#!include c1.classpath\n");
    File c1 = write(new File(dir, "c1.classpath"), "#!include c2.classpath\n");
    try {
      // Passes a null base directory; includes are then resolved beside the including file.
      ClassPathTools.getURLsFromFile(null, c1.getPath(), "ISO-8859-1");
      fail();
    } catch (Error e) {
      assertEquals("Cycle in includes detected: " + c1 + " already read!", e.getMessage());
    }
    write(new File(dir, "b/y.classpath"), "#!include ../a/x.classpath\n");
    File x = write(new File(dir, "a/x.classpath"), "#!include ../b/y.classpath\n");
    try {
      ClassPathTools.getURLsFromFile(null, x.getPath(), "ISO-8859-1");
      fail();
    } catch (Error e) {
      // The message shows the path as concatenated through the includes, with the .. segments left
      // in.
      assertEquals("Cycle in includes detected: " + dir + "/a/../b/../a/x.classpath already read!", e.getMessage());
    }
  }

  @Test
  public void classPathStringSkipsEmptySegments() throws Exception {
    String s = File.pathSeparator;
    // Leading, doubled and trailing separators produce no entries.
    URL[] urls = ClassPathTools.getURLsFromClassPath(dir.getPath(), s + "a.jar" + s + s + "b.jar" + s);
    assertEquals(dir + "/a.jar" + s + dir + "/b.jar", ClassPathTools.urlsToClassPath(urls));
  }
}
