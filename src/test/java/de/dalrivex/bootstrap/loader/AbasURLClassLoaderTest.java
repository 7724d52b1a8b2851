/*
 * Checks that AbasURLClassLoader, with a null parent, defines Greeter itself from a copy of its
 * class file. The classpath file is handed over either to the constructor or later through
 * addURLsFromFile. assertSame on the defining loader proves the class did not come from the test's
 * own classpath.
 */
package de.dalrivex.bootstrap.loader;

import static de.dalrivex.bootstrap.TestSupport.copyClass;
import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertSame;

import de.dalrivex.bootstrap.fixture.Greeter;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbasURLClassLoaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  @Before
  public void setUp() throws Exception {
    dir = tmp.getRoot().getCanonicalFile();
    // The copy lands under greeter in the folders of its package, so greeter works as a classpath
    // root.
    copyClass(Greeter.class, new File(dir, "greeter"));
  }

  @Test
  public void loadsClassFromClasspathFile() throws Exception {
    // A relative entry, resolved against the directory passed as the first constructor argument.
    File cp = write(new File(dir, "greet.classpath"), "greeter\n");
    AbasURLClassLoader loader = new AbasURLClassLoader(dir.getPath(), cp.getPath(), null);
    assertSame(loader, loader.loadClass(Greeter.class.getName()).getClassLoader());
  }

  @Test
  public void addURLsFromFileAddsTheFilesEntries() throws Exception {
    // An absolute entry, so it does not depend on the loader's first argument.
    File cp = write(new File(dir, "greet.classpath"), dir + "/greeter\n");
    AbasURLClassLoader loader = new AbasURLClassLoader("empty", new URL[0], null);
    loader.addURLsFromFile(cp.getPath());
    assertSame(loader, loader.loadClass(Greeter.class.getName()).getClassLoader());
  }
}
