package com.inet.report.permissions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines which system permissions should been given to an permission holder
 */
public class SystemPermissions implements Serializable {

    private HashMap<PermissionHolder, Permissions> permissionMap;
    
    /**
     * Creates an empty (no value set) SystemPermissions object
     */
    public SystemPermissions() {
        permissionMap = new HashMap<PermissionHolder, Permissions>();
    }
    
    /**
     * Returns a set of all PermissionHolder which have permissions
     *
     * @return a set with all PermissionHolder
     */
    public Set<PermissionHolder> getHolder() {
        return permissionMap.keySet();
    }
    
    /**
     * Returns a set of all PermissionHolder which have permissions and are of the given type
     * 
     * @param type the type of the PermissionHolder
     * @return a set of all PermissionHolder
     * @see PermissionHolder
     */
    public Set<PermissionHolder> getHolder(PermissionHolder.TYPE type) {
        // Returns a new set, unlike getHolder(), which returns the live key set.
        Set<PermissionHolder> holder = permissionMap.keySet();
        Set<PermissionHolder> result = new HashSet<PermissionHolder>();
        for (PermissionHolder h : holder) {
            if (h.getType() == type) {
                result.add(h);
            }
        }
        return result;
    }
    
    /**
     * Returns the value for the given {@link Permission} of the given {@link PermissionHolder}
     *
     * @param holder the PermissionHolder for which the Permission value is requested
     * @param permission the Permission for which the value should been returned
     * @return the value of the given Permission of the given PermissionHolder
     */
    public String getPermission(PermissionHolder holder, Permission permission) {
        Permissions permissions = permissionMap.get(holder);
        if (permissions != null) {
            return permissions.getPermission(permission);
        } else {
            // An unknown holder returns null instead of the permission default, unlike
            // Permissions.getPermission.
            return null;
        }
    }
    
    /**
     * Sets the new value of the given Permission for the given PermissionHolder 
     *
     * @param holder the PermissionHolder for which the value should been set
     * @param permission the Permission for which the value should been set
     * @param value the new value for the given permission
     */
    public void setPermission(PermissionHolder holder, Permission permission, String value) {
        // The stored Permissions is changed in place; put is needed only when the holder is new.
        Permissions permissions = permissionMap.get(holder);
        if (permissions == null) {
            permissions = new Permissions();
            
        }
        permissions.setPermission(permission, value);
        setPermissions(holder, permissions);
    }
    
    /**
     * Sets the given permission set to the given holder
     *
     * @param holder the PermissionHolder to which the Permissions should been set
     * @param permissions the Permissions to set
     */
    public void setPermissions(PermissionHolder holder, Permissions permissions) {
        // Stores the given object without copying it, so later changes made by the caller are
        // visible here.
        permissionMap.put(holder, permissions);
    }

    /**
     * Returns the Permission value for the given PermissionHolder
     *
     * @param holder for which the permissions should been returned
     * @return the Permissions value
     */
    public Permissions getPermissions(PermissionHolder holder) {
        return permissionMap.get(holder);
    }
    
    /**
     * Returns the whole Map of {@link PermissionHolder} to {@link Permissions}
     * 
     * @return the whole Map of {@link PermissionHolder} to {@link Permissions}
     */
    public HashMap<PermissionHolder, Permissions> getPermissions() {
        // Returns the internal map itself, not a copy.
        return permissionMap;
    }
    
    /**
     * Remove the entry for the given holder
     *
     * @param holder the PermissionHolder to remove
     */
    public void removeHolder(PermissionHolder holder) {
        permissionMap.remove(holder);
    }
    
    /**
     * returns whether the given PermissionHolder contains some permission related data
     *
     * @param holder the PermissionHolder for which should been checked
     * @return true if the given holder contains permission data
     */
    public boolean containsHolder(PermissionHolder holder) {
        return permissionMap.containsKey(holder);
    }
    
}
