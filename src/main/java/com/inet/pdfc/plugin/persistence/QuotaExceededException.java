package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;

/**
 * Exception thrown if the user has exceeded the quota.
 */
@InternalApi
public class QuotaExceededException extends PdfcException
{

  /**
   * constructor to instantiate a QuotaExceededException with the reason as a String
   * 
   * @param reason of the exception
   */
  public QuotaExceededException( String reason )
  {
    // An anonymous ErrorCode keeps the name and number of quotaExceed but returns the given reason
    // as the message and ignores the parameters.
    super( new ErrorCode()
    {

      @Override
      public String name()
      {
        return PdfcErrorCode.quotaExceed.name();
      }

      @Override
      public int getErrorCodeNumber()
      {
        return PdfcErrorCode.quotaExceed.getErrorCodeNumber();
      }

      @Override
      public String getMsg( Object... params )
      {
        return reason;
      }

    } );
  }
}
