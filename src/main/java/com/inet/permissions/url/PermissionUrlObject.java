package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

/**
 * This class contains a set of functions for accessing the permissions.
 */
@InternalApi
public class PermissionUrlObject
{

    /**
     * Entry types decide which table addPermission and removePermission use; any other value is
     * ignored.
     */
    static final int ENTRY_TYPE_ROLE = 1;

    static final int ENTRY_TYPE_USER = 2;

    /**
     * Permissions of a URL
     */
    private EntryList permissions = new EntryList();

    /**
     * Adds a permission for a role.<BR>
     *
     * @param roleID The id of the role.
     * @param type The permission type.
     */
    public void addRolePermission( GUID roleID, int type )
    {
        addPermission( ENTRY_TYPE_ROLE, roleID, type );
    }

    /**
     * Adds a permission for a user.<BR>
     *
     * @param userID The id of the user.
     * @param type The permission type.
     */
    public void addUserPermission( GUID userID, int type )
    {
        addPermission( ENTRY_TYPE_USER, userID, type );
    }

    /**
     * Adds the permissions for a user or role.<BR>
     *
     * @param type type of the permission-Entry.
     * @param id The id of the user or role.
     * @param permission the permission.
     */
    void addPermission( int type, GUID id, int permission )
    {
        if( type == ENTRY_TYPE_USER )
        {
            getPermissions().addUserPermission( id, permission );
        }
        else if( type == ENTRY_TYPE_ROLE )
        {
            getPermissions().addGroupPermission( id, permission );
        }
    }

    /**
     * Removes the permission for a role.<BR>
     *
     * @param roleID The id of the role.
     * @param type The permission type.
     */
    public void removeRolePermission( GUID roleID, int type )
    {
        removePermission( ENTRY_TYPE_ROLE, roleID, type );
    }

    /**
     * Removes the permission for a user.<BR>
     *
     * @param userID The id of the user.
     * @param type The permission type.
     */
    public void removeUserPermission( GUID userID, int type )
    {
        removePermission( ENTRY_TYPE_USER, userID, type );
    }

    /**
     * Removes the permission for a user or role.<BR>
     *
     * @param type type of the permission-Entry.
     * @param id The id of the user or role.
     * @param permission the permission.
     */
    void removePermission( int type, GUID id, int permission )
    {
        if( type == ENTRY_TYPE_USER )
        {
            getPermissions().removeUserPermission( id, permission );
        }
        else if( type == ENTRY_TYPE_ROLE )
        {
            getPermissions().removeGroupPermission( id, permission );
        }
    }

    /**
     * Converts the permissions to a String.<BR>
     *
     * @return the permissions as a String
     */
    @Override
    public String toString()
    {
        String text = new String();
        Iterator<GUID> users = getPermissions().getUserIds().iterator();
        while( users.hasNext() )
        {
            text += "   <type=user ";
            GUID userID = users.next();
            text += "id=" + userID + " ";
            text += "permission=" + getPermissions().getUserPermission( userID ) + ">\n";
        }
        Iterator<GUID> roles = getPermissions().getGroupIds().iterator();
        while( roles.hasNext() )
        {
            text += "   <type=role ";
            GUID roleID = roles.next();
            text += "id=" + roleID + " ";
            text += "permission=" + getPermissions().getGroupPermission( roleID ) + ">\n";
        }

        return text;
    }

    /**
     * Returns the permissions for a user.
     *
     * @param id Id of the user.
     * @return The permission.
     */
    public int getUserPermission( GUID id )
    {

        return getPermissions().getUserPermission( id );
    }

    /**
     * Returns the permissions for a role.
     *
     * @param id Id of the role.
     * @return The permission.
     */
    public int getRolePermission( GUID id )
    {
        return getPermissions().getGroupPermission( id );
    }

    /**
     * Returns the ID for all roles.
     *
     * @return The role IDs.
     */
    public GUID[] getRoleIds()
    {

        return getPermissions().getGroupIds().toArray( new GUID[0] );
    }

    /**
     * Returns the ID for all users.
     *
     * @return The user IDs.
     */
    public GUID[] getUserIds()
    {
        return getPermissions().getUserIds().toArray( new GUID[0] );

    }

    /**
     * Checks if these permissions equal other permissions.
     *
     * @param obj The permissions to compare against
     * @return true or false depending on if they are equivalent or not.
     */
    @Override
    public boolean equals ( Object obj )
    {
        if( obj instanceof PermissionUrlObject )
        {
            PermissionUrlObject pattern = (PermissionUrlObject) obj;

            // Check the user permissions.
            GUID[] userIDs = pattern.getUserIds();
            GUID[] localUserIDs = getUserIds();

            if( userIDs.length != localUserIDs.length )
            {
                return false;
            }
            EntryList ll = getPermissions();

            // The counts are already equal, so checking that each local id has the same bits in
            // the other object is enough; a missing id there reads as 0 and fails unless the local
            // value is also 0, which EntryList never stores.
            for( int i = 0; i < localUserIDs.length; i++ )
            {
                if( !ll.userPermissions.containsKey( localUserIDs[i] ) )
                {
                    return false;
                }

                if( getUserPermission( localUserIDs[i] ) != pattern.getUserPermission( localUserIDs[i] ) )
                {
                    return false;
                }
            }

            // now check the role permissions.
            GUID[] roleIDs = pattern.getRoleIds();
            GUID[] localRoleIDs = getRoleIds();

            if( roleIDs.length != localRoleIDs.length )
            {
                return false;
            }

            for( int i = 0; i < localRoleIDs.length; i++ )
            {
                if( !ll.groupPermissions.containsKey( localRoleIDs[i] ) )
                {
                    return false;
                }

                if( getRolePermission( localRoleIDs[i] ) != pattern.getRolePermission( localRoleIDs[i] ) )
                {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true if the defined permission are set for the current user.
     *
     * @param rightsToCheck Permission to check.
     * @return true if the defined permission are set for the current user.
     */
    public boolean checkAccess( int rightsToCheck )
    {
        int perms = getAccess();
        // All requested bits must be present; checkAccess(TYPE_NONE) is always true.
        return ( perms & rightsToCheck ) == rightsToCheck;
    }

    /**
     * Returns the permission of the current user.
     *
     * @return the permission of the current user.
     */
    public int getAccess()
    {
        // No logged-in user gets no rights, and administrators get all rights no matter what is
        // stored.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
            return FilePermissions.TYPE_NONE;
        }
        if( currentUserAccount.getAccountType() == UserAccountType.Administrator )
        {
            return FilePermissions.TYPE_ALL;
        }
        int perms = 0;
        // first check the permission of all users
        if( getRoleIds() != null )
        {
            // getRoleIds never returns null, so the all-users group is always checked first; if it
            // already grants all rights, the user and group lookups are skipped.
            perms |= getRolePermission( UsersAndGroups.GROUPID_ALLUSERS );
        }
        if( perms == FilePermissions.TYPE_ALL )
        {
            return perms;
        }
        GUID currentUserID = currentUserAccount.getID();
        perms |= getUserPermission( currentUserID );

        // Second finds the user group of the current user.
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( currentUserID ) )
        {
            // We are a member of this group.
            perms |= getRolePermission( group.getID() );
        }
        return perms;
    }

    /**
     * Check if the permission object is empty
     * This will be true if it has not got any users or roles stored
     * but will be false if it has a user or role even if has no flags set for this
     *
     * @return true if the object has no entries
     */
    public boolean isEmpty()
    {
       // An entry with a zero mask cannot exist because EntryList drops it, so in practice empty
       // means no granted rights.
       return ( getPermissions().getEntriesCount() == 0 );
    }

    /**
     * @return the permissions
     */
    public EntryList getPermissions()
    {
        return permissions;
    }

    /**
     * @param permissions the permissions to set
     */
    public void setPermissions( EntryList permissions )
    {
        // The list is stored by reference, so later changes made through the caller's list show up
        // here.
        this.permissions = permissions;
    }
}
