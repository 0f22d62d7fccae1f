package com.inet.report;

import java.io.IOException;

/**
 * Exception type used for IOException
 */
public final class ReportIOException extends ReportException { 

    /**
   * Creates a new ReportIOException with the specified IOException.
   * @param cause IOException
   */
  public ReportIOException(IOException cause) {
    // Error number 0 is used and the IOException's message becomes this one's; a null cause throws
    // NullPointerException here.
    super(cause.getMessage(), 0);
    setCause(cause);
  }


  public ReportIOException(String message, int errorno, Throwable cause) {
      super( message, errorno );
      setCause(cause);
  }
  
}
