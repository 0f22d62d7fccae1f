/*
 * Hands out and caches one IPermission per user identifier, built from the current configuration.
 * getPermission first looks in the cache under a lock. On a miss it reads the configuration
 * outside the lock and builds either an AllowAllPermission or a WebUserPermission.
 * configurationChanged runs because the constructor registers this object as a listener; it
 * empties the cache and bumps a generation counter. getPermission compares that counter before
 * storing, so a permission built from an outdated configuration is returned to its caller but
 * never cached.
 */
package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionsFactory;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.PermissionStore;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;

import java.util.HashMap;

/**
 * Implementation of com.inet.adhoc.server.cache.intf.IPermissionsFactory
 */
public class PermissionsFactory implements IPermissionsFactory, ConfigurationChangeListener {

    /**
     * Used for identifiers that are not a WebUserInfo: it holds no role and is not an
     * administrator.
     */
    private final static WebUserInfo anonymousUser = new WebUserInfo() {

        @Override
        public boolean isWebUserInRole( String role ) {
            return false;
        }

        @Override
        public boolean isSystemAdministrator() {
            return false;
        }

        @Override
        public String getWebUserName() {
            return "anonymous";
        }
    };

    /**
     * Keyed by the identifier exactly as passed; HashMap accepts a null key, so all null callers
     * share one entry. This map is also the monitor for every cache and generation access.
     */
    private HashMap<Object, IPermission> permissionCache = new HashMap<Object, IPermission>();

    /**
     * Counts configuration changes; guarded by locking on permissionCache.
     */
    private int cacheGeneration;

    /**
     * The constructor.
     */
    public PermissionsFactory() {
        ConfigurationManager.getInstance().addConfigurationChangeListener( this );
    }

    /**
     * @return the permissions from the current configuration, or null on error.
     */
    private PermissionUrlObject loadPermissionUrlObject() {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        try {
            // Any failure while reading or parsing is logged and yields null; WebUserPermission
            // accepts a null url object and then only consults the folder's own access.
            return PermissionStore.createPermissionUrlObject( configuration.get( ConfigKey.PERMISSION.getKey() ) );
        } catch( Exception sax ) {
            BaseUtils.error( sax );
        }
        return null;
    }

    /**
     * @return true if either com.inet.report.config.structure.model.ConfigKey.PERMISSION_ENABLED or com.inet.report.config.structure.model.ConfigKey.SYSTEMPERMISSION_ENABLED is true.
     */
    private boolean isPermissionsActivated() {
        boolean activated = false;
        ConfigurationManager cManager = ConfigurationManager.getInstance();
        Configuration configuration = cManager.getCurrent();
        if( configuration != null ) {
            // The two flags are OR-ed, so either setting alone turns on permission handling.
            activated |= Boolean.valueOf( configuration.get( ConfigKey.PERMISSION_ENABLED.getKey(), ConfigKey.PERMISSION_ENABLED.getDefault() ) );
            activated |= Boolean.valueOf( configuration.get( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), ConfigKey.SYSTEMPERMISSION_ENABLED.getDefault() ) );
        }
        return activated;
    }

    /**
     * @return whether the standard permissions should be checked.
     */
    private boolean isPermissionFlagEnabled() {
        ConfigurationManager cManager = ConfigurationManager.getInstance();
        Configuration configuration = cManager.getCurrent();
        if( configuration != null ) {
            return Boolean.valueOf( configuration.get( ConfigKey.PERMISSION_ENABLED.getKey(), ConfigKey.PERMISSION_ENABLED.getDefault() ) );
        }
        return false;
    }

    /**
     * @see com.inet.adhoc.server.cache.intf.IPermissionsFactory#getPermission(java.lang.Object)
     *
     * @param userIdentifier the user identifier which is used for the permission. Currently it is supported to pass null or a
     *            com.inet.report.permissions.WebUserInfo. Other types are handled as the anonymous user.
     *            @return a IPermission implementation.
     */
    @Override
    public IPermission getPermission( Object userIdentifier ) {
        IPermission permission;
        int generation;
        // The generation is read together with the lookup, so a configuration change that lands
        // while the permission is being built can be detected before storing it.
        synchronized( permissionCache ) {
            generation = cacheGeneration;
            permission = permissionCache.get( userIdentifier );
            if( permission != null ) {
                return permission;
            }
        }
        if( !isPermissionsActivated() ) {
            //security is disabled
            permission = new AllowAllPermission();
            synchronized( permissionCache ) {
                // The put happens only if no configurationChanged ran since the read above; for
                // example, if generation 3 was read and a change raised it to 4, the put is
                // skipped.
                if( generation == cacheGeneration ) {
                    permissionCache.put( userIdentifier, permission );
                }
            }
            return permission;
        }

        PermissionUrlObject urlObject = loadPermissionUrlObject();
        WebUserInfo user = null;
        // Only PERMISSION_ENABLED feeds the restricted flag; with only system permissions enabled,
        // canAccess allows everyone while datasource use is still checked.
        boolean flag = isPermissionFlagEnabled();
        if( userIdentifier instanceof WebUserInfo ) {
            user = (WebUserInfo)userIdentifier;
        }

        // Null and any other non-WebUserInfo identifier get the anonymous user, yet the entry is
        // cached under the original identifier.
        if( user == null ) {
            permission = new WebUserPermission( anonymousUser, urlObject, flag );
        } else {
            permission = new WebUserPermission( user, urlObject, flag );
        }
        synchronized( permissionCache ) {
            if( generation == cacheGeneration ) {
                permissionCache.put( userIdentifier, permission );
            }
        }
        return permission;
    }

    /**
     * If the configuration changed, it will empty the permission cache.
     *
     * {@inheritDoc}
     */
    @Override
    public void configurationChanged( ConfigurationChangeEvent configurationChangeEvent ) {
        // configuration has changed - so here we clear the cache for permissions
        synchronized( permissionCache ) {
            // Clearing and incrementing under the same lock keeps in-flight getPermission calls
            // from re-inserting stale entries.
            permissionCache.clear();
            cacheGeneration++;
        }
    }
}
