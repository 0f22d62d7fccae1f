/*
 * Lists the server permissions that can be granted. Each constant carries a storage key, a display
 * key, a default value and a plus-licence flag, and PermissionGroup places each one in a group.
 * When Permissions holds no value for a permission, it answers with the default value's string
 * form.
 */
package com.inet.report.permissions;

/**
 * All possible user permission for server.
 *
 */
public enum Permission {

    MODULE_CONFIGURATIONMANAGER("configuration", "Permissions.configuration", Boolean.FALSE, false),
    MODULE_DATASOURCE("datasource", "Permissions.datasource", Boolean.FALSE, false),
    MODULE_REPOSITORYBROWSER("repository_browser", "Permissions.repositorybrowser", Boolean.FALSE, true),
    MODULE_ADHOC("adhoc_service", "Permissions.adhoc", Boolean.FALSE, false),
    MODULE_SCHEDULER("scheduler", "Permissions.scheduler", Boolean.FALSE, true),

    INTERFACE_ADHOC("interface_adhoc", "Permissions.interface.adhoc", Boolean.FALSE, false),
    INTERFACE_REMOTEDESIGNER("interface_remotedesigner", "Permissions.interface.remotedesigner", Boolean.FALSE, true),
    INTERFACE_REMOTEDATASOURCES("interface_remotedatasources", "Permissions.interface.remotedatasources", Boolean.FALSE, false),
    INTERFACE_XMLRPC("interface_xmlrpc", "Permissions.interface.xmlrpc", Boolean.FALSE, true);

    private String key;

    /**
     * Typed as Object but read through toString() by Permissions, so every constant here, all set
     * to Boolean.FALSE, reads as "false" when unset.
     */
    private Object defaultValue;

    private String displayName;

    private boolean isPlusLicence;

    private Permission( String key, String displayName, Object defaultValue, boolean plus ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.displayName = displayName;
        this.isPlusLicence = plus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isPlusLicense() {
        return isPlusLicence;
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the display key rather than the constant name, so anything rendering the enum as
     * text shows that key; name() still gives the constant.
     */
    @Override
    public String toString() {
        return displayName;
    }

}
