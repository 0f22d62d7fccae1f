/*
 * Holds a user name fixed at construction and reports no roles and no administrator rights for it.
 */
package com.inet.report.permissions;

/**
 * A WebUserInfo providing a static user name.
 */
public class SimpleWebUserInfo implements WebUserInfo
{

    private final String username;

    public SimpleWebUserInfo( String username )
    {
        this.username = username;
    }

    @Override
    public String getWebUserName()
    {
        return username;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        return false;
    }

    @Override
    public boolean isSystemAdministrator()
    {
        return false;
    }

}
