/*
 * Defines the group panel named repository that holds the repository permission fields, with a
 * localized name and empty hint, offered only while system permissions are enabled.
 */
package com.inet.report.repository.usersandgroups.ui.fieldgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * {@link FieldPanelDefinition} for the repository permission fields
 */
public class RepositoryFieldPanelDefinition extends FieldPanelDefinition
{

    /**
     * Panel id
     */
    public static String panelId = "repository";

    /**
     * @param groupType the {@link GroupType}
     */
    public RepositoryFieldPanelDefinition( GroupType groupType )
    {
        // The panel is tied to the given group type through its name and registered under panelId,
        // which the home folder bit fields also use.
        super( Type.group, groupType.getName(), panelId, 300 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEmptyHint()
    {
        // Hint text comes from the plugin's users-and-groups message bundle.
        return RepositoryServerPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.repository.emptyHint" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return RepositoryServerPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.repository.name" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // Follows the global system permission switch, so the panel is unavailable whenever that
        // switch is off.
        return SystemPermissionChecker.isSystemPermissionsEnabled();
    }
}
