package com.inet.report.permissions;


/**
 * The AnonymousWebUserInfo makes it possible that we have always a not null WebUserInfo object.
 */
public class AnonymousWebUserInfo implements WebUserInfo {

    private final String username;

    /**
     * Create an anonymous WebUserInfo object
     * 
     * @param username the user name
     */
    public AnonymousWebUserInfo( String username ) {
        this.username = username;
    }

    @Override
    public String getWebUserName() {
        return username;
    }

    @Override
    public boolean isWebUserInRole( String roleName ) {
        return false;
    }

    @Override
    public boolean isSystemAdministrator() {
        return false;
    }

    /**
     * Returns always true.
     * 
     * @return Returns always true.
     */
    public boolean isGuest() {
        return true;
    }
}
