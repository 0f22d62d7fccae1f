package com.inet.report.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A table of {@link PermissionMap}s that will be resolved by their corresponding {@link Principal2}.
 */
public class PermissionTable {

    private HashMap<Principal2, PermissionMap> permissionsByPrincipal = new HashMap<Principal2, PermissionMap>();

    /**
     * Default constructor
     */
    public PermissionTable() {
        // Do nothing
    }

    /**
     * @return a Set of all {@link Principal2}s contained.
     */
    public Set<Principal2> getPrincipals() {
        return permissionsByPrincipal.keySet();
    }

    /**
     * @param type the type corresponding to the principal.
     * @return a Set of all principals corresponding to the given {@link Principal2.PrincipalType}.
     */
    public Set<Principal2> getPrincipalsByType( Principal2.PrincipalType type ) {
        Set<Principal2> principals = permissionsByPrincipal.keySet();
        Set<Principal2> result = new HashSet<Principal2>();
        for( Principal2 principal : principals ) {
            if( principal.getType() == type ) {
                result.add( principal );
            }
        }
        return result;
    }

    /**
     * @param principal the principal.
     * @param key the {@link PermissionDefinition}.
     * @return the value of a {@link PermissionDefinition} or null if the principal is not contained.
     */
    public String getValue( Principal2 principal, PermissionDefinition key ) {
        PermissionMap table = permissionsByPrincipal.get( principal );
        if( table != null ) {
            return table.getPermission( key );
        }
        return null;
    }

    /**
     * Sets the value of a {@link PermissionDefinition} for the given principal.
     *
     * @param principal the principal.
     * @param key the {@link PermissionDefinition}.
     * @param value the value of the {@link PermissionDefinition}
     */
    public void setValue( Principal2 principal, PermissionDefinition key, String value ) {
        PermissionMap table = permissionsByPrincipal.get( principal );
        if( table == null ) {
            table = new PermissionMap();
            permissionsByPrincipal.put( principal, table );
        }
        table.setPermission( key, value );
    }

    /**
     * Insert a full table of {@link PermissionMap} into this table.
     *
     * @param principal the principal.
     * @param values the values to associate.
     */
    public void putPermissions( Principal2 principal, PermissionMap values ) {
        this.permissionsByPrincipal.put( principal, values );
    }

    /**
     * Get a full table of {@link PermissionMap}
     *
     * @param principal the principal to retrieve.
     * @return the associated values.
     */
    public PermissionMap getPermissions( Principal2 principal ) {
        return permissionsByPrincipal.get( principal );
    }

    /**
     * @return the table of {@link PermissionMap}
     */
    public HashMap<Principal2, PermissionMap> getMap() {
        return permissionsByPrincipal;
    }

    /**
     * Remove the specified principal from the table
     *
     * @param principal the principal to remove.
     */
    public void removePrincipal( Principal2 principal ) {
        permissionsByPrincipal.remove( principal );
    }

    /**
     * Checks whether the table contains the specified principal.
     *
     * @param principal the principal to search.
     * @return true if the table contains the principal, otherwise false.
     */
    public boolean containsPrincipal( Principal2 principal ) {
        return permissionsByPrincipal.containsKey( principal );
    }
}
