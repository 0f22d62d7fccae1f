package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * the <code>ReportAccessDeniedException</code> is the internal diplayable exception, which is thrown
 * when the required launch permission for a report or barcode is missing
 *
 */
public class ReportAccessDeniedException extends ReportException
{
  /**
   * Creates an ReportAccessDeniedException with an ErrorCode number.
   * 
   * @param exception A description of the error.
   */
  public ReportAccessDeniedException( @Nonnull AccessDeniedException exception )
  {
    // The error code depends on the session user at the time of construction, not on the passed
    // exception.
    this( getInitErrorCode( exception ), exception.getUrl() );
  }

  /**
   * Creates an ReportAccessDeniedException with an ErrorCode number.
   * 
   * @param url A description of the error.
   */
  public ReportAccessDeniedException( URL url )
  {
    this( getInitErrorCode( null ), url );
  }

  /**
   * Creates an ReportAccessDeniedException with an ErrorCode number.
   * 
   * @param url A description of the error.
   */
  public ReportAccessDeniedException( String url )
  {
    this( getInitErrorCode( null ), url );
  }

  /**
   * Creates an ReportAccessDeniedException with a custom message.
   * 
   * @param errorCode {@link ErrorCode#AccessDenied}, {@link ErrorCode#UserNotLoggedIn}
   * @param url the url of the resource which access is denied
   */
  public ReportAccessDeniedException( ErrorCode errorCode, URL url )
  {
    this( errorCode, (Object)url );
  }

  /**
   * Creates an ReportAccessDeniedException with a custom message.
   * 
   * @param errorCode {@link ErrorCode#AccessDenied}, {@link ErrorCode#UserNotLoggedIn}, {@link ErrorCode#IllegalPath}
   * @param name the url of the resource which access is denied
   */
  private ReportAccessDeniedException( ErrorCode errorCode, Object name )
  {
    super( ReportExceptionFactory.formatMsg( errorCode, name ), errorCode.getErrorCodeNumber() );
  }

  /**
   * Finds the error code for the permission exception dependent of the user.
   * 
   * @param exc the causing exception, can be null
   * @return {@link ErrorCode#AccessDenied}, {@link ErrorCode#UserNotLoggedIn}
   */
  @Nonnull
  private static ErrorCode getInitErrorCode( @Nullable AccessDeniedException exc )
  {
    WebUserInfo info = WebUserInfoFactory.getSessionWebUserInfo();
    String user = info == null ? null : info.getWebUserName();
    // Only a session user with a name counts as logged in; any other case asks the user to log in.
    if( user != null )
    {
      // AccessDenied for logged in user
      BaseUtils.debug( info + "  Current User: " + user + ", " + exc );
      return ErrorCode.AccessDenied;
    }
    return ErrorCode.UserNotLoggedIn;
  }

  /**
   * @return true, if the error code is not {@link ErrorCode#IllegalPath}
   */
  public boolean isLoginRequired()
  {
    // No constructor shown passes IllegalPath, so within this code this always returns true.
    return getErrorCode() != ErrorCode.IllegalPath.getErrorCodeNumber();
  }
}
