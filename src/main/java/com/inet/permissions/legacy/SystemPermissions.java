package com.inet.permissions.legacy;

import com.inet.permissions.Permission;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Permissions of users and roles, mapped by their {@link PermissionHolder}.
 */
@Deprecated
public class SystemPermissions implements Serializable
{

    private HashMap<PermissionHolder, HashSet<Permission>> permissionsByHolder = new HashMap<PermissionHolder, HashSet<Permission>>();

    /**
     * Returns the set of all holders which have a permission set.
     * 
     * @return the holder.
     */
    public Set<PermissionHolder> getHolder()
    {
        // Live key view, so removing from it removes holders from this object.
        return permissionsByHolder.keySet();
    }

    /**
     * Returns the set of all holders of a given holder type which have a permission set.
     * 
     * @param type the type
     * @return the holder.
     */
    public Set<PermissionHolder> getHolder( PermissionHolder.TYPE type )
    {
        // Unlike getHolder(), this returns a new set, detached from the map.
        Set<PermissionHolder> holder = permissionsByHolder.keySet();
        Set<PermissionHolder> result = new HashSet<PermissionHolder>();
        for( PermissionHolder holder2 : holder )
        {
            if( holder2.getType() == type )
            {
                result.add( holder2 );
            }
        }
        return result;
    }

    /**
     * Checks if the given holder has the given permission and all of its parent permissions.
     * 
     * @param holder the holder to check the permission against
     * @param permission the permission
     * @return <code>true</code> if the holder has this permission
     */
    public boolean hasPermission( PermissionHolder holder, Permission permission )
    {
        // Walks up the parent chain recursively. A permission is held only if every ancestor is
        // held as well.
        HashSet<Permission> permissions = permissionsByHolder.get( holder );
        if( permissions == null )
        {
            return false;
        }
        if( !permissions.contains( permission ) )
        {
            return false;
        }
        String parentKey = permission.getParentKey();
        if( parentKey == null )
        {
            return true;
        }
        else
        {
            return hasPermission( holder, Permission.valueOfExistingOrCreate( parentKey ) );
        }
    }

    /**
     * Adds a new permission for a given holder.
     * 
     * @param holder the holder
     * @param permission the permission
     */
    public void addPermission( PermissionHolder holder, Permission permission )
    {
        // Creates and registers the set on the holder's first permission.
        HashSet<Permission> permissions = permissionsByHolder.get( holder );
        if( permissions == null )
        {
            permissions = new HashSet<Permission>();
            setPermissions( holder, permissions );
        }
        permissions.add( permission );
    }

    /**
     * Removes a permission from a given holder.
     * 
     * @param holder the holder
     * @param permission the permission to remove
     */
    public void removePermission( PermissionHolder holder, Permission permission )
    {
        HashSet<Permission> permissions = permissionsByHolder.get( holder );
        if( permissions == null )
        {
            // A holder without a set is left as it is; no empty set is created.
            return;
        }
        permissions.remove( permission );
    }

    /**
     * Set the set of permissions for a given holder. A null set removes the holder.
     * 
     * @param holder the holder to set the permissions.
     * @param permissions the set of permissions.
     */
    public void setPermissions( PermissionHolder holder, HashSet<Permission> permissions )
    {
        // A null set removes the holder, so the map never gets a null value from here.
        if( permissions == null )
        {
            permissionsByHolder.remove( holder );
        }
        else
        {
            permissionsByHolder.put( holder, permissions );
        }
    }

    /**
     * Get the set of permissions for a given holder.
     * 
     * @param holder the holder
     * @return the set with permissions
     */
    @Nullable
    public HashSet<Permission> getPermissions( PermissionHolder holder )
    {
        // Returns the live set, so changes to it change this holder's permissions.
        return permissionsByHolder.get( holder );

    }

    /**
     * Get the map of all permissions by holder.
     * 
     * @return the map
     */
    public HashMap<PermissionHolder, HashSet<Permission>> getPermissions()
    {
        // Live map, shared with the caller.
        return permissionsByHolder;
    }

    /**
     * Removes all permissions for a given holder.
     * 
     * @param holder the holder to remove
     */
    public void removeHolder( PermissionHolder holder )
    {
        permissionsByHolder.remove( holder );
    }

    /**
     * Test if the given holder is in the set of holders.
     * 
     * @param holder the holder
     * @return <code>true</code> if the holder exists
     */
    public boolean containsHolder( PermissionHolder holder )
    {
        return permissionsByHolder.containsKey( holder );
    }

    /**
     * Get all Holders that have any of the given permissions.
     * 
     * @param type the permission holder type.
     * @param permissions the permissions to check
     * @return Set of Holder found.
     */
    public Set<PermissionHolder> getHoldersWithAnyPermissions( PermissionHolder.TYPE type, Permission... permissions )
    {
        List<Permission> permissionList = Arrays.asList( permissions );
        return getHolder( type ).stream().filter( holder -> {
            // Matches keys directly, without the parent-chain rule that hasPermission applies.
            return permissionsByHolder.get( holder ).stream().anyMatch( permissionList::contains );
        } ).collect( Collectors.toSet() );
    }
}
