package com.inet.report.repository;

import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Information for virtual home folders. It can only handle one virtual home folder.
 *
 */
public class VirtualHomeInfo
{

    private String domain;

    private String homeFolderName;

    private String loginId;

    private boolean administrator;

    private boolean active;

    private GUID userAccountId;

    private static final ConfigValue<Boolean> userDirectoriesEnabledConfig = new ConfigValue<>( ConfigKey.USERDIRECTORIES_ENABLED );

    private static final ConfigValue<Boolean> guestAccountEnabledConfig = new ConfigValue<>( ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED );

    /**
     * Creates a new instance to parse the loginID.
     */
    public VirtualHomeInfo()
    {
        initialize();
    }

    private void initialize()
    {
        // active is read before the early returns, so it reflects the config even for users
        // without a home folder.
        active = userDirectoriesEnabledConfig.get();
        boolean guestEnabled = guestAccountEnabledConfig.get();

        UserManager userManager = UserManager.getInstance();

        UserAccount user = userManager.getCurrentUserAccount();
        if ( user == null )
        {
            return;
        }
        // Without a user, or for a guest when guest home folders are off, everything except active
        // keeps its default: null and false.
        if ( user.getAccountType() == UserAccountType.Guest && !guestEnabled )
        {
            return;
        }

        administrator = SystemPermissionChecker.isAdministrator();

        LoginProcessor lp = LoginProcessor.getCurrent();
        userAccountId = lp.getUserAccountID();
        loginId = lp.getLoginID();

        if ( loginId == null )
        {
            return;
        }

        // The login ID is split on '/' or '\\'; e.g. "dom\\jo" gives domain "dom" and home folder
        // "jo". Three or more segments leave both null.
        String[] segments = Utils.getPathSegments( loginId, false );
        if ( segments.length == 1 )
        {
            homeFolderName = segments[0].length() > 0 ? segments[0] : null;
        }
        else if ( segments.length == 2 )
        {
            domain = segments[0].length() > 0 ? segments[0] : null;
            homeFolderName = segments[1].length() > 0 ? segments[1] : null;
        }
    }

    /**
     * Returns true if a home folder is set.
     *
     * @return true if a home folder is set.
     */
    public boolean hasHomeFolder()
    {
        return homeFolderName != null;
    }

    /**
     * Gets the login id of the current user.
     * 
     * @return the login id or null.
     */
    public String getLoginId()
    {
        return loginId;
    }

    /**
     * Gets the user account id.
     * 
     * @return the user account id or null.
     */
    public GUID getUserAccountId()
    {
        return userAccountId;
    }

    /**
     * Gets the domain name. Returns null if no domain name exists.
     *
     * @return the domain name or null.
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * Gets the home folder name.
     * 
     * @return the home folder name or null.
     */
    public String getHomeFolderName()
    {
        return homeFolderName;
    }

    /**
     * Returns true if the Home Folder was active by the config when this instance was created.
     * 
     * @return true if the Home Folder is active.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Returns true if the Home Folder is active by the config.
     * 
     * @return true if the Home Folder is active.
     */
    public static boolean isUserDirectoriesEnabled()
    {
        return userDirectoriesEnabledConfig.get();
    }

    /**
     * returns true if the current user is an administrator.
     *
     * @return true if the current user is an administrator.
     */
    public boolean isAdministrator()
    {
        return administrator;
    }

}
