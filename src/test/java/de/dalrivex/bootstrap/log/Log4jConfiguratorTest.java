/*
 * Covers three paths of Log4jConfigurator: merging the default and custom configuration files,
 * copying LogContext values into the log4j MDC, and reloading a watched file after it changes.
 * Configuration files are written relative to the working directory and removed after every test,
 * and each test reads the shared root logger's state directly.
 */
package de.dalrivex.bootstrap.log;

import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.dalrivex.bootstrap.utils.JVMTools;
import de.dalrivex.bootstrap.utils.Misc;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in target/test-cwd, the working directory that the pom gives the tests.
 */
public class Log4jConfiguratorTest {

  /**
   * A NullAppender named A, so the configurations attach an appender that produces no output.
   */
  private static final String APPENDER = "log4j.appender.A=org.apache.log4j.varia.NullAppender\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown() {
    // Removes the java directory from the working directory, so files written by one test don't
    // configure the next.
    Misc.deleteDirectory(new File("java"));
  }

  @Test
  public void customFileWinsOverDefaultFile() throws Exception {
    write(new File(Log4jConfigurator.DEFAULT_LOG4J_CONFIGURATION_FILE), "log4j.rootLogger=INFO, A\n" + APPENDER);
    // The custom file defines no appender, yet A exists afterwards. So both files are read, and
    // the custom one only overrides the root level.
    write(new File(Log4jConfigurator.CUSTOM_LOG4J_CONFIGURATION_FILE), "log4j.rootLogger=WARN, A\n");
    new Log4jConfigurator(new EnvLogContext()).configure();
    assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
    assertNotNull(Logger.getRootLogger().getAppender("A"));
  }

  @Test
  public void contextValuesGoToTheMDC() {
    LogContext context = new LogContext() {
      public String getUserLogin() {
        return "anna";
      }
      public String getUserCode() {
        return "AN";
      }
      public String getCallerID() {
        return "7";
      }
      public String getPID() {
        return null;
      }
    };
    new Log4jConfigurator(context).setContextValues();
    // A null PID becomes "n.a.", and JVMPID is always this JVM's own id.
    assertEquals("anna AN 7 n.a. " + JVMTools.getPID(), mdc());
    // The no-argument constructor leaves all four context values as "n.a.".
    new Log4jConfigurator().setContextValues();
    assertEquals("n.a. n.a. n.a. n.a. " + JVMTools.getPID(), mdc());
  }

  private static String mdc() {
    return MDC.get("USER_LOGIN") + " " + MDC.get("USER_CODE") + " " + MDC.get("CALLER_ID") + " " + MDC.get("PID")
        + " " + MDC.get("JVMPID");
  }

  @Test
  public void configureAndWatchPicksUpAChangedFile() throws Exception {
    File file = write(tmp.newFile(), "log4j.rootLogger=INFO, A\n" + APPENDER);
    // Watches the file with a period of 1000 ms.
    new Log4jConfigurator(file.getPath()).configureAndWatch(1000);
    assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
    write(file, "log4j.rootLogger=ERROR, A\n" + APPENDER);
    // Moves the modification time 10 s ahead, so the watcher sees a change even if the rewrite
    // landed within the same timestamp.
    file.setLastModified(System.currentTimeMillis() + 10000);
    // Waits at most 100 × 100 ms = 10 s for the reload.
    for (int i = 0; i < 100 && Logger.getRootLogger().getLevel() != Level.ERROR; i++) {
      Thread.sleep(100);
    }
    assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
  }
}
