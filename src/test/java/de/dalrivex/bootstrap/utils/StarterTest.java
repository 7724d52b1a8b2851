/*
 * Runs Starter in a child JVM, with home and mandant directories under the temporary folder.
 * Greeter and GreeterMain sit in separate directories a and b, so GreeterMain can only run when
 * both chained classpath files are loaded. The greeting comes from the home system.properties. The
 * tests cover a successful start, the usage message printed without -c, and a main that throws.
 */
package de.dalrivex.bootstrap.utils;

import static de.dalrivex.bootstrap.TestSupport.classes;
import static de.dalrivex.bootstrap.TestSupport.copyClass;
import static de.dalrivex.bootstrap.TestSupport.java;
import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.dalrivex.bootstrap.TestSupport.Result;
import de.dalrivex.bootstrap.fixture.Greeter;
import de.dalrivex.bootstrap.fixture.GreeterMain;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StarterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  @Before
  public void setUp() throws Exception {
    dir = tmp.getRoot().getCanonicalFile();
    // Copied to a and b so that each one is reachable only through its own classpath file.
    copyClass(Greeter.class, new File(dir, "a"));
    copyClass(GreeterMain.class, new File(dir, "b"));
    write(new File(dir, "home/java/system.properties"), "greeting=hallo\n");
    // one.classpath is named without a directory and includes more.classpath beside it
    write(new File(dir, "one.classpath"), "#!include more.classpath\n");
    write(new File(dir, "more.classpath"), "a\n");
    write(new File(dir, "two.classpath"), "b\n");
  }

  private Result start(String... args) throws Exception {
    // Five fixed JVM arguments come first, followed by the Starter's own arguments.
    String[] cmd = new String[5 + args.length];
    cmd[0] = "-Dde.dalrivex.homedir=" + dir + "/home";
    cmd[1] = "-Dde.dalrivex.mandantdir=" + dir + "/m";
    cmd[2] = "-cp";
    cmd[3] = classes();
    cmd[4] = Starter.class.getName();
    System.arraycopy(args, 0, cmd, 5, args.length);
    return java(dir, cmd);
  }

  @Test
  public void startsMainThroughChainedClasspathFiles() throws Exception {
    // Everything after the -c class name, including a second "-cp", is passed to main unchanged,
    // which gives "hallo welt -cp".
    Result r = start("-b", dir.getPath(), "-cp", "one.classpath", "-cp", "two.classpath",
        "-c", GreeterMain.class.getName(), "welt", "-cp");
    assertEquals(r.out, 0, r.status);
    assertTrue(r.out, r.out.startsWith("hallo welt -cp"));
    // Takes everything after "workdir=" from the output, 8 characters being the length of that
    // key.
    String workdir = r.out.substring(r.out.indexOf("workdir=") + 8).trim();
    // Each run gets a working directory under the mandant's java/java-app/instances, and it is
    // removed by the time the JVM exits.
    assertTrue(workdir, workdir.startsWith(dir + "/m/java/java-app/instances/"));
    assertFalse(new File(workdir).exists());
  }

  @Test
  public void withoutMainClassPrintsUsage() throws Exception {
    // Without -c, Starter prints its usage and exits with status 1.
    Result r = start("-cp", "two.classpath");
    assertEquals(1, r.status);
    assertTrue(r.out, r.out.startsWith("Starter [-b basedir"));
  }

  @Test
  public void throwingMainEndsWithError() throws Exception {
    // The same start without program arguments; the output then holds IllegalStateException:
    // kaputt, and the exit status is non-zero.
    Result r = start("-b", dir.getPath(), "-cp", "one.classpath", "-cp", "two.classpath",
        "-c", GreeterMain.class.getName());
    assertNotEquals(0, r.status);
    assertTrue(r.out, r.out.contains("IllegalStateException: kaputt"));
  }
}
