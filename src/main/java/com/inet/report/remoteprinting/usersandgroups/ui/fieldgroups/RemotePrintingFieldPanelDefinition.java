package com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 * The field panel definition for group for the remote printer field.
 *
 */
public class RemotePrintingFieldPanelDefinition extends FieldPanelDefinition
{
    /**
     * The absolute field key that is used to get this panel from the client.
     */
    public static String key = "remoteprinting";


    /**
     * Create a remote printer field panel definition for the given groupType.
     * 
     * @param groupType The group type.
     */
    public RemotePrintingFieldPanelDefinition( GroupType groupType )
    {
        // 400 is the sort index passed for this panel; it sets where the panel appears among the
        // group panels.
        super( Type.group, groupType.getName(), key, 400 );
    }


    /**
     * Get the hint that is shown if the panel is empty.
     *
     * @return The hint text.
     */
    @Override
    public String getEmptyHint()
    {
        // This hint is shown when the panel has nothing to display.
        return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.emptyHint" );
    }


    /**
     * Get the display name for the panel.
     *
     * @return the name of this panel definition.
     */
    @Override
    public String getDisplayName()
    {
        return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.name" );
    }


    /**
     * Are the panels available.
     * 
     * @return true, if the account has the users and groups manager permission
     */
    @Override
    public boolean isAvailable()
    {
        // The panel needs the same manager permission as the printer field group.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

}
