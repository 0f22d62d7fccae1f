package com.inet.report.logging;

/**
 * A LogObserver is used to observe the logging.
 */
public interface LogObserver
{

  /**
   * This method is called periodically while logging, so now we check if an archive is needed
   */
  public void checkArchive();

}
