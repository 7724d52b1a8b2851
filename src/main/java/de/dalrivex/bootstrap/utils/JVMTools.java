package de.dalrivex.bootstrap.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Properties;

/**
 * System properties utility methods.
 */
public final class JVMTools {

  /** The PID. */
  private static final int pid = getPID0();

  /**
   * Gets the PID.
   * 
   * @return the PID.
   */
  public static int getPID() {
    return pid;
  }
    
  /**
   * Sets host name and PID properties and loads the system properties files of the home and
   * mandant directories into the system properties.
   */
  public static void loadSystemProperties() throws IOException, SecurityException {
    Properties p = System.getProperties();
    // An explicitly given host name is kept; the PID is always overwritten.
    if (System.getProperty("de.dalrivex.java.hostname") == null) {
      System.setProperty("de.dalrivex.java.hostname", Misc.getMyHostName());
    }
    System.setProperty("de.dalrivex.java.pid", String.valueOf(getPID()));
    // Later files override earlier ones: the mandant file wins over the home file, which wins over
    // s3system.properties.
    loadProperties(p, new File(Misc.HOMEDIR, "java/s3system.properties"));
    loadProperties(p, new File(Misc.HOMEDIR, "java/system.properties"));
    loadProperties(p, new File(Misc.MANDANTDIR, "java/system.properties"));
    System.setProperties(p);
  }

  /**
   * Loads / adds properties to a given properties object  by closing the stream in finally block.
   * 
   * @param p the properties object.
   * @param file the properties file to load.
   */
  private static void loadProperties(Properties p, File file) throws IOException, SecurityException {
    FileInputStream in = null;
    try {
      if (file.isFile()) {
        in = new FileInputStream(file);
        p.load(in);
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Retrieves current PID.
   * 
   * @return PID
   */
  private static int getPID0() {
    int pid = 0;
    try {
      String name = ManagementFactory.getRuntimeMXBean().getName();
      int i = name.indexOf('@');
      // The runtime name commonly has the form "pid@host", e.g. "4711@srv" gives 4711. Without '@'
      // or with a non-numeric prefix, pid stays 0.
      if (i > 0) {
        pid = Integer.parseInt(name.substring(0, i));
      }
    } catch (Exception e) {
    }
    // Fallback for Linux: /proc/self/stat starts with the PID followed by the command name in
    // parentheses, e.g. "4711 (java) ...".
    if (pid == 0) {
      try {
        File f = new File("/proc/self/stat");
        if(f.exists()) {
          BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
          String line = r.readLine();
          r.close();
          if(line != null) {
            pid = Integer.parseInt(line.substring(0, line.indexOf('(')).trim());
          }
        }
      } catch (Exception e) {
      }
    }
    // 0 means no PID could be determined.
    return pid;
  }
}
