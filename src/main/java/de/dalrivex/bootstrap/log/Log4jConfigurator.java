/*
 * Sets up log4j from one or more properties files, loaded in order into one Properties so that
 * later files override earlier keys, and can keep a daemon thread that reloads them whenever a
 * file appears, changes or vanishes. configure routes commons-logging to log4j, fills the MDC,
 * disables log4j's default initialization, then builds a watchdog that loads once. If that load
 * fails, it retries with the default file alone. At most one watchdog runs at a time, held in a
 * static field shared by all instances.
 */
package de.dalrivex.bootstrap.log;

import de.dalrivex.bootstrap.utils.JVMTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;

@SuppressWarnings({"checkstyle:DesignForExtension", "checkstyle:HideUtilityClassConstructor"})
public class Log4jConfigurator extends LogConfigurator {

  public static final String DEFAULT_LOG4J_CONFIGURATION_FILE = "java/log/config/logging.properties";
  public static final String CUSTOM_LOG4J_CONFIGURATION_FILE = "java/log/config/logging.custom.properties";

  public static final String MDC_USER_LOGIN = "USER_LOGIN";
  public static final String MDC_USER_CODE = "USER_CODE";
  public static final String MDC_CALLER_ID = "CALLER_ID";
  public static final String MDC_PID = "PID";
  public static final String MDC_JVMPID = "JVMPID";
  public static final String MDC_NOT_AVAILABLE = "n.a.";

  // The files are read in array order, so keys in the custom file replace the same keys from the
  // default file.
  private String[] configFiles;
  // Static, so that configuring from any instance stops the watcher left by a previous
  // configuration.
  private static Log4jConfigWatchdog watcher;

  /**
   * Instantiates a new {@code Log4jConfigurator} with default configuration files
   * ({@value #DEFAULT_LOG4J_CONFIGURATION_FILE} and {@value #CUSTOM_LOG4J_CONFIGURATION_FILE});
   * the default file is loaded first. If the custom file exists, it is loaded as well and has priority
   * over the default file.
   */
  public Log4jConfigurator() {
    this(null, new String[] {DEFAULT_LOG4J_CONFIGURATION_FILE, CUSTOM_LOG4J_CONFIGURATION_FILE});
  }

  /**
   * Instantiates a new {@code Log4jConfigurator} with the named configuration file.
   * Only this configuration file is loaded, and the default files are ignored.
   *
   * @param configFile the configuration file
   */
  public Log4jConfigurator(String configFile) {
    this(null, new String[] {configFile});
  }

  /**
   * @param context A context providing required information for the log configuration
   */
  public Log4jConfigurator(LogContext context) {
    this(context, new String[] {DEFAULT_LOG4J_CONFIGURATION_FILE, CUSTOM_LOG4J_CONFIGURATION_FILE});
  }

  private Log4jConfigurator(LogContext context, String[] configFiles) {
    super(context);
    this.configFiles = configFiles;
  }

  @Override
  public void configure() {
    // Loads the files once and leaves no watcher thread running.
    configure(false, -1);
  }

  public void configureAndWatch(long interval) {
    // Intervals of 999 ms or less fall back to 60000; for example, 500 becomes 60000, while 1000
    // is used unchanged.
    if (interval > 999) {
      configure(true, interval);
    } else {
      configureAndWatch();
    }
  }

  public void configureAndWatch() {
    configure(true, Log4jConfigWatchdog.DEFAULT_DELAY);
  }

  private void configure(boolean watch, long interval) {

    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");

    try {

      setContextValues(context);

      // disable log4j's default initialization
      System.setProperty("log4j.defaultInitOverride", "true");

      try {
        // Any Throwable from the requested files triggers a single retry with only the default
        // file; if that retry also throws, the outer catch just prints it.
        configure0(configFiles, watch, interval);
      } catch (Throwable t) {
        System.err.println("Error during log configuration: " + t.getMessage());
        t.printStackTrace(System.err);
        System.err.println("Trying with default...");
        configure0(new String[] {DEFAULT_LOG4J_CONFIGURATION_FILE}, watch, interval);
      }

      // Runs only after configuration, so the root logger's final level decides whether the
      // properties are dumped.
      logSystemProperties();

    } catch (Throwable t) {
      System.err.println("Error during log configuration: " + t.getMessage());
      t.printStackTrace(System.err);
    }
  }

  // An empty file list does nothing and leaves any existing watcher in place.
  private synchronized void configure0(String[] configFiles, boolean watch, long interval) {
    if (configFiles.length > 0) {
      if (watcher != null) {
        // The old watcher is stopped before it is replaced, so at most one thread polls the files.
        watcher.interrupt();
        watcher = null;
      }
      watcher = new Log4jConfigWatchdog(configFiles);
      // lastModified starts at 0, so any existing file counts as changed and the first call loads
      // it. If no file exists, nothing is configured.
      watcher.checkAndConfigure(); // force first execution
      if (watch && interval > 0) {
        watcher.setDelay(interval);
        watcher.start();
      } else {
        // Without watching, the watchdog serves only for this single load, and its thread is never
        // started.
        watcher = null;
      }
    }
  }

  @Override
  @SuppressWarnings("checkstyle:DesignForExtension")
  public void setContextValues(LogContext context) {

    // add jvmpid always
    MDC.put(MDC_JVMPID, String.valueOf(JVMTools.getPID()));

    // Each value the context does not supply becomes "n.a." instead of null.
    if (context != null) {
      String userLogin = context.getUserLogin();
      MDC.put(MDC_USER_LOGIN, userLogin != null ? userLogin : MDC_NOT_AVAILABLE);
      String userCode = context.getUserCode();
      MDC.put(MDC_USER_CODE, userCode != null ? userCode : MDC_NOT_AVAILABLE);
      String callerID = context.getCallerID();
      MDC.put(MDC_CALLER_ID, callerID != null ? callerID : MDC_NOT_AVAILABLE);
      String pid = context.getPID();
      MDC.put(MDC_PID, pid != null ? pid : MDC_NOT_AVAILABLE);
    } else {
      MDC.put(MDC_USER_LOGIN, MDC_NOT_AVAILABLE);
      MDC.put(MDC_USER_CODE, MDC_NOT_AVAILABLE);
      MDC.put(MDC_CALLER_ID, MDC_NOT_AVAILABLE);
      MDC.put(MDC_PID, MDC_NOT_AVAILABLE);
    }
  }

  @SuppressWarnings("cast")
  private void logSystemProperties() {
    Logger root = Logger.getRootLogger();
    // The property enumeration is skipped entirely unless the root logger is at DEBUG.
    if (root.isDebugEnabled()) {
      root.debug("Java Environment");
      Properties p = System.getProperties();
      Enumeration<Object> envEnum = p.keys();
      while (envEnum.hasMoreElements()) {
        Object key = envEnum.nextElement();
        root.debug(key + "=" + p.getProperty((String) key));
      }
    }
  }

  // Polls the files' modification times. For each index it keeps the last seen time, where 0 means
  // absent or not yet seen, and whether the file's absence was already noted.
  private static class Log4jConfigWatchdog extends Thread {

    private static final long DEFAULT_DELAY = 60000; // 1 minute
    protected String[] fileNames; // config file names
    private long delay = DEFAULT_DELAY; // delay between checks in milliseconds
    private File[] files; // config
    private long[] lastModified; // last modification date/time
    boolean[] warnedAlready;
    /**
     * Set by interrupt, by a negative delay, by a SecurityException or by an interrupted sleep;
     * run tests it before each sleep.
     */
    boolean interrupted = false;

    private Log4jConfigWatchdog(String[] fileNames) {
      this.fileNames = fileNames;
      files = new File[fileNames.length];
      lastModified = new long[fileNames.length];
      warnedAlready = new boolean[fileNames.length];
      for (int i = 0; i < fileNames.length; i++) {
        files[i] = new File(fileNames[i]);
        lastModified[i] = 0;
        warnedAlready[i] = false;
      }
      // A daemon thread, so the watcher never keeps the JVM alive.
      setDaemon(true);
    }

    public void setDelay(long delay) {
      this.delay = delay;
      // A negative delay stops the loop instead of reaching Thread.sleep, which would reject it.
      if (this.delay < 0) {
        interrupted = true;
      }
    }

    /**
     * Reads all readable files into one fresh Properties, so a change in any file rebuilds the
     * whole configuration.
     */
    private void configure() {
      // Load Properties
      Properties p = new Properties();
      for (int i = 0; i < files.length; i++) {
        if (files[i].exists() && files[i].isFile() && files[i].canRead()) {
          FileInputStream fi = null;
          try {
            fi = new FileInputStream(files[i]);
            p.load(fi);
          } catch (Throwable t) { // because who knows what can get thrown from Properties load??
            // report only if the standard config file is not successfully loaded
            if (DEFAULT_LOG4J_CONFIGURATION_FILE.equals(fileNames[i])) {
              LogLog.error("Error during log configuration!", t);
            }
          } finally {
            if (fi != null) {
              try {
                fi.close();
              } catch (IOException e) {
                // do nothing
              }
            }
          }
        } else if (DEFAULT_LOG4J_CONFIGURATION_FILE.equals(fileNames[i])) {
          LogLog.error("Could not read " + fileNames[i]);
        }
      }

      // configure log manager
      LogManager.getLoggerRepository().resetConfiguration();
      new PropertyConfigurator().doConfigure(p, LogManager.getLoggerRepository());
    }

    /**
     * Returns true when the file appeared, changed or vanished. For example, stored 0 with file
     * time 1700 gives true and stores 1700; a second check at 1700 gives false; deleting the file
     * gives true and resets the stored time to 0.
     */
    private boolean check(int index) {
      File file = files[index];
      String fileName = fileNames[index];
      boolean fileExists = false;
      try { // in order to avoid a security exception during accessing the file we put it in a try-catch-block
        fileExists = file.exists(); // check existence of file
      } catch (SecurityException e) {
        LogLog.warn("Was not allowed to read check file existance, file:[" + fileName + "].");
        interrupted = true; // there is no point in continuing
      }
      if (fileExists) {
        long l = file.lastModified(); // this can also throw a SecurityException
        if (l > lastModified[index]) { // check for modifications
          lastModified[index] = l; // adjust lastMod
          warnedAlready[index] = false;
          return true;
        }
      } else {
        // A file that vanished triggers a reload, so its settings are dropped.
        if (lastModified[index] > 0) { // already checked but file can no longer be seen
          lastModified[index] = 0;
          warnedAlready[index] = false;
          return true;
        }
        // Absence is noted at most once until the file reappears, and it is logged only for the
        // default file, at debug level.
        if (!warnedAlready[index]) {
          if (DEFAULT_LOG4J_CONFIGURATION_FILE.equals(fileName)) {
            LogLog.debug("[" + fileName + "] does not exist.");
          }
          warnedAlready[index] = true;
        }
      }
      return false;
    }

    @Override
    public void interrupt() {
      super.interrupt();
      // The flag ends the loop even when the interrupt arrives outside sleep.
      interrupted = true;
    }

    private void checkAndConfigure() {
      boolean reconfigureLog4j = false;

      for (int i = 0; i < fileNames.length; i++) {
        // Every file is checked, without stopping at the first change, so all stored times are
        // updated in one pass.
        if (check(i)) {
          reconfigureLog4j = true;
        }
      }

      if (reconfigureLog4j) {
        configure();
      }
    }

    /**
     * Periodically checks the configuration files for changes.
     */
    @Override
    public void run() {
      while (!interrupted) {
        try {
          // The loop sleeps first because the initial load was already done by configure0 before
          // start.
          Thread.sleep(delay);
        } catch (InterruptedException e) {
          interrupted = true; // No need to continue
          continue;
        }
        checkAndConfigure();
      }
    }
  }
}
