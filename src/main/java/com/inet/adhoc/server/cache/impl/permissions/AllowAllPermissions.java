/*
 * Access rule used when no permissions are enabled: every URL check and the general access check
 * return true, whatever the arguments.
 */
package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.AccessChecker;
import com.inet.adhoc.server.cache.intf.AccessRule;

/**
 * Give rights to everybody.
 */
public class AllowAllPermissions implements AccessRule {

    @Override
    public boolean check(String url, String linkedResource, AccessChecker checker) {
        return true;
    }

    @Override
    public boolean hasAccess() {
        return true;
    }

}
