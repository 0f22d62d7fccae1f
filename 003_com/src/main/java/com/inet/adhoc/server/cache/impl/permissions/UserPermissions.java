/*
 * Decides one user's rights from three sources in turn: administrators and disabled checks pass at
 * once, then the folder's AccessChecker, then the parsed URL permissions. hasAccess separately
 * asks the global permission checker for the remote data sources permission.
 */
package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.AccessChecker;
import com.inet.adhoc.server.cache.intf.AccessRule;
import com.inet.report.PermissionChecker2;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;

/**
 * Check for user specific permissions
 */
public class UserPermissions implements AccessRule {

    private final WebUserInfo user;

    private final PermissionUrlObject urlObject;

    private final boolean checkEnabled;

    /**
     * @param webUserInfo user
     * @param urlObject permission object
     * @param checkEnabled if enabled
     */
    public UserPermissions( WebUserInfo webUserInfo, PermissionUrlObject urlObject, boolean checkEnabled ) {
        this.user = webUserInfo;
        this.urlObject = urlObject;
        this.checkEnabled = checkEnabled;
    }

    @Override
    public boolean check( String url, String linkedResource, @SuppressWarnings( "hiding" ) AccessChecker checker ) {
        if (user.isSystemAdministrator() || !checkEnabled) {
            return true;
        }
        // A null checker is skipped, and a denial by the checker does not end the check, since the
        // URL permissions still get a chance.
        if (checker != null && checker.isAllowed( user, url )) {
            return true;
        }

        // With no parsed permissions, a user the checker did not allow is denied.
        if (urlObject != null) {
            if (urlObject.checkAccess( user, url, linkedResource, 1 )) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAccess() {
        if (user.isSystemAdministrator()) {
            return true;
        }
        return PermissionChecker2.checkPermission( user, PermissionDefinition.INTERFACE_REMOTEDATASOURCES );
    }

}
