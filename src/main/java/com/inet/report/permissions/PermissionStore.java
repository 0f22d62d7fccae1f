package com.inet.report.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A class that saves permissions.
 *
 */
public class PermissionStore {

    private HashMap<Grantee, PermissionMap> permissions = new HashMap<Grantee, PermissionMap>();

    /**
     * Get all keys of the stored permissions.
     *
     * @return set with all grantees or an empty set.
     */
    public Set<Grantee> getKeys() {
        return permissions.keySet();
    }

    /**
     * Get all keys with a special {@link com.inet.report.permissions.Grantee.TYPE} of the stored permissions.
     *
     * @param type Special type of grantee to filter
     * @return set with all grantees of one TYPE or empty set
     */
    public Set<Grantee> getKeysByType( Grantee.TYPE type ) {
        Set<Grantee> keys = permissions.keySet();
        Set<Grantee> type_keys = new HashSet<Grantee>();
        for( Grantee key : keys ) {
            if( key.getType() == type ) {
                type_keys.add( key );
            }
        }
        return type_keys;
    }

    /**
     * Get permission for special {@link Grantee} and {@link Permission} value is not found null.
     *
     * @param key The working {@link Grantee}
     * @param p The searched {@link Permission} from key
     * @return null if grantee nor permission found. Permission  otherwise
     */
    public String getPermission( Grantee key, Permission p ) {
        PermissionMap pm = permissions.get( key );
        if( pm != null ) {
            return pm.getPermission( p );
        }
        return null;
    }

    /**
     * Set a special {@link Permission} for {@link Grantee}.
     *
     * @param key The working {@link Grantee}
     * @param perm The searched {@link Permission} from key
     * @param value the special {@link Permission} value
     */
    public void setPermission( Grantee key, Permission perm, String value ) {
        PermissionMap pm = permissions.get( key );
        if( pm == null ) {
            pm = new PermissionMap();
            permissions.put( key, pm );
        }
        pm.setPermission( perm, value );
    }

    /**
     * Set a Map with all permissions for the special {@link Grantee} the key.
     *
     * @param key The working {@link Grantee}
     * @param permissionMap A map with all permissions for this grantee
     */
    public void putPermissions( Grantee key, PermissionMap permissionMap ) {
        permissions.put( key, permissionMap );
    }

    /**
     * Get a map with all permissions of the special {@link Grantee}. The map could be empty.
     *
     * @param key The working {@link Grantee}
     * @return A map with all permissions for this grantee or null
     */
    public PermissionMap getPermissions( Grantee key ) {
        return permissions.get( key );
    }

    /**
     * Get the whole permission map
     *
     * @return The full Map
     */
    public HashMap<Grantee, PermissionMap> getEntries() {
        return permissions;
    }

    /**
     * Removes all permissions for the $key {@link Grantee}
     *
     * @param key The working {@link Grantee}
     */
    public void removePermissions( Grantee key ) {
        permissions.remove( key );
    }

    /**
     * Checks the store for a special {@link Grantee}
     * @param key The working {@link Grantee}
     * @return true if exists otherwise not
     */
    public boolean hasPermissions( Grantee key ) {
        return permissions.containsKey(key);
    }
}
