/*
 * Starts a child JVM with AbasSystemClassLoader as its system class loader and prints the
 * resulting classpath with PrintClassPath. The expected order is: the prepend property, the
 * entries of s3homedir.classpath, the working directory, the entries of homedir.classpath, and the
 * append property.
 */
package de.dalrivex.bootstrap.loader;

import static de.dalrivex.bootstrap.TestSupport.classes;
import static de.dalrivex.bootstrap.TestSupport.java;
import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalrivex.bootstrap.TestSupport.Result;
import de.dalrivex.bootstrap.utils.PrintClassPath;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbasSystemClassLoaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printClassPathShowsTheFilesInOrder() throws Exception {
    // The expected string is built from canonical paths.
    File dir = tmp.getRoot().getCanonicalFile();
    File home = new File(dir, "home");
    new File(home, "classes").mkdirs();
    write(new File(home, "lib/x.jar"), "");
    // A relative entry, resolved against the home directory.
    write(new File(home, "java/s3homedir.classpath"), "classes\n");
    // The wildcard matches x.jar, the only jar in lib.
    write(new File(home, "java/homedir.classpath"), "lib/*.jar\n");
    File work = tmp.newFolder("work").getCanonicalFile();
    Result r = java(work,
        "-Djava.system.class.loader=" + AbasSystemClassLoader.class.getName(),
        "-Dde.dalrivex.homedir=" + home,
        "-Dde.dalrivex.classpath.prepend=" + dir + "/pre",
        "-Dde.dalrivex.classpath.append=" + dir + "/post",
        "-cp", classes(), PrintClassPath.class.getName());
    assertEquals(r.out, 0, r.status);
    // The pre and post directories are never created, yet they appear with a trailing slash as
    // directories, while the jar has none.
    String expected = dir + "/pre/:" + home + "/classes/:" + work + "/:" + home + "/lib/x.jar:" + dir + "/post/";
    assertTrue(r.out, r.out.contains(expected));
  }
}
