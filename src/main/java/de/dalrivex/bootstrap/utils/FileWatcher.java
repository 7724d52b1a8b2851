package de.dalrivex.bootstrap.utils;

import java.io.File;

/**
 * Daemon thread only usable by one single listener {@link FileWatcher.Listener}, which watches a file for changes.
 * 
 */
public final class FileWatcher extends Thread {

  /** The listener that receives notifications. */
  private Listener listener;

  /** The watching interval: 60 seconds by default. */
  private long delay = 60000L;

  /** The file to be watched. */
  private File file;

  /** Flag for interruption. */
  private boolean interrupted;

  /** The last modification time of the watched file. */
  private long lastModified = 0L;

  /** Flag whether the listener was informed about the deletion of the file. */
  boolean informedDeletion = false;

  /** The file existence flag. */
  private boolean fileExisted = false;

  /**
   * Constructs a file watcher.
   * 
   * @param fileName the name of the file to watch.
   * @param listener the listener that receives notifications.
   * @param delay milliseconds to wait for a check of the file time stamp.
   */
  public FileWatcher(String fileName, Listener listener, long delay) {
    this(new File(fileName), listener, delay);
  }

  /**
   * Constructs a file watcher.
   * 
   * @param file the file to watch.
   * @param listener the listener that receives notifications.
   * @param delay milliseconds to wait for a check of the file time stamp.
   */
  public FileWatcher(File file, Listener listener, long delay) {
    this.listener = listener;
    this.delay = delay;
    this.file = file;
    fileExisted = file.exists();
    setDaemon(true);
  }

  /**
   * Sets the interrupted flag to true and interrupts the thread.
   */
  public void stopWatching() {
    interrupted = true;
    interrupt();
  }

  /**
   * Runnable method that stops in case of an interrupt.
   * 
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    if (this.listener == null) {
      return;
    }
    // Starting the baseline here (not in the constructor) means changes made before the thread
    // starts are not reported.
    synchronized (file) {
      if (this.fileExisted) {
        this.lastModified = file.lastModified();
      }
    }
    // stopWatching sets the flag before interrupting, so the loop sees it and ends without another
    // check.
    while (this.interrupted == false) {
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        // An interrupt not coming from stopWatching triggers an immediate check instead of waiting
        // the full delay.
        if (interrupted == false) {
          check();
        }
        continue;
      }
      check();
    }
  }

  /**
   * Checks the file for creation, modification and deletion and notifies the listener.
   */
  private void check() {
    boolean exists = true;
    synchronized (file) {
      exists = file.exists();
    }
    if (exists) {
      fileExisted = true;
      // fileCreated fires only after an earlier fileDeleted, never for a file that did not exist
      // when the watcher started.
      if (this.informedDeletion) {
        this.informedDeletion = false;
        listener.fileCreated(file);
      }
      long l = 0L;
      synchronized (this.file) {
        l = this.file.lastModified();
      }
      // A baseline of 0 means no timestamp is known yet; the first observation is stored without
      // reporting a change.
      if (this.lastModified == 0L) {
        this.lastModified = l;
      } else if (l > this.lastModified) {
        this.lastModified = l;
        this.listener.fileChanged(this.file);
      }

    } else if (this.fileExisted && informedDeletion == false) {
      listener.fileDeleted(file);
      informedDeletion = true;
    }
  }

  /**
   * Simple listener interface called by the watcher.
   */
  public interface Listener {

    /**
     * Called when the file has changed.
     * 
     * @param file the changed file.
     */
    public void fileChanged(File file);

    /**
     * Called when the file was deleted.
     * 
     * @param file the deleted file.
     */
    public void fileDeleted(File file);

    /**
     * Called when the file was created after it was deleted before.
     * 
     * @param file the created file.
     */
    public void fileCreated(File file);
  }
}
