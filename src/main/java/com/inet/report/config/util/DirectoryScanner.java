/*
 * Walks a directory tree on a low-priority background thread, reporting each readable directory
 * and whether it directly holds a file named reportPermissions.xml to the FileScanListener, then
 * reports completion once. Interrupting the thread ends the walk at the next directory or pause.
 */
package com.inet.report.config.util;

import java.io.File;
import java.io.IOException;

public class DirectoryScanner extends Thread {

  private File rootDir;
  private FileScanListener listener;
  
  public DirectoryScanner(File rootDir) {
    this.rootDir = rootDir;
    setPriority(MIN_PRIORITY);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void run() {
    try {
      scan(rootDir);
    } catch (InterruptedException e) {
      // nothing
    } finally {
      // In finally, so onFinished fires whether the walk completes or is cut short by
      // interruption.
      notifyFinished();
    }
  }
  
  private void scan(File dir) throws InterruptedException {
    if (isInterrupted()) {
      throw new InterruptedException();
    }
    
    File[] files = dir.listFiles();
    
    boolean hasPermissionFile = false;
    
    // listFiles gives null for an unreadable directory, which is skipped without notification.
    if (files == null) {
      return;
    }
    
    for (int i = 0; i < files.length; i++) {
      if (files[i].getName().equals("reportPermissions.xml")) {
        hasPermissionFile = true;
      }
    }
    
    notifyDirectory(dir, hasPermissionFile);
    
    for (int i = 0; i < files.length; i++) {
      boolean isLink = false;
      try {
        // Differing absolute and canonical paths mark a link, which is not descended into; an
        // IOException leaves isLink false.
        isLink = !files[i].getAbsolutePath().equalsIgnoreCase(files[i].getCanonicalPath());
      } catch (IOException ex) {
        // ignore
      }
      /* do not check links in recursive mode*/
      if (files[i].isDirectory() && !isLink) {
        scan(files[i]);
      }
    }
    
    // Pauses 5 ms per directory; an interrupt during the pause throws InterruptedException and
    // ends the scan.
    sleep(5);
  }
  
  private void notifyDirectory(File dir, boolean hasPermissionFile) {
    if (listener != null) {
      listener.onDirectory(dir, hasPermissionFile);
    }
  }
  
  private void notifyFinished() {
    if (listener != null) {
      listener.onFinished();
    }
  }

  public void setListener(FileScanListener listener) {
    this.listener = listener;
  }
  
}
