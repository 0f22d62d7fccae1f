package com.inet.report.renderer.base;

/**
 * Exception used as a signal that carries an error code.
 */
public class PageBreakSignal extends Exception
{
  public int errorCode;

  /**
   * No message is passed to Exception, so getMessage() returns null; callers read errorCode
   * instead.
   */
  public PageBreakSignal( int errorCode )
  {
    this.errorCode = errorCode;
  }

}
