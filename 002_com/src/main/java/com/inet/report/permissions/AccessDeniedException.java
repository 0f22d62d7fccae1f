package com.inet.report.permissions;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.net.URL;

/**
 * Thrown if reporting permission fails.
 */
public class AccessDeniedException extends ReportException {
  /**
   * Creates a new AccessDeniedException for the given <tt>ErrorCode</tt> and resource. The resource (url) will be included in the error messages to give a little
   * more details.
   * 
   * @param errorCode is the <tt>ErrorCode</tt> for the error.
   * @param resource is the accessed resource
   */
  public AccessDeniedException( ErrorCode errorCode, URL resource ) {
    super( ReportExceptionFactory.formatMsg( errorCode, resource ), errorCode.getErrorCodeNumber() );
  }

  /**
   * Returns whether this exception is not an error for an illegal path.
   *
   * @return <code>true</code> if this exception is not an error for an illegal path.
   */
  public boolean isNotIllegalPath() {
    return getErrorCode() != ErrorCode.IllegalPath.getErrorCodeNumber();
  }
}
