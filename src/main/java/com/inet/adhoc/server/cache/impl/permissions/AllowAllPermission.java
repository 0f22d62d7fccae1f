/*
 * Grants every access check and datasource use, ignoring all arguments; PermissionsFactory returns
 * it when neither permission setting is enabled.
 */
package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;

/**
 * Implementation of IPermission granting access to all.
 */
public class AllowAllPermission implements IPermission {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAccess( String permission, String path, IPermissionAccess targetAccess ) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowedToUseDatasources() {
        return true;
    }
}
