/*
 * Defines the remote printing panel for groups of one group type in the users and groups editor.
 * Its name and empty hint come from the plugin's message bundle, and it is offered only to users
 * with the users and groups manager permission.
 */
package com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

public class PrinterFieldPanelDefinition extends FieldPanelDefinition {

    /**
     * The name of the panel definition
     */
    public static String panelName = "remoteprinting";

    /**
     * The constructor
     *
     * @param groupType the type of the group
     */
    public PrinterFieldPanelDefinition( GroupType groupType ) {
        super( Type.group, groupType.getName(), panelName, 400 );
    }

    @Override
    public String getEmptyHint()
    {
        return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.emptyHint" );
    }

    @Override
    public String getDisplayName()
    {
        // Reads the same message key that PrinterUserGroupField uses for its search tag name, so
        // both show one label.
        return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.name" );
    }

    @Override
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

}
