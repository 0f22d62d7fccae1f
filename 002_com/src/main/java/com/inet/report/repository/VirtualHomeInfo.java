package com.inet.report.repository;

import com.inet.report.SystemPermissionChecker;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionMarker;
import com.inet.report.permissions.SimpleWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.permission.PermissionsInfo;

/**
 * Helper class to get all information needed to generate a {@link VirtualFolder}.
 *
 */
public class VirtualHomeInfo
{
    private PermissionsInfo permissionsInfo;

    private String domain;

    private String userName;

    private String webUserName;

    private boolean systemAdministrator;

    private boolean active;

    private static final ConfigValue<Boolean> userDirectoriesEnabled = new ConfigValue<Boolean>( ConfigKey.USERDIRECTORIES_ENABLED );

    private static final ConfigValue<Boolean> guestAccountEnabled = new ConfigValue<Boolean>( ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED );

    /**
     * New instance
     *
     * @param permissionsInfo the repositories permission info
     */
    public VirtualHomeInfo( PermissionsInfo permissionsInfo )
    {
        this.permissionsInfo = permissionsInfo;
        initialize();
    }

    /**
     * Any early return leaves userName, domain and webUserName null and systemAdministrator false.
     */
    private void initialize()
    {
        if( Thread.currentThread() instanceof PermissionMarker )
        {
            // called recursively from the permission checker
            active = false;
            return;
        }

        // Without permission info, active stays false even when user directories are enabled.
        if( permissionsInfo == null )
        {
            return;
        }

        // Set before the user checks, so isActive reflects the configuration even when no user
        // could be resolved below.
        active = userDirectoriesEnabled.get().booleanValue();
        boolean guestAccount = guestAccountEnabled.get().booleanValue();

        WebUserInfo info = permissionsInfo.getCurrentWebUserInfo();
        if( info == null )
        {
            return;
        }

        // An anonymous user who is not a system administrator gets no user fields.
        if( info.getWebUserName() == null && !info.isSystemAdministrator() )
        {
            return;
        }

        // A SimpleWebUserInfo user is accepted only when the guest account setting is enabled.
        if( info instanceof SimpleWebUserInfo && !guestAccount )
        {
            return;
        }

        systemAdministrator = info.isSystemAdministrator();
        // Administrator rights also come from access to the configuration manager module.
        systemAdministrator |= SystemPermissionChecker.checkAccess( info, Permission.MODULE_CONFIGURATIONMANAGER );
        webUserName = info.getWebUserName();
        if( webUserName == null )
        {
            return;
        }
        String[] parts = RepositoryUtils.splitPath( webUserName, false );
        // One part is the user name and two parts are domain and user name. Any other count leaves
        // both null, and an empty part becomes null.
        if( parts.length == 1 )
        {
            userName = parts[0].length() > 0 ? parts[0] : null;
        }
        else if( parts.length == 2 )
        {
            domain = parts[0].length() > 0 ? parts[0] : null;
            userName = parts[1].length() > 0 ? parts[1] : null;
        }
    }

    /**
     * Check if there is a userName
     *
     * @return true if we have a user name
     */
    public boolean hasUserName()
    {
        return userName != null;
    }

    /**
     * Get the user name form the {@link WebUserInfo}
     *
     * @return the user name
     */
    public String getWebUserName()
    {
        return webUserName;
    }

    /**
     * Get the domain form the {@link WebUserInfo}
     *
     * @return the domain
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * Get the pure user name from the {@link WebUserInfo}
     *
     * @return the user name without domain
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Returns whether the user directories are enabled.
     *
     * @return true if the user directories are active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return true if administrator rights are applied
     */
    public boolean isAdministrator()
    {
        return systemAdministrator;
    }
}
