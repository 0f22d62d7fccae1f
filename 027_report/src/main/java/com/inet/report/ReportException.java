package com.inet.report;

/**
 * This class is the exception class for the report core.
 */
public class ReportException extends Exception
{
  public int messageId = 0;
  public String msg;

  /**
   * Gets the exception message. If the message ID is negative this is a warning.
   */
  public String toString()
  {
    // A message ID of zero counts as an error. Only negative IDs are warnings.
    if( messageId >= 0 )
      return "Report Error [" + messageId + "] " + msg;
    else
      return "Report Warning [" + messageId + "] " + msg;
  }

  /**
   * Constructor with a error message and an error number.
   * Positive error numbers means that this is an error.
   * Negative numbers are only warnings.
   */
  public ReportException( String msg_, int messageId_ )
  {
    super( msg_ );
    msg = msg_;
    messageId = messageId_;
  }

  /**
   * Sets the cause for this exception object.
   * @param arg_ the cause
   * @return an object of this class
   */
  public ReportException setCause( Throwable arg_ )
  {
    // This returns the exception itself, so it can be created and thrown in one expression. As
    // with initCause, a cause can be set only once.
    super.initCause( arg_ );
    return this;
  }

  /**
   * Returns the error code number related to this exception object.
 * @see #ReportException(String, int)
 * @return code of the report error
   */
  public int getErrorCode()
  {
    return messageId;
  }

}
