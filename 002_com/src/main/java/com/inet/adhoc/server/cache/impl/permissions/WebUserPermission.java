package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.report.SystemPermissionChecker;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;

/**
 * Used to restrict the access to folders within the same store based on the user rights, the UrlObject and/or the system permission tree.
 */
public class WebUserPermission implements IPermission {

    private final WebUserInfo user;

    private final PermissionUrlObject urlObject;

    private final boolean restricted;

    /**
     * The constructor.
     * 
     * @param user web user info.
     * @param urlObject the base permissions for all folder. May be null.
     * @param restricted whether the permissions should be checked.
     */
    public WebUserPermission( WebUserInfo user, PermissionUrlObject urlObject, boolean restricted ) {
        this.user = user;
        this.urlObject = urlObject;
        this.restricted = restricted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAccess( String permission, String pathName, IPermissionAccess target ) {
        // System administrators pass every check.
        if( !user.isSystemAdministrator() ) {
            if( restricted ) {
                // Access is granted if the folder's own permissions allow it, otherwise the global
                // permissions for the path are tried; if both are missing access is refused.
                if( ( target != null ) && target.canAccess( user, permission ) ) {
                    return true;
                } else if( ( urlObject != null ) && urlObject.checkAccess( user, permission, pathName, 1 ) ) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // When the standard permission flag is off, every user may access every folder.
                return true;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowedToUseDatasources() {
        if( user.isSystemAdministrator() ) {
            return true;
        }
        return SystemPermissionChecker.checkAccess( user, Permission.INTERFACE_REMOTEDATASOURCES );
    }
}
