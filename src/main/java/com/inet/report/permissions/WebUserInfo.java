package com.inet.report.permissions;

import java.io.Serializable;

/**
 * Information about the current user and the current roles. Use {@link WebUserInfoFactory#getSessionWebUserInfo()} to get
 * the interface from the current user session.
 * 
 * 
 */
public interface WebUserInfo extends Serializable {

	/**
	 * Get the name of the current user.
	 * 
	 * @return the web user name
	 */
	public String getWebUserName();

	/**
	 * Test if the current user belongs to a given role
	 * 
	 * @param roleName the role name
	 * @return true if the current user is in the role
	 */
	public boolean isWebUserInRole( String roleName );

	/**
	 * Test if this user has administrator privileges. System administrators skip the report permission checks.
	 * 
	 * @return true, if the current user is a system administrator
	 */
	public boolean isSystemAdministrator();
}
