package com.inet.report.config.checker;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;
import com.inet.http.servlet.SessionStore;
import com.inet.report.permissions.AnonymousWebUserInfo;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionHolder;
import com.inet.report.permissions.SystemPermissionManager;
import com.inet.report.permissions.SystemPermissions;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * This is singleton class for system permission checks.
 *
 */
public class SystemPermissionChecker
{

    /**
     * Non-final so setInstance in this package can swap it; getInstance and the static checkAccess
     * follow the swap.
     */
    private static SystemPermissionChecker instance = new SystemPermissionChecker();

    private static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    private static final PermissionHolder ANY_USER = new PermissionHolder( "*", PermissionHolder.TYPE.USER );

    private static final PermissionHolder ANY_ROLE = new PermissionHolder( "*", PermissionHolder.TYPE.ROLE );

    /**
     * Maps a feature name to the permissions that each grant it; holding any one of them is
     * enough.
     */
    private static final ConcurrentHashMap<String, Permission[]> SHARED_FEATURE_PERMISSIONS = new ConcurrentHashMap<>();
    static
    {
        // Runs at class load, so the repository feature always includes the remote designer
        // permission.
        registerSharedPermission( "interface_repository", com.inet.report.permissions.Permission.INTERFACE_REMOTEDESIGNER );
    }

    private SystemPermissionChecker()
    {
        // singleton
    }

    /**
     * Returns the singleton instance.
     *
     * @return an instance of the {@link SystemPermissionChecker}
     */
    public static SystemPermissionChecker getInstance()
    {
        return instance;
    }

    static void setInstance( SystemPermissionChecker checker )
    {
        instance = checker;
    }

    /**
     * Checks if a web user is allowed to perform an action represented by the Permission. Equivalent to
     * {@code getInstance().checkAccessPermission(webUser, permission)}.
     *
     * @param webUser the web user to check the permission for.
     * @param permission the requested permission.
     * @return true, if the web user is allowed to do this.
     */
    public static boolean checkAccess( WebUserInfo webUser, com.inet.report.permissions.Permission permission )
    {
        return getInstance().checkAccessPermission( webUser, permission );
    }

    /**
     * Adds a new permission to the permissions, which are checked if a shared access is checked.
     *
     * @param feature the feature as defined in the method {@link #checkSharedAccess(WebUserInfo, String)}.
     * @param permission the permission to add
     */
    public static void registerSharedPermission( String feature, com.inet.report.permissions.Permission permission )
    {
        // Get and put are separate steps, so concurrent registrations for the same feature can
        // lose an entry. A new array is built each time, so readers never see a partly filled one.
        Permission[] permissions = SHARED_FEATURE_PERMISSIONS.get( feature );
        if( permissions == null )
        {
            permissions = new Permission[1];
        }
        else
        {
            permissions = Arrays.copyOf( permissions, permissions.length + 1 );
        }
        permissions[permissions.length - 1] = permission;
        SHARED_FEATURE_PERMISSIONS.put( feature, permissions );
    }

    /**
     * Checks if the a shared feature can be accessed by web user.<br>
     * This can be used, if a features requires multiple permissions and has to be checked by multiple code locations.
     *
     * @param webUser the web user to check if its allowed to access the feature.
     * @param feature the feature to check. Use the string within brackets for every permission that requires this
     *            feature <ul><li>{@link Permission#INTERFACE_REMOTEDESIGNER} (interface_repository)</li></ul>
     * @return true if the webUser can access the feature a a system permission is set for this.
     */
    public static boolean checkSharedAccess( WebUserInfo webUser, String feature )
    {
        // An unknown feature gives null permissions, which denies access unless system permissions
        // are disabled or absent.
        return checkAccessPermission( SystemPermissionManager.SYSTEMPERMISSIONS, webUser, SHARED_FEATURE_PERMISSIONS.get( feature ) );
    }

    /**
     * Checks if the guest of the current session has any of the permissions of the users and groups. The servlet "/public"
     * logs a session in as guest ({@link AnonymousWebUserInfo}) without a user account; the system permissions grant it
     * their permissions of the same keys.
     *
     * @param permissions the permissions of the users and groups, can be null
     * @return true if the session holds the guest and it has any of the permissions
     */
    public static boolean checkGuestAccess( com.inet.permissions.Permission... permissions )
    {
        HttpSession session = SessionStore.getHttpSession( false );
        Object guest;
        try
        {
            guest = session == null ? null : session.getAttribute( "WebUserInfo" );
        }
        catch( IllegalStateException e )
        {
            // session is already invalidated
            return false;
        }
        if( !( guest instanceof AnonymousWebUserInfo ) || permissions == null )
        {
            return false;
        }
        for( com.inet.permissions.Permission permission : permissions )
        {
            try
            {
                if( permission != null && checkAccess( (WebUserInfo)guest, Permission.valueOf( permission.getKey() ) ) )
                {
                    return true;
                }
            }
            catch( IllegalArgumentException e )
            {
                // no system permission has this key
            }
        }
        return false;
    }

    /**
     * Checks if a web user is allowed to perform an action represented by the Permission
     *
     * @param webUser the web user to check the permission for.
     * @param permission the requested permission.
     * @return true, if the web user is allowed to do this.
     */
    public boolean checkAccessPermission( WebUserInfo webUser, com.inet.report.permissions.Permission permission )
    {
        return checkAccessPermission( SystemPermissionManager.SYSTEMPERMISSIONS, webUser, permission );
    }

    /**
     * Checks if a web user is allowed to perform an action represented by the Permission
     *
     * @param permissions the permissions to check. (usually the permissions in the configuration)
     * @param webUser the web user to check the permission for.
     * @param permissionReq the requested permissions.
     * @return true, if the web user is allowed to do this.
     */
    public static boolean checkAccessPermission( SystemPermissions permissions, WebUserInfo webUser,
                                                 com.inet.report.permissions.Permission... permissionReq )
    {
        // With the feature disabled, every user, including a null user, is allowed.
        if( !SYSTEMPERMISSION_ENABLED.get() )
        {
            return true;
        }
        return checkAccessPermission0( permissions, webUser, permissionReq );
    }

    /**
     * Checks if a web user is allowed to perform an action represented by the Permission
     *
     * @param permissions the permissions to check.
     * @param webUser the web user to check the permission for.
     * @param permissionReq the requested permissions to check.
     * @return true, if the web user is allowed to do this.
     */
    public static boolean checkAccessPermission0( SystemPermissions permissions, WebUserInfo webUser,
                                                  com.inet.report.permissions.Permission... permissionReq )
    {
        // No permission set at all allows everything; a null user or request then denies.
        if( permissions == null )
        {
            return true;
        }
        if( webUser == null || permissionReq == null )
        {
            return false;
        }

        if( webUser.isSystemAdministrator() )
        {
            return true;
        }

        for( com.inet.report.permissions.Permission permission : permissionReq )
        {
            // check permission for any user
            Boolean permResult = permissions.getPermission( ANY_USER, permission );
            if( permResult != null && permResult.booleanValue() )
            {
                return true;
            }

            permResult = permissions.getPermission( ANY_ROLE, permission );
            if( permResult != null && permResult.booleanValue() )
            {
                return true;
            }
        }

        // The name is normalized so it matches how user holders are stored.
        String userName = WebUserInfoFactory.normalizeSlashes( webUser.getWebUserName() );

        for( com.inet.report.permissions.Permission permission : permissionReq )
        {
            if( userName != null && !userName.isEmpty() )
            {
                Boolean permResult = permissions.getPermission( new PermissionHolder( userName, PermissionHolder.TYPE.USER ), permission );
                if( permResult != null && permResult.booleanValue() )
                {
                    return true;
                }
            }

            // A role holder counts only if it grants the permission and the user is in that role.
            // Membership is checked last because it can be more expensive.
            for( PermissionHolder holder : permissions.getHolder( PermissionHolder.TYPE.ROLE ) )
            {
                Boolean permResult = permissions.getPermission( holder, permission );
                if( permResult != null && permResult.booleanValue() )
                {
                    if( webUser.isWebUserInRole( holder.getName() ) )
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
