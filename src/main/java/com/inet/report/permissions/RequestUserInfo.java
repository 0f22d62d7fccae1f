package com.inet.report.permissions;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Delegates the user name and role requests to the HttpServletRequest.
 *
 */
public class RequestUserInfo implements WebUserInfo
{

  private final HttpServletRequest request;

  private final String             webUserName;

  /**
   * Create a new RequestUserInfo.
   *
   * @param request the servlet request.
   */
  public RequestUserInfo( HttpServletRequest request ) {
    this.request = request;
    Principal principal = request.getUserPrincipal();
    if( principal == null ) {
      webUserName = null;
    } else {
      webUserName = principal.getName();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getWebUserName()
  {
    return webUserName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWebUserInRole( String role )
  {
    return request.isUserInRole( role );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSystemAdministrator()
  {
    // never a system administrator
    return false;
  }

}
