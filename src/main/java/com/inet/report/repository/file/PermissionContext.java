package com.inet.report.repository.file;

import com.inet.report.permissions.PermissionSet;
import com.inet.report.permissions.WebUserInfo;

/**
 * Interface to track the permission and the actual web user during a repository access.
 *
 */
public interface PermissionContext {

    /**
     * @return the info about the user who currently works in his web session
     */
    public WebUserInfo getWebUserInfo();

    /**
     * @return true if the repository checks the permissions.
     */
    public boolean isPermissionEnabled();

    /**
     * Set the permission the repository configuration.
     *
     * @param permissions the permissions
     */
    public void setPermissions( PermissionSet permissions );

    /**
     * Returns the permissions of the repository configuration.
     *
     * @return the current permissions
     */
    public PermissionSet getPermissions();
}
