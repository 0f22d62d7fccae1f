package com.inet.report.permissions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class holds all permissions. It allows to access permissions for user and role.
 */
public class SystemPermissions implements Serializable {

    private HashMap<PermissionHolder, Permissions> permissionMap = new HashMap<>();

    /**
     * Returns the Holder which have permissions.
     *
     * @return the holder
     */
    public Set<PermissionHolder> getHolder() {
        // Returns the map's live key view; removing from it removes the holder's permissions as
        // well.
        return permissionMap.keySet();
    }

    /**
     * Returns the holder of the given {@link PermissionHolder.TYPE}.
     *
     * @param type {@link PermissionHolder.TYPE}
     * @return Set of holder
     */
    public Set<PermissionHolder> getHolder(PermissionHolder.TYPE type) {
        Set<PermissionHolder> all = permissionMap.keySet();
        // A new set, so changes to the result do not affect the map.
        Set<PermissionHolder> returnSet = new HashSet<>();

        for (PermissionHolder permissionHolder : all) {
            if (permissionHolder.getType() == type) {
                returnSet.add(permissionHolder);
            }
        }

        return returnSet;
    }

    /**
     * get the permission for user or role
     *
     * @param holder the user or role
     * @param p the permission
     * @return the value of the permission, or null if the holder has no permissions
     */
    public Boolean getPermission(PermissionHolder holder, Permission p) {
        // Null means the holder is unknown, not that the permission is denied.
        Permissions permission = permissionMap.get(holder);
        if (permission != null) {
            return permission.getPermission(p);
        }
        return null;
    }

    /**
     * set a permission for the role or user. Will generate Permission for the user or role if not set yet.
     *
     * @param holder the user or role
     * @param p the permission
     * @param value the value
     */
    public void setPermission(PermissionHolder holder, Permission p, Boolean value) {
        Permissions permission = permissionMap.get(holder);

        if (permission == null) { // check if the user or role exist, otherwise create a new one
            permission = new Permissions();
            setPermissions(holder, permission);
        }

        permission.setPermission(p, value);
    }

    /**
     * Set Permissions
     *
     * @param holder the user or role
     * @param permissions the permissions
     */
    public void setPermissions(PermissionHolder holder, Permissions permissions) {
        // Replaces any existing Permissions for the holder; it does not merge them.
        permissionMap.put(holder, permissions);
    }

    /**
     * get permissions for {@link PermissionHolder}. Can be null.
     *
     * @param holder the user or role
     * @return the Permissions
     */
    public Permissions getPermissions(PermissionHolder holder) {
        return permissionMap.get(holder);
    }

    /**
     * get the Permission Map.
     *
     * @return the permissions
     */
    public HashMap<PermissionHolder, Permissions> getPermissions() {
        // Returns the internal map itself; callers that change it change this object.
        return permissionMap;
    }

    /**
     * Delete the holder
     *
     * @param holder the user or role
     */
    public void removeHolder(PermissionHolder holder) {
        permissionMap.remove(holder);
    }

    /**
     * Check if the holder exists
     *
     * @param holder the user or role
     * @return true if exist
     */
    public boolean containsHolder(PermissionHolder holder) {
        return permissionMap.containsKey(holder);
    }

}
