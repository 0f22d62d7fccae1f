package com.inet.report.permissions;

/**
 * Simple WebUserInfo that only contains the user name.
 *
 */
public class GuestWebUserInfo implements WebUserInfo
{
    private final String username;

    /**
     * Creates a new instance.
     *
     * @param username the name of the user
     */
    public GuestWebUserInfo( String username )
    {
        this.username = username;
    }

    @Override
    public String getWebUserName()
    {
        return username;
    }

    @Override
    public boolean isWebUserInRole( String roleName )
    {
        return false;
    }

    @Override
    public boolean isSystemAdministrator()
    {
        return false;
    }

}
