/*
 * Supplies repository permission state from the current configuration and the session's web user.
 * getWebUserInfo falls back to a guest with no roles and no name. isPermissionEnabled reads the
 * enabled flag but reports false on the registry's active thread. getPermissions parses the
 * permission setting once and caches it until setPermissions replaces it.
 */
package com.inet.report.repository.file;

import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.PermissionConfigXml;
import com.inet.report.permissions.PermissionSet;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.CcRepositoryRegistry;

/**
 * Default permission context which reads the permission settings from the current configuration.
 *
 */
public class DefaultPermissionContext implements PermissionContext {

    // the caching value for the permission configuration
    private PermissionSet permissions;

    /**
     * The guest information when no web user permission is granted
     */
    public static final WebUserInfo GUEST = new WebUserInfo() {

        @Override
        public boolean isWebUserInRole( String role ) {
            return false;
        }

        @Override
        public String getWebUserName() {
            return null;
        }
    };

    @Override
    public WebUserInfo getWebUserInfo() {
        WebUserInfo webUserInfo = RemoteWebUserInfo.getSessionWebUserInfo();
        if( webUserInfo == null ) {
            webUserInfo = GUEST;
        }
        return webUserInfo;
    }

    @Override
    public boolean isPermissionEnabled() {
        // The registry's active thread always sees permissions as disabled, so its work is never
        // limited by permission checks.
        if( Thread.currentThread().equals( CcRepositoryRegistry.getInstance().getActiveThread() ) ) {
            return false;
        }
        boolean enabled = false;
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        if( conf != null ) {
            // Boolean.valueOf gives true only for "true" in any case; a missing key defaults to
            // "false", and a null configuration leaves checks disabled.
            enabled = Boolean.valueOf( conf.get( "permission.enabled", "false" ) );
        }
        return enabled;
    }

    @Override
    public void setPermissions( PermissionSet permissions ) {
        this.permissions = permissions;
    }

    @Override
    public PermissionSet getPermissions() {
        // A null cache, including after setPermissions(null), makes this call parse the
        // configuration again.
        if( permissions == null ) {
            Configuration conf = ConfigurationManager.getInstance().getCurrent();
            try {
                permissions = PermissionConfigXml.parse( conf.get( "permission" ) );
            } catch( Exception ex ) {
                // Any exception, including one from a null configuration, is logged and null is
                // returned, so the next call retries the parse.
                BaseUtils.printStackTrace( ex );
            }
        }
        return permissions;
    }
}
