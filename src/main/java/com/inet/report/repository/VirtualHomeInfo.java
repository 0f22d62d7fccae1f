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
 * The class delivers the data that are necessary for the server extension for the virtual home folder
 * of the user. The data keeps a configuration snapshot and won't be updated when the configuration changes.
 *
 *
 */
public class VirtualHomeInfo
{

    /**
     * The domain name if the 'domain_user_name' was set, otherwise null.
     */
    private String domainName;

    /**
     * The user name that relates to the current user. The user name can be the 'user_name' itself or after the
     * {@link #domainName} in a 'domain_user_name' structure.
     */
    private String userName;

    /**
     * The original user login.
     */
    private String loginId;

    /**
     * Stays false when no user is found or a guest is blocked, because those cases return before
     * it is set.
     */
    private boolean administrator;

    /**
     * Cache the active state of the user home.
     */
    private boolean active;

    /**
     * The user account the is related to the login id
     */
    private GUID userAccountId;

    /**
     * Shared by all instances. Values are read in the constructor and then kept as a snapshot.
     */
    private static final ConfigValue<Boolean> userDirectoriesEnabled = new ConfigValue<>(ConfigKey.USERDIRECTORIES_ENABLED);
    private static final ConfigValue<Boolean> guestAccountEnabled = new ConfigValue<>(ConfigKey.USERDIRECTORIES_GUEST_ACCOUNT_ENABLED);


    /**
     * Creates a new object and reads the config values.
     */
    public VirtualHomeInfo()
    {
        loadUserContext();
    }

    private void loadUserContext()
    {
        // Read before any early return, so isActive reflects the configuration even when no user
        // is found.
        active = userDirectoriesEnabled.get();
        boolean guestAccountEnabled = VirtualHomeInfo.guestAccountEnabled.get();

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
            // no user exists
            return;
        }
        // A blocked guest returns here, so the administrator flag, the account id and both names
        // keep their defaults.
        if( (currentUserAccount.getAccountType() == UserAccountType.Guest) && !guestAccountEnabled )
        {
            // the guest account is only used if enabled
            return;
        }

        administrator = SystemPermissionChecker.isAdministrator();
        LoginProcessor currentLoginProcessor = LoginProcessor.getCurrent();
        if( currentLoginProcessor == null )
        {
            return;
        }
        userAccountId = currentLoginProcessor.getUserAccountID();
        loginId = currentLoginProcessor.getLoginID();
        if( loginId == null )
        {
            return;
        }
        String[] segments = Utils.getPathSegments( loginId, false );
        if( segments.length == 1 )
        {
            if( segments[0].length() > 0 )
            {
                userName = segments[0];
            }
        }
        else if( segments.length == 2 )
        {
            if( segments[0].length() > 0 )
            {
                domainName = segments[0];
            }
            if( segments[1].length() > 0 )
            {
                userName = segments[1];
            }
        }
    }

    /**
     * The virtual home is only available if a user name exists.
     * @return true if a user name exists
     */
    public boolean hasUserName()
    {
        return userName != null;
    }

    /**
     * @return the original user login.
     */
    public String getLoginId()
    {
        return loginId;
    }

    /**
     * @return the id of the user account that is related to the login id.
     */
    public GUID getUserAccountId()
    {
        return userAccountId;
    }

    /**
     * @return the domain name if the 'domain_user_name' was set, otherwise null.
     */
    public String getDomainName()
    {
        return domainName;
    }

    /**
     * @return The user name that relates to the current user. The user name can be the 'user_name' itself or the
     *         segment after the domain name in a 'domain_user_name' structure.
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * @return true if the user directories are enabled, false otherwise.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return The user directories enabled config value.
     */
    public static boolean isUserDirectoriesEnabled()
    {
        return userDirectoriesEnabled.get();
    }
    
    /**
     * @return true is the user is an administrator, false otherwise.
     */
    public boolean isAdministrator()
    {
        return administrator;
    }
}
