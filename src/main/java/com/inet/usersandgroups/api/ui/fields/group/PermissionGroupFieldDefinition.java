/*
 * Converts between a group's permission set and a permission list field. getFieldValue builds the
 * permission descriptions and selected values for this field's group key through
 * PermissionDefinitionHelper. save reads the submitted permission names and records only the
 * differences from the group's current permissions as added or removed entries on the update data.
 * The field is available only when the caller has the users-and-groups manager permission.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.PermissionDefinitionHelper;
import com.inet.usersandgroups.api.ui.fields.values.PermissionFieldValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link GroupFieldDefinition} for a permission field.
 */
public class PermissionGroupFieldDefinition extends StringListGroupFieldDefinition
{

    /**
     * Creates a new group field definition for a permission field.
     *
     * @param groupKey the group category the field is located in
     * @param fieldKey the key of the field to define
     * @param priority the order of the field in the group
     */
    public PermissionGroupFieldDefinition( String groupKey, String fieldKey, int priority )
    {
        super( groupKey, fieldKey, "fieldtype_permission", priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionFieldValue getFieldValue( UserGroupInfo userGroup )
    {
        // A null group keeps this empty set, so no permission is shown as selected.
        Set<Permission> userGroupPermissions = new HashSet<>();
        if( userGroup != null )
        {
            userGroupPermissions = userGroup.getPermissions();
        }
        ArrayList<PermissionDescription> permissions = new ArrayList<>();
        ArrayList<String> fieldValues = new ArrayList<>();

        PermissionDefinitionHelper.createPermissionDefinition( userGroupPermissions, getGroupKey(), permissions, fieldValues );

        PermissionFieldValue ret = new PermissionFieldValue( fieldValues, permissions.toArray( new PermissionDescription[permissions.size()] ) );
        // The field appears in the preview only when at least one value was produced.
        ret.setVisibleInPreview( fieldValues != null && !fieldValues.isEmpty() );
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo currentUserGroup, UserGroupUpdateData userGroupData, Object value )
    {
        // For a null group the current set is empty, so every submitted permission is recorded as
        // added.
        Set<Permission> currentGroupPermissions = currentUserGroup != null ? currentUserGroup.getPermissions() : new HashSet<>();
        Set<Permission> newPermissions = new HashSet<>();

        ArrayList<String> permissions = (ArrayList<String>)value;
        for( PermissionPatcher patcher : ServerPluginManager.getInstance().get( PermissionPatcher.class ) )
        {
            String nameSpace = patcher.getGroupKey();
            // A patcher without a group key applies to every field; otherwise it applies only when
            // its key matches this field's group key.
            if( nameSpace == null || nameSpace.equals( getGroupKey() ) )
            {
                // Patchers run before the names are read, so any change they make to this list
                // affects the saved result.
                patcher.patchSaveFields( permissions );
            }
        }

        permissions.forEach( permission -> {
            // Permission.valueOf throws IllegalArgumentException for a name that is not a
            // Permission constant.
            newPermissions.add( Permission.valueOf( permission ) );
        } );

        // Example: current {A, B} and new {B, C} record A as removed and C as added, and leave B
        // untouched.
        for( Permission permission : Permission.values() )
        {
            // remove a permission that was already set
            if( currentGroupPermissions.contains( permission ) && !newPermissions.contains( permission ) )
            {
                userGroupData.addRemovedPermission( permission );
            }
            // set a new permission
            if( !currentGroupPermissions.contains( permission ) && newPermissions.contains( permission ) )
            {
                userGroupData.addAddedPermission( permission );
            }
        }
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable( UserGroupInfo userGroup )
    {
        // The result depends only on the caller's access, not on the given group.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }
}
