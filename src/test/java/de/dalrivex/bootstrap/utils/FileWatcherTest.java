/*
 * Runs a FileWatcher that polls every 20 ms and posts event names to a blocking queue. The test
 * then waits up to 5 s per event for a change, a deletion and a re-creation, in that order.
 * Stopping the watcher in finally ends its polling thread even when an assertion fails.
 */
package de.dalrivex.bootstrap.utils;

import static de.dalrivex.bootstrap.TestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWatcherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

  @Test
  public void reportsChangeDeletionAndRecreation() throws Exception {
    File file = write(tmp.newFile(), "a");
    FileWatcher watcher = new FileWatcher(file, new FileWatcher.Listener() {
      public void fileChanged(File f) {
        events.add("changed");
      }
      public void fileDeleted(File f) {
        events.add("deleted");
      }
      public void fileCreated(File f) {
        events.add("created");
      }
    }, 20);
    watcher.start();
    try {
      // Gives the watcher time to record the file's initial state before the first change.
      Thread.sleep(100);
      // A timestamp 10 s ahead is sure to differ from the one recorded.
      file.setLastModified(System.currentTimeMillis() + 10000);
      assertEquals("changed", events.poll(5, TimeUnit.SECONDS));
      file.delete();
      assertEquals("deleted", events.poll(5, TimeUnit.SECONDS));
      write(file, "b");
      assertEquals("created", events.poll(5, TimeUnit.SECONDS));
    } finally {
      watcher.stopWatching();
    }
  }
}
