/*
 * Sorts the permissions into two groups, each with an i18n key and an icon file name. Permissions
 * finds a permission's group by scanning values() in declaration order and uses the first group
 * whose array contains it.
 */
package com.inet.report.permissions;

/**
 * Represents every module of a server
 *
 */
public enum PermissionGroup {

    REMOTE_MODULES("Permissions.group.remote_modules", "remote_16.gif", Permission.MODULE_ADHOC, Permission.MODULE_CONFIGURATIONMANAGER, Permission.MODULE_DATASOURCE,
                   Permission.MODULE_REPOSITORYBROWSER, Permission.MODULE_SCHEDULER),

    INTERFACES("Permissions.group.interfaces", "interfaces_16.gif", Permission.INTERFACE_ADHOC, Permission.INTERFACE_REMOTEDATASOURCES, Permission.INTERFACE_REMOTEDESIGNER,
               Permission.INTERFACE_XMLRPC);

    private final String i18nkey;

    private final Permission[] permissions;

    private final String iconName;

    private PermissionGroup( String i18nkey, String iconName, Permission... permissions ) {
        this.i18nkey = i18nkey;
        this.iconName = iconName;
        this.permissions = permissions;
    }

    /**
     * Returns the array held by the constant itself, not a copy; Permissions.equals walks it to
     * compare each permission in a group.
     */
    public Permission[] getPermissions() {
        return permissions;
    }

    /**
     * @return the i18nkey
     */
    public String getI18nkey() {
        return i18nkey;
    }

    /**
     * @return the iconName
     */
    public String getIconName() {
        return iconName;
    }
}
