/*
 * Routes the logger named stream into a StringWriter with the layout "%p:%m|", so each log event
 * shows up as LEVEL:message|. With that, the tests can check what flush and close emit and what
 * happens to writes after close.
 */
package de.dalrivex.bootstrap.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

public class LoggingOutputStreamTest {

  private final StringWriter logged = new StringWriter();

  private LoggingOutputStream out;

  @Before
  public void setUp() {
    Logger log = Logger.getLogger("stream");
    log.addAppender(new WriterAppender(new PatternLayout("%p:%m|"), logged));
    out = new LoggingOutputStream(log, Level.WARN);
  }

  @Test
  public void flushLogsTheTextAndDropsALoneLineSeparator() throws Exception {
    out.write("hallo".getBytes());
    out.flush();
    // A flush holding only the line separator emits no event, which is why the result has exactly
    // two entries.
    out.write(System.getProperty("line.separator").getBytes());
    out.flush();
    out.write("welt".getBytes());
    // Close flushes the pending "welt".
    out.close();
    assertEquals("WARN:hallo|WARN:welt|", logged.toString());
  }

  @Test
  public void writeAfterCloseThrows() throws Exception {
    // Once the stream is closed, even a single-byte write fails with this message.
    out.close();
    try {
      out.write('x');
      fail();
    } catch (IOException e) {
      assertEquals("The stream has already been closed.", e.getMessage());
    }
  }
}
