package com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

/**
 *
 * This definition enables a new field panel on the group overview panel in User and Groups
 *
 */
public class RemotePrintingPanelDefinition extends FieldPanelDefinition {

    /**
     * @param type the type of group that should be created
     *
     */
    public RemotePrintingPanelDefinition(GroupType type) {
        super(Type.group, type.getName(), "remoteprinting", 400);
    }

    /**
     * @return the hint that should be shown if the field is empty
     */
    @Override
    public String getEmptyHint() {
        return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.emptyHint");
    }

    /**
     * Return the Name of the field in User and Group dialog
     */
    @Override
    public String getDisplayName() {
        return RemotePrintingPlugin.USERSANDGROUPS_MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.group.remoteprinting.name");
    }

    /**
     * Define if a panel should be visible in the groups Panel
     */
    @Override
    public boolean isAvailable() {
        return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
    }

    /**
     * The permission nedded to view the panel
     */
    public int getRequiredPermissionForViewing(boolean ownUserSelected) {
        // A fixed permission level for viewing, whether or not the user's own entry is selected.
        return 2;
    }
}
