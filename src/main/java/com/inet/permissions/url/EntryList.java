package com.inet.permissions.url;

import com.inet.id.GUID;

import java.util.Hashtable;
import java.util.Set;

/**
 * A simple class that stores the permissions for a report
 * 
 */
public class EntryList {

    /**
     * Constructor with default permissions
     */
    public EntryList() {
    }

    /** A list of all users associated with the report. */
    Hashtable<GUID, Integer> userPermissions = new Hashtable<>();

    /** A list of all roles associated with the report. */
    Hashtable<GUID, Integer> groupPermissions = new Hashtable<>();

    /**
     * Clears the role entries (leaves the user entries intact).<BR>
     */
    public void removeAllGroups() {
        // Only the role table is cleared; user entries and their bits stay as they are.
        groupPermissions.clear();
    }

    /**
     * Adds a user entry.
     *
     * @param id The id of the user.
     * @param permission The type of permission.
     */
    public void addUserPermission(GUID id, int permission) {
        // A zero mask is ignored so that no entry is created for an id without any bits; otherwise
        // isEmpty and getEntriesCount would count an empty entry.
        if (permission == FilePermissions.TYPE_NONE) {
            return;
        }

        //check if permission entry for the current user already exists
        int perm = FilePermissions.TYPE_NONE;
        // Bits are OR-ed into an existing entry rather than replacing it, so adding READ (4) to an
        // entry holding WRITE (2) stores 6.
        if (userPermissions.containsKey(id)) {
            perm = userPermissions.get(id);
        }

        //change permission
        userPermissions.put(id, new Integer(perm | permission));
    }

    /**
     * Adds a permission entry.
     *
     * @param roleID The id of the role.
     * @param permission The permission.
     */
    public void addGroupPermission(GUID roleID, int permission) {
        if (permission == FilePermissions.TYPE_NONE) {
            return;
        }

        int perm = FilePermissions.TYPE_NONE;
        if (groupPermissions.containsKey(roleID)) {
            perm = groupPermissions.get(roleID);
        }
        groupPermissions.put(roleID, new Integer(perm | permission));
    }

    /**
     * Returns the group permissions.
     *
     * @param id Id of the group.
     * @return The permissions.
     */
    public int getGroupPermission(GUID id) {
        // A missing id reads as 0, the same value as TYPE_NONE, so callers cannot tell an absent
        // entry from one without bits.
        Integer perm = groupPermissions.get(id);

        if (perm == null) {
            return 0;
        }

        return perm.intValue();
    }

    /**
     * Returns the user permissions.
     *
     * @param id Id of the user.
     * @return The permission.
     */
    public int getUserPermission(GUID id) {
        Integer perm = userPermissions.get(id);

        if (perm == null) {
            return 0;
        }

        return perm.intValue();
    }

    /**
     * Removes a permission entry.
     *
     * @param roleID The id of the role.
     * @param permission The permission.
     */
    public void removeGroupPermission(GUID roleID, int permission) {
        if (permission == FilePermissions.TYPE_NONE) {
            return;
        }

        if (!groupPermissions.containsKey(roleID)) {
            return;
        }

        int perm = groupPermissions.get(roleID).intValue();
        // Only the given bits are cleared, for example 7 & ~2 = 5 keeps READ and EXECUTE.
        perm = perm & ~permission;

        // An entry whose last bit is cleared is dropped, so the table never holds a zero mask and
        // getEntriesCount counts only ids that hold some permission.
        if (perm == 0) {
            groupPermissions.remove(roleID);
        } else {
            groupPermissions.put(roleID, new Integer(perm));
        }
    }

    /**
     * Returns all ids of all users in the List.
     *
     *
     * @return A set with all the user ids.
     */
    public Set<GUID> getUserIds() {
        // The returned set is a live view of the table's keys, so adding or removing entries
        // changes it while a caller iterates over it.
        return userPermissions.keySet();
    }

    /**
     * Returns all ids of all roles in the List.
     *
     *
     * @return A set with all the role ids.
     */
    public Set<GUID> getGroupIds() {
        return groupPermissions.keySet();
    }

    /**
     * Returns the number of user and groups entries.
     * 
     * @return the number of user and groups
     */
    public int getEntriesCount() {
        // The count is the number of ids, not the number of permission bits; an id present in both
        // tables counts twice.
        return userPermissions.size() + groupPermissions.size();
    }

    /**
     * Removes a user permission entry.
     *
     * @param id The id of the user
     * @param permission the permission
     *
     */
    public void removeUserPermission(GUID id, int permission) {
        if (permission == FilePermissions.TYPE_NONE) {
            return;
        }

        //check if permissions for the current user exists
        if (!userPermissions.containsKey(id)) {
            return;
        }

        //change permission
        int perm = userPermissions.get(id);
        // Same masking as for roles; an id present with bits 6 and a removed mask of 6 ends up
        // deleted.
        perm = perm & ~permission;

        if (perm == 0) {
            userPermissions.remove(id);
        } else {
            userPermissions.put(id, new Integer(perm));
        }
    }
}
