/*
 * Checks that getPID matches this process and that loadSystemProperties layers three files. The
 * layers are home/java/s3system.properties, home/java/system.properties and
 * mandant/java/system.properties, with later files overriding earlier ones key by key. It also
 * checks that the process id is published as a property.
 */
package de.dalrivex.bootstrap.utils;

import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The home and mandant directories are set before Misc is loaded, in this test class's own JVM.
 */
public class JVMToolsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void setUpClass() {
    // Set once per class, before Misc loads, as the class comment requires.
    System.setProperty("de.dalrivex.homedir", tmp.getRoot() + "/home");
    System.setProperty("de.dalrivex.mandantdir", tmp.getRoot() + "/mandant");
  }

  @Test
  public void getPIDIsThisProcess() throws Exception {
    // On Linux, /proc/self resolves to the directory named after the current process id.
    assertEquals(new File("/proc/self").getCanonicalFile().getName(), String.valueOf(JVMTools.getPID()));
  }

  @Test
  public void mandantFileWinsOverHomeFileOverS3File() throws Exception {
    // jt.1 is only in the s3 file, jt.2 is also in home, and jt.3 is in all three; the result "s3
    // home mandant" shows that the last file holding a key wins.
    write(new File(tmp.getRoot(), "home/java/s3system.properties"), "jt.1=s3\njt.2=s3\njt.3=s3\n");
    write(new File(tmp.getRoot(), "home/java/system.properties"), "jt.2=home\njt.3=home\n");
    write(new File(tmp.getRoot(), "mandant/java/system.properties"), "jt.3=mandant\n");
    JVMTools.loadSystemProperties();
    assertEquals("s3 home mandant", System.getProperty("jt.1") + " " + System.getProperty("jt.2") + " "
        + System.getProperty("jt.3"));
    assertEquals(String.valueOf(JVMTools.getPID()), System.getProperty("de.dalrivex.java.pid"));
  }
}
