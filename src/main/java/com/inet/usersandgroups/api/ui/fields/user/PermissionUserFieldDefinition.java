/*
 * Provides the permission field of a user. getFieldValue has PermissionDefinitionHelper build the
 * sorted permission tree and the user's own keys, then adds the keys the user inherits from each
 * of their groups. save lets the matching patchers adjust the submitted key list, then compares it
 * with the stored permissions and records each added and removed permission in the update data.
 * The field is available only to a caller holding the users-and-groups manager permission.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.PermissionFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link FieldDefinition} for the user permission.
 */
public class PermissionUserFieldDefinition extends StringListUserFieldDefinition implements CoreUserFieldDefinition
{

    /**
     * Create a new instance of the field.
     *
     * @param groupKey the key of the group the field definition belongs to
     * @param fieldDefinitionKey the key of the field definition
     * @param priority for group (see {@link DisplayedGroupDefinition}) sorting and {@link FieldDefinition}
     *            overwrites
     * @see CoreUserFieldDefinition
     */
    public PermissionUserFieldDefinition( String groupKey, String fieldDefinitionKey, int priority )
    {
        // The field type string passed to the base class is "fieldtype_permission".
        super( groupKey, fieldDefinitionKey, "fieldtype_permission", priority );

    }

    @Override
    public PermissionFieldValue getFieldValue( UserAccount userAccount )
    {
        // Stays empty for a new user, so no key is marked as granted.
        Set<Permission> userPermissions = new HashSet<>();
        if( userAccount != null )
        {
            userPermissions = userAccount.getPermissions();
        }

        ArrayList<PermissionDescription> descriptions = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();

        // The helper fills descriptions and keys, applying only the patchers that are unbound or
        // bound to this group key.
        PermissionDefinitionHelper.createPermissionDefinition( userPermissions, getGroupKey(), descriptions, keys );

        ArrayList<String> inheritKeys = new ArrayList<>();

        if( userAccount != null )
        {
            UserGroupManager um = UserGroupManager.getRecoveryEnabledInstance();
            // Each group adds its keys in turn, so a key can appear more than once.
            for( UserGroupInfo info : um.getGroupsForUser( userAccount.getID() ) )
            {
                Set<Permission> permissions;
                // the admin group inherits all permissions
                if( UsersAndGroups.GROUPID_ADMIN.equals( info.getID() ) )
                {
                    // Membership in the admin group counts as inheriting every permission.
                    permissions = new HashSet<>( Arrays.asList( Permission.values() ) );
                }
                else
                {
                    // A group's permissions count only where their ancestor permissions are
                    // granted too.
                    permissions = com.inet.permissions.Permission.filterOutPermissionsWithoutGrantedAncestorPermissions( info.getPermissions() );
                }
                for( com.inet.permissions.Permission permission : permissions )
                {
                    inheritKeys.add( permission.getKey() );
                }
            }
        }

        PermissionFieldValue val = new PermissionFieldValue( keys, descriptions.toArray( new PermissionDescription[descriptions.size()] ) );
        val.setInheritKeys( inheritKeys.toArray( new String[inheritKeys.size()] ) );
        return val;
    }

    @Override
    public void save( UserAccount user, UserUpdateData data, Object orignalValue )
    {
        // A new user starts with no permissions, so every submitted permission becomes an
        // addition.
        final Set<Permission> currentUserPermissions;
        if( user != null )
        {
            currentUserPermissions = user.getPermissions();
        }
        else
        {
            currentUserPermissions = new HashSet<>();
        }
        Set<Permission> newUserPermissions = new HashSet<>();
        ArrayList<String> list = (ArrayList<String>)orignalValue;

        // Matching patchers may change the submitted list before it is turned into permissions.
        for( PermissionPatcher p : ServerPluginManager.getInstance().get( PermissionPatcher.class ) )
        {
            String patchFor = p.getGroupKey();
            if( patchFor != null && !patchFor.equals( getGroupKey() ) )
            {
                continue;
            }
            p.patchSaveFields( list );
        }
        for( String permission : list )
        {
            newUserPermissions.add( Permission.valueOf( permission ) );
        }

        // Checks every known permission against both sets; with current {A, B} and new {B, C}, A
        // is removed, C is added and B is left as it is.
        for( Permission permission : Permission.values() )
        {
            if( currentUserPermissions.contains( permission ) )
            {
                if( !newUserPermissions.contains( permission ) )
                {
                    data.addRemovedPermission( permission );
                }
            }
            else if( newUserPermissions.contains( permission ) )
            {
                data.addAddedPermission( permission );
            }
        }
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean isAvailable( UserAccount editedAccount )
    {
        // Depends on the current caller's access, not on the edited account.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }
}
