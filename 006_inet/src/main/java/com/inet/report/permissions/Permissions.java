package com.inet.report.permissions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents every system permission for a specific entity like a User or a LDAP group
 *
 */
public class Permissions implements Serializable {

    /**
     * Values are stored per group, and a group key exists only after at least one of its
     * permissions has been set.
     */
    private HashMap<PermissionGroup, HashMap<Permission, String>> permissions;

    /**
     * creates a new Permissions object which does not hold any permission values
     */
    public Permissions(){
        permissions = new HashMap<PermissionGroup, HashMap<Permission, String>>();
    }

    /**
     * Creates a deep clone of the given {@link Permissions} object
     *
     * @param permissions the permissions which shall be cloned
     */
    public Permissions( Permissions permissions ) {
        // Both the outer and inner maps are copied; the permission keys and values are shared,
        // which is fine because they are enums and immutable Strings.
        this();
        if( permissions != null ){
            for ( Map.Entry<PermissionGroup, HashMap<Permission, String>> entry : permissions.permissions.entrySet() ) {
                HashMap<Permission, String> newMap = new HashMap<Permission, String>();
                for ( Map.Entry<Permission, String> value : entry.getValue().entrySet() ) {
                    newMap.put( value.getKey(), value.getValue() );
                }
                this.permissions.put( entry.getKey(), newMap );
            }
        }
    }

    /**
     * Returns a set of all Modules from which at least one {@link Permission} is set
     * 
     * @return a set of all Modules
     */
    public Set<PermissionGroup> getGroups() {
       // Returns the live key set, so removing from it changes this object.
       return permissions.keySet();
    }

    /**
     * Sets the permission value for the given permission.
     * 
     * @param permission the permission for which the value shall be set
     * @param value the new value as String value
     */
    public void setPermission( Permission permission, String value ) {
        PermissionGroup module = getPermissionGroup( permission );
        if ( module != null ) {
            Map<Permission, String> moduleMap = permissions.get( module );
            if ( moduleMap == null ) {
                moduleMap = new HashMap<Permission, String>();
                permissions.put( module, (HashMap<Permission, String>)moduleMap );
            }
            moduleMap.put( permission, value );
        }
    }

    /**
     * Returns the value of the given permission
     * 
     * @param permission the permission which shall be returned
     * @return a String value which represents the Permissions value
     */
    public String getPermission( Permission permission ) {
        PermissionGroup module = getPermissionGroup( permission );
        if ( module == null ) {
            // Permissions without a group, or not set yet, report their default as a string, e.g.
            // "false".
            return permission.getDefaultValue().toString();
        }
        Map<Permission, String> moduleMap = permissions.get( module );
        if ( moduleMap == null ) {
            return permission.getDefaultValue().toString();
        }
        String value = moduleMap.get( permission );
        if ( value == null ) {
            return permission.getDefaultValue().toString();
        } else {
            return value;
        }
    }

    /**
     * Returns if the {@link Permissions} object holds only default values.
     * 
     * @return true if the {@link Permissions} object does not hold any value other than the defaults.
     */
    public boolean isEmpty() {
        // Values that are set explicitly but equal the defaults still count as empty.
        if ( !permissions.isEmpty() ) {
            for ( PermissionGroup module : permissions.keySet() ) {
                Map<Permission, String> moduleMap = permissions.get( module );
                for ( Permission permission : moduleMap.keySet() ) {
                    if ( !permission.getDefaultValue().toString().equals( moduleMap.get( permission ) ) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if ( !(obj instanceof Permissions) ) {
            return false;
        }
        Permissions other = (Permissions)obj;
        // Both objects must hold the same groups, and values are compared after applying
        // defaults. hashCode is not overridden to match.
        for ( PermissionGroup module : other.getGroups() ) {
            if ( !permissions.containsKey( module ) ) {
                return false;
            }
        }
        for ( PermissionGroup module : permissions.keySet() ) {
            if ( !other.getGroups().contains( module ) ) {
                return false;
            }
            for ( Permission perm : module.getPermissions() ) {
                String value = other.getPermission( perm );
                if ( !getPermission( perm ).equals( value ) ) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Return the module to which the given permission belongs
     * 
     * @param permission for which the module should be returned
     * @return the module for the given permission, null if there is no module found
     */
    private PermissionGroup getPermissionGroup( Permission permission ) {
        for ( PermissionGroup module : PermissionGroup.values() ) {
            if ( Arrays.asList( module.getPermissions() ).contains( permission ) ) {
                return module;
            }
        }
        return null;
    }
}
