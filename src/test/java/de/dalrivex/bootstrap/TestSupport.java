package de.dalrivex.bootstrap;

import de.dalrivex.bootstrap.utils.Starter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Files and child JVMs for the tests.
 */
public final class TestSupport {

  private TestSupport() {}

  /** Exit status and output (stdout and stderr) of a child JVM. */
  public static final class Result {
    public final int status;
    public final String out;

    Result(int status, String out) {
      this.status = status;
      this.out = out;
    }
  }

  /** The directory of the main classes, target/classes. */
  public static String classes() throws Exception {
    return new File(Starter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  /** Runs java from java.home in the directory with the given arguments. */
  public static Result java(File dir, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(readAll(p.getInputStream()), "UTF-8");
    return new Result(p.waitFor(), out);
  }

  public static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    return file;
  }

  public static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
  }

  /** Copies the class file of a top-level class below dir, in the folders of its package. */
  public static void copyClass(Class<?> c, File dir) throws Exception {
    File target = new File(dir, c.getName().replace('.', '/') + ".class");
    target.getParentFile().mkdirs();
    InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class");
    try {
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      in.close();
    }
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0;) {
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }
}
