package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionHolder;
import com.inet.report.permissions.PermissionSerializer;
import com.inet.report.permissions.SystemPermissions;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Getting to know, which Permissions the Login-User has.
 * 
 * @see SystemPermissions
 */
public class SystemPermissionChecker
{

    /**
     * This lock guards the cached permissions and their lazy parsing. The configuration field is
     * assigned outside the lock.
     */
    private static final Object SYNC_OBJECT = new Object();

    private static SystemPermissions permissions;

    private static Configuration configuration;

    private static SystemPermissionChecker instance;
    /**
     * The listener is registered before the first setConfiguration, so no change of the current
     * configuration is missed after class loading.
     */
    static
    {
        instance = new SystemPermissionChecker();
        ConfigurationManager.getInstance().addConfigurationChangeListener( new ConfigurationChangeListener()
        {

            @Override
            public void configurationChanged( ConfigurationChangeEvent event )
            {
                // Changes to configurations other than the current one leave the cached
                // permissions untouched.
                if( event.isCurrentConfiguration() )
                {
                    setConfiguration( ConfigurationManager.getInstance().get( event.getChangedConfigurationScope(), event.getChangedConfigurationName() ) );
                }
            }
        } );
        setConfiguration( ConfigurationManager.getInstance().getCurrent() );
    }

    /**
     * Use {@link #getInstance} to get SystemPermissionChecker object.
     */
    private SystemPermissionChecker()
    {
    }

    /**
     * The parsed permissions are not rebuilt here. Clearing them makes the next isAllowed call
     * reparse from the new configuration while holding the lock.
     */
    static void setConfiguration( Configuration configuration )
    {
        SystemPermissionChecker.configuration = configuration;
        synchronized( SYNC_OBJECT )
        {
            permissions = null;
        }
    }

    /**
     * The caller must hold SYNC_OBJECT, and configuration must be non-null.
     */
    private static void init()
    {
        permissions = PermissionSerializer.parse( configuration.get( ConfigKey.SYSTEMPERMISSIONS.getKey() ) );
    }

    /**
     * Get Instance of SystemPermissionChecker.
     * 
     * @return {@link SystemPermissionChecker}
     */
    public static SystemPermissionChecker getInstance()
    {
        return instance;
    }

    /**
     * Checks whether the user is allowed for access
     * 
     * @param user
     *            the info about the user who wants to do something
     * @param permission
     *            the permission the user want to do
     * @return true, if the user can do the action, otherwise false
     */
    public static boolean checkAccess( WebUserInfo user, Permission permission )
    {
        return getInstance().isAllowed( user, permission );
    }

    /**
     * Get Information, whether a Permission is allowed for the Login-User
     * 
     * @param user
     *            the info about the user which want to access
     * @param permission
     *            the permission
     * @return see {@link SystemPermissions#getPermission(PermissionHolder, Permission)}
     */
    public boolean isAllowed( WebUserInfo user, Permission permission )
    {
        // Any value other than "true", ignoring case, and including a missing value, disables
        // checking, and then every user is allowed.
        if( !Boolean.parseBoolean( configuration.get( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() ) ) )
        {
            return true;
        }
        synchronized( SYNC_OBJECT )
        {
            // The permissions are parsed once per configuration, and setConfiguration resets this
            // cache.
            if( permissions == null )
            {
                init();
            }
            return checkAccessPermission( permissions, user, permission );
        }
    }

    /**
     * Checks whether the user is allowed for access based on the given access rights
     * 
     * @param permissions
     *            the permissions which is available for the system use
     * @param user
     *            the info about the user who wants to do something
     * @param permission
     *            the permission the user want to do
     * @return true, if the user can do the action, otherwise false
     */
    public static boolean checkAccessPermission( SystemPermissions permissions, WebUserInfo user, Permission permission )
    {
        // Having no permission set at all grants everything, even to a null user.
        if( permissions == null )
        {
            return true;
        }
        // Once permissions exist, a missing user is always denied, unless one of the earlier
        // checks has already returned.
        if( user == null )
        {
            return false;
        }
        if( user.isSystemAdministrator() )
        {
            return true;
        }
        String userName = user.getWebUserName();
        // Grants are checked in this order: wildcard user, wildcard role, named user, then the
        // user's roles. Any grant returns true, and no entry can deny.
        if( matchesHolder( new PermissionHolder( "*", PermissionHolder.TYPE.USER ), permission, permissions ) )
        {
            return true;
        }
        if( matchesHolder( new PermissionHolder( "*", PermissionHolder.TYPE.ROLE ), permission, permissions ) )
        {
            return true;
        }
        // A blank or null user name skips the named-user lookup but still allows grants through
        // roles.
        if( userName != null && !userName.trim().equals( "" ) )
        {
            if( matchesHolder( new PermissionHolder( userName, PermissionHolder.TYPE.USER ), permission, permissions ) )
            {
                return true;
            }
        }
        final Set<PermissionHolder> holders = permissions.getHolder( PermissionHolder.TYPE.ROLE );
        for( PermissionHolder holder : holders )
        {
            // A role counts only if the user is in it and its entry for this permission is true.
            if( user.isWebUserInRole( holder.getName() ) && Boolean.valueOf( permissions.getPermission( holder, permission ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param holder
     *            the PermissionHolder
     * @param permission
     *            The Permission
     * @param permissions
     *            the permissions to search in
     * @return true it has the Permission
     */
    private static boolean matchesHolder( PermissionHolder holder, Permission permission, SystemPermissions permissions )
    {
        Set<PermissionHolder> list = permissions.getHolder( holder.getType() );
        // The loop runs over a copy of the holder set, not over the set returned by getHolder.
        PermissionHolder[] holders = new HashSet<>( list ).toArray( new PermissionHolder[list.size()] );

        for( PermissionHolder target : holders )
        {
            String targetString = target.getName();
            String sourceString = holder.getName();
            // Slash normalization applies only to user names. Both user and role names are then
            // compared ignoring case.
            if( holder.getType() == PermissionHolder.TYPE.USER )
            {
                targetString = WebUserInfoFactory.normalizeSlashes( targetString );
                sourceString = WebUserInfoFactory.normalizeSlashes( sourceString );
            }

            if( targetString.equalsIgnoreCase( sourceString ) )
            {
                if( Boolean.valueOf( permissions.getPermission( target, permission ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

}
