package com.inet.report.permissions;

/**
 * Groups of permission definitions with a name key and an icon.
 */
public enum PermissionGroup
{

    /**
     * Permissions for the remote modules grouped together
     */
    REMOTE_MODULES( "Permissions.group.remote_modules", "remote_16.gif", //$NON-NLS-1$ //$NON-NLS-2$
                    PermissionDefinition.MODULE_ADHOC,
                    PermissionDefinition.MODULE_CONFIGURATIONMANAGER,
                    PermissionDefinition.MODULE_DATASOURCE,
                    PermissionDefinition.MODULE_REPOSITORYBROWSER ),

    /**
     * Permissions for the interfaces grouped together
     */
    INTERFACES( "Permissions.group.interfaces", "interfaces_16.gif", //$NON-NLS-1$ //$NON-NLS-2$
                    PermissionDefinition.INTERFACE_ADHOC,
                    PermissionDefinition.INTERFACE_REMOTEDATASOURCES,
                    PermissionDefinition.INTERFACE_REMOTEDESIGNER,
                    PermissionDefinition.INTERFACE_XMLRPC );

    private final String nameKey;

    private final PermissionDefinition[] modules;

    private final String iconFile;

    private PermissionGroup( String nameKey, String iconFile, PermissionDefinition... modules )
    {
        this.nameKey = nameKey;
        this.iconFile = iconFile;
        this.modules = modules;
    }

    /**
     * @return the modules
     */
    public PermissionDefinition[] getModules()
    {
        return modules;
    }

    /**
     * @return the nameKey
     */
    public String getNameKey()
    {
        return nameKey;
    }

    /**
     * @return the iconFile
     */
    public String getIconFile()
    {
        return iconFile;
    }
}
