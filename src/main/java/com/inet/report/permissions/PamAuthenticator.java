/*
 * Authenticates basic-auth logins against the system PAM library, which is loaded by reflection.
 * The static initializer chooses the PAM service from whichever of two files in /etc/pam.d exists,
 * then looks up the library's constructor and authenticate method. Any failure in that setup is
 * kept and rethrown by the constructor, so an instance exists only when PAM could be loaded. A
 * successful checkCredentials stores the user name and groups on the instance, and the role and
 * administrator checks read those groups.
 */
package com.inet.report.permissions;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Use the linux pam to validate the login. The pam service /etc/pam.d/reporting is used if it exists,
 * otherwise /etc/pam.d/passwd.
 *
 */
public class PamAuthenticator extends BasicAuthWebUserInfo {

  /**
   * Null when the static setup failed; the same holds for the authenticate method.
   */
  private final static Constructor pamConstructor;

  private final static String SERVICE;

  private final static Method pamAuthenticateMethod;

  /**
   * Resolved from the class of the first returned user object and reused on later calls; the same
   * holds for getGroupsMethod.
   */
  private static Method getUserNameMethod;

  private static Method getGroupsMethod;

  /**
   * Null on success. Otherwise it holds the setup failure, so the class still loads and the
   * failure surfaces when an instance is created.
   */
  private final static Exception initError;

  /**
   * Null until a successful checkCredentials; groups follows the same rule.
   */
  private String               webUserName;

  private Set<String>          groups;

  static {
    String service = null;
    Method authenticateMethod = null;
    Constructor constructor = null;
    Exception exception = null;
    try {
      File pamFile = new File("/etc/pam.d/reporting");
      if (pamFile.exists()) {
        service = "reporting";
      } else {
        pamFile = new File("/etc/pam.d/passwd");
        if (pamFile.exists()) {
          service = "passwd";
          BaseUtils.warning("Fall back to pam passwd. Create a file /etc/pam.d/reporting if you want a specific pam configurration.");
        } else {
          // This exception is caught below and stored in initError.
          throw new ReportException("Pam not found.", 0);
        }
      }
      // Loading by name means a missing library also ends up in initError instead of failing class
      // loading.
      Class pamClass = LoaderUtils.classForName("org.jvnet.libpam.PAM");
      constructor = pamClass.getConstructor(new Class[] { String.class });
      authenticateMethod = pamClass.getMethod("authenticate", new Class[] { String.class, String.class });
    } catch (Exception e) {
      exception = e;
    }
    // Assigned after the try so that each final field gets exactly one assignment, even on
    // failure.
    pamConstructor = constructor;
    SERVICE = service;
    pamAuthenticateMethod = authenticateMethod;
    initError = exception;
  }

  /**
   * Check the availablity of the Pam sytem.
   *
   * @throws Exception when not available
   */
  PamAuthenticator() throws Exception {
    if( initError != null ) {
      throw initError;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkCredentials( String user, String password, HttpServletRequest request, HttpServletResponse response )
      throws Exception {
    try {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( "autenticate " + user + " via pam" );
      }
      // A new PAM object is created for every check, using the chosen service.
      Object pam = pamConstructor.newInstance( new Object[] { SERVICE } );
      // A rejected login surfaces as an InvocationTargetException that wraps the library's
      // exception.
      Object pamUser = pamAuthenticateMethod.invoke( pam, new Object[] { user, password } );
      if( getUserNameMethod == null ) {
        getUserNameMethod = pamUser.getClass().getMethod( "getUserName" );
      }
      webUserName = (String)getUserNameMethod.invoke( pamUser );
      if( getGroupsMethod == null ) {
        getGroupsMethod = pamUser.getClass().getMethod( "getGroups" );
      }
      // The groups come back as a raw Set, which is cast unchecked to a set of strings.
      groups = (Set)getGroupsMethod.invoke( pamUser );
      return true;
    } catch( InvocationTargetException e ) {
      Throwable pamException = e.getTargetException();
      // The library's PAMException, the normal outcome of bad credentials, is logged only at debug
      // level; any other cause is logged as an error.
      if( !pamException.getClass().getName().equals( "org.jvnet.libpam.PAMException" ) ) {
        BaseUtils.error( pamException );
      }
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( pamException.toString() );
      }
      // The client is asked for login data again. Only reflective invocation failures are caught
      // here; other exceptions propagate to the caller.
      requestLoginData( request, response, null, null );
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getWebUserName() {
    return webUserName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWebUserInRole( String role ) {
    // No groups yet means no role.
    return groups != null && groups.contains( role );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSystemAdministrator() {
    // Membership in either the admin or the root group counts as administrator.
    return isWebUserInRole( "admin" ) || isWebUserInRole( "root" );
  }

}
