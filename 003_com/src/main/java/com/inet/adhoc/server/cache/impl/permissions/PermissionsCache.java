/*
 * Hands out one AccessRule per user object and keeps it in a map until the configuration changes.
 * getRights first looks in the map. If neither user nor system permissions are switched on, it
 * caches an AllowAllPermissions; otherwise it parses the "permission" XML setting and wraps it
 * with the user in a UserPermissions. The constructor registers the instance as configuration
 * listener, and configurationChanged empties the map so the next lookup reads the new settings.
 * All map reads and writes are synchronized on the map itself.
 */
package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.AccessRule;
import com.inet.adhoc.server.cache.intf.RightsProvider;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.permissions.WebUserInfo;

import java.util.HashMap;

/**
 * Implementation of the permission cache that uses the core interfaces to check rights
 */
public class PermissionsCache implements RightsProvider, ConfigurationChangeListener {

    /**
     * Used for any user key that is not a WebUserInfo, null included: never an administrator and
     * in no role, so its rights come only from the folder checker and the parsed permissions.
     */
    private static final WebUserInfo anonymousUser = new WebUserInfo() {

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
     * Keyed by the user object exactly as passed to getRights; entries live until
     * configurationChanged clears them.
     */
    private HashMap<Object, AccessRule> permissionCache = new HashMap<>();

    /**
     * Registers this cache as configuration change listener.
     */
    public PermissionsCache() {
        ConfigurationManager.getInstance().addConfigurationChangeListener( this );
    }

    private PermissionUrlObject getPermissionUrlObject() {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        try {
            // A parse failure is logged and yields null, which UserPermissions then treats as
            // having no URL permissions.
            return ReportPermissionsXml.fromXmlString( configuration.get( "permission" ) );
        } catch (Exception e) {
            BaseUtils.error( e );
        }
        return null;
    }

    private boolean isAnyPermissionEnabled() {
        boolean enabled = false;
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        if( configuration != null) {
            // Both flags default to false and the result is true if either one is "true", e.g.
            // permission.enabled=false with systempermission.enabled=true gives true.
            enabled = Boolean.valueOf( configuration.get( "permission.enabled", "false" ) )
                | Boolean.valueOf( configuration.get( "systempermission.enabled", "false" ) );
        }
        return enabled;
    }

    private boolean isUserPermissionEnabled() {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        if (configuration != null) {
            return Boolean.valueOf( configuration.get( "permission.enabled", "false" ) );
        }
        return false;
    }

    @Override
    public AccessRule getRights( Object user ) {
        AccessRule accessRule;
        synchronized( permissionCache ) {
            accessRule = permissionCache.get( user );
            if( accessRule != null ) {
                return accessRule;
            }
        }
        // The lock is not held while the rule is built, so it guards only the map access itself.
        if( !isAnyPermissionEnabled() ) {
            accessRule = new AllowAllPermissions();
            synchronized( permissionCache ) {
                permissionCache.put( user, accessRule );
            }
            return accessRule;
        }

        PermissionUrlObject urlObject = getPermissionUrlObject();
        accessRule = null;
        // Only the user-permission flag sets checkEnabled; with just system permissions on, every
        // URL check in UserPermissions passes while hasAccess still asks the permission checker.
        boolean checkEnabled = isUserPermissionEnabled();
        if (user instanceof WebUserInfo) {
            accessRule = new UserPermissions( (WebUserInfo)user, urlObject, checkEnabled );
        } else {
            accessRule = new UserPermissions( anonymousUser, urlObject, checkEnabled );
        }

        synchronized( permissionCache ) {
            permissionCache.put( user, accessRule );
        }
        return accessRule;
    }

    @Override
    public void configurationChanged( @SuppressWarnings( "unused" ) ConfigurationChangeEvent e ) {
        synchronized( permissionCache ) {
            permissionCache.clear();
        }
    }

}
