package com.inet.report.permissions;

/**
 * All current modules with permissions.
 */
public enum PermissionDefinition
{
    MODULE_CONFIGURATIONMANAGER( "configuration", "Permissions.configuration", Boolean.FALSE, false ),
    MODULE_DATASOURCE( "datasource", "Permissions.datasource", Boolean.FALSE, false ),
    MODULE_REPOSITORYBROWSER( "repository_browser", "Permissions.repositorybrowser", Boolean.FALSE, true ),
    MODULE_ADHOC( "adhoc_service", "Permissions.adhoc", Boolean.FALSE, false ),
    INTERFACE_ADHOC( "interface_adhoc", "Permissions.interface.adhoc", Boolean.FALSE, false ),
    INTERFACE_REMOTEDESIGNER( "interface_remotedesigner", "Permissions.interface.remotedesigner", Boolean.FALSE, true ),
    INTERFACE_REMOTEDATASOURCES( "interface_remotedatasources", "Permissions.interface.remotedatasources", Boolean.FALSE, false ),
    INTERFACE_XMLRPC( "interface_xmlrpc", "Permissions.interface.xmlrpc", Boolean.FALSE, true );

    private String key;

    private Object defaultValue;

    private String displayName;

    private boolean remoteAccessible;

    /**
     * Create a new Module
     *
     * @param key to find this permission
     * @param displayName that is bound to this permission
     * @param defaultValue that is used to deny or grant permissions if no permission is found
     * @param remoteAccessible is this permission needed for remote services?
     */
    private PermissionDefinition( String key, String displayName, Object defaultValue, boolean remoteAccessible )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.displayName = displayName;
        this.remoteAccessible = remoteAccessible;
    }

    /**
     * @return the displayable name for the admin tool
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the remoteAccessible
     */
    public boolean isRemoteAccessible()
    {
        return remoteAccessible;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the defaultValue
     */
    public Object getDefaultValue()
    {
        return defaultValue;
    }

    @Override
    public String toString()
    {
        return displayName;
    }

}
