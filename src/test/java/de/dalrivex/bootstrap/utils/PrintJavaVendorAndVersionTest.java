/*
 * Swaps System.out for a buffer, runs main, and expects exactly three key=value lines from the
 * matching system properties, each ending in the platform line separator.
 */
package de.dalrivex.bootstrap.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PrintJavaVendorAndVersionTest {

  @Test
  public void printsThreeLines() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush, so the buffer holds all output once main returns.
    System.setOut(new PrintStream(buffer, true));
    try {
      PrintJavaVendorAndVersion.main(new String[0]);
    } finally {
      // Restores the real stdout even if main throws.
      System.setOut(out);
    }
    String n = System.getProperty("line.separator");
    assertEquals("java.vendor=" + System.getProperty("java.vendor") + n
        + "java.version=" + System.getProperty("java.version") + n
        + "java.specification.version=" + System.getProperty("java.specification.version") + n,
        buffer.toString());
  }
}
