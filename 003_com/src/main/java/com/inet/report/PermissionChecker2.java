package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.WebUserInfo;

/**
 * Does handle the permissions of the web user.
 *
 */
public class PermissionChecker2
{

  /**
   * Parsed lazily from "systempermissions" and reset to null on configuration change, so the next
   * check parses it again.
   */
  private static com.inet.report.permissions.PermissionTable systemPermissions;

  private static Configuration configuration;

  private static PermissionChecker2 instance = new PermissionChecker2();

  static
  {
    ConfigurationManager.getInstance().addConfigurationChangeListener( new ConfigurationChangeListener()
    {
      @Override
      public void configurationChanged( ConfigurationChangeEvent event )
      {
        // Only changes to the current configuration matter. The new configuration is set before
        // the cache is cleared, so the reparse reads the new data.
        if( event.isCurrentConfiguration() )
        {
          setConfiguration( ConfigurationManager.getInstance().get( event.getChangedConfigurationScope(), event.getChangedConfigurationName() ) );
          systemPermissions = null;
        }
      }
    } );
    setConfiguration( ConfigurationManager.getInstance().getCurrent() );
  }

  /**
   * No access to instances
   */
  private PermissionChecker2()
  {
    // use getInstance().
  }

  /**
   * Set the configuration to use.
   * 
   * @param configuration the configuration
   */
  private static void setConfiguration( Configuration configuration )
  {
    PermissionChecker2.configuration = configuration;
  }

  /**
   * Init the data model for the permissions from the current configuration.
   */
  private static void init()
  {
    systemPermissions = com.inet.report.permissions.SystemPermissionsXml.parse( configuration.get( "systempermissions" ) );
  }

  /**
   * Get an instance to check a permission.
   * 
   * @return the checker
   */
  public static PermissionChecker2 getInstance()
  {
    return instance;
  }

  /**
   * Set the current instance.
   * 
   * @param instance the instance to set
   */
  static void setInstance( PermissionChecker2 instance )
  {
    // Replaces the instance that isAllowed delegates to; the configuration and permission table
    // stay static and shared.
    PermissionChecker2.instance = instance;
  }

  /**
   * Test if a web user has a particular permission
   * 
   * @param webUserInfo user info object giving user name and role membership
   * @param permission permission definition to check
   * @return true, if allowed
   */
  public static boolean isAllowed( WebUserInfo webUserInfo, com.inet.report.permissions.PermissionDefinition permission )
  {
    return getInstance().hasPermission( webUserInfo, permission );
  }

  /**
   * Checks if the given user has been granted the given permission.
   *
   * @param webUserInfo user info object giving user name and role membership
   * @param permission permission definition to check
   * @return true, if the given user has been granted the requested permission, false otherwise.
   */
  public boolean hasPermission( WebUserInfo webUserInfo, com.inet.report.permissions.PermissionDefinition permission )
  {
    // ** check if permission checking is enabled
    String str = configuration.get( "systempermission.enabled" );
    // parseBoolean is false for a missing value or anything other than "true" in any case, and
    // then every action is allowed.
    boolean enabled = Boolean.parseBoolean( str );
    if( !enabled )
    {
      // permission checking not enabled
      return true;
    }

    // A missing user is denied only when checking is enabled.
    if( webUserInfo == null )
    {
      // no user info provided. Permission check not possible. Deny action.
      return false;
    }

    if( webUserInfo.isSystemAdministrator() )
    {
      // a system administrator is permitted any action
      return true;
    }

    if( systemPermissions == null )
    {
      init();
    }

    String userName = webUserInfo.getWebUserName();

    // ** check if the action is available for everyone
    com.inet.report.permissions.Principal2 wildcardName = new com.inet.report.permissions.Principal2( "*", com.inet.report.permissions.Principal2.PrincipalType.USER );
    if( isAllowedFor( wildcardName, permission ) )
    {
      return true;
    }
    com.inet.report.permissions.Principal2 wildcardRole = new com.inet.report.permissions.Principal2( "*", com.inet.report.permissions.Principal2.PrincipalType.ROLE );
    if( isAllowedFor( wildcardRole, permission ) )
    {
      return true;
    }

    if( userName == null || userName.trim().equals( "" ) )
    {
      // we have no name of the current user and so we can't check against the allowed/
      // denied users names
      return false;
    }

    // ** check user permission entry
    com.inet.report.permissions.Principal2 applicantUserName = new com.inet.report.permissions.Principal2( userName, com.inet.report.permissions.Principal2.PrincipalType.USER );
    // Only "true", ignoring case, grants; null or any other value falls through.
    if( Boolean.valueOf( systemPermissions.getValue( applicantUserName, permission ) ).booleanValue() )
    {
      return true;
    }

    //  ** check role permission entry
    for( com.inet.report.permissions.Principal2 role : systemPermissions.getMap().keySet() )
    {
      if( role.getType() == com.inet.report.permissions.Principal2.PrincipalType.ROLE && webUserInfo.isWebUserInRole( role.getName() ) )
      {
        // the current user has the given role
        // now check the role settings for the requested_permission
        boolean permitted = Boolean.valueOf( systemPermissions.getValue( role, permission ) ).booleanValue();

        // if the requested_permission is permitted for this role we can stop searching
        // otherwise we continue to search the permissions of other roles (the current
        // user may have several roles with different permissions).
        if( permitted )
        {
          return true;
        }
      }
    }

    return false;
  }

  private static boolean isAllowedFor( com.inet.report.permissions.Principal2 user, com.inet.report.permissions.PermissionDefinition permission )
  {
    String permissionString = systemPermissions.getValue( user, permission );
    return Boolean.valueOf( permissionString ).booleanValue();
  }
}
