package com.inet.report.permissions;

/**
 * This interface represents a user that could log into the report engine.
 *
 */
public interface WebUserInfo {

    /**
     * Returns the name of the user represented by this object.
     *
     * @return String containing the name of the user.
     */
    public String getWebUserName();

    /**
     * This methods returns true if the user represented by this object belongs to the given role.
     * Otherwise false is returned.
     *
     * @param  role role name to be tested
     * @return boolean true if the represented user is a member of the given role, otherwise false
     */
    public boolean isWebUserInRole(String role);
}
