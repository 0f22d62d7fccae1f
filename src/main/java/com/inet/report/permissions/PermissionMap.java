package com.inet.report.permissions;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map containing all report permissions.
 */
public class PermissionMap {

    /**
     * The permissions mapped to their values.
     */
    private HashMap permissions = new HashMap();

    /**
     * Constructor.
     */
    public PermissionMap() {
        // nothing to do
    }

    /**
     * Constructor. Clones another map.
     * 
     * @param pm The map to clone
     */
    public PermissionMap( PermissionMap pm ) {
        // A null source leaves this map empty, so every permission reads as its default.
        if( pm != null ) {
            // The copy is shallow: Permission keys and String values are shared, but later puts on
            // either map do not affect the other.
            permissions = new HashMap( pm.permissions );
        }
    }

    /**
     * Set a new value for a permission.
     * 
     * @param key The permission
     * @param value The value for the permission
     */
    public void setPermission( Permission key, String value ) {
        permissions.put( key, value );
    }

    /**
     * Get the value for a permission.
     * 
     * @param key The permission
     * @return The value of the permission, or its default value if none was set
     */
    public String getPermission( Permission key ) {
        String value = (String)permissions.get( key );
        if( value == null ) {
            // An unset permission falls back to its default as a string, so this method never
            // returns null for a known key.
            value = key.getDefaultValue().toString();
        }
        return value;
    }

    /**
     * Check if all permissions are default.
     * 
     * @return true=all permissions are default
     */
    public boolean isDefault() {
        if( permissions.isEmpty() ) {
            return true;
        }
        Iterator it = permissions.keySet().iterator();
        while( it.hasNext() ) {
            Permission key = (Permission)it.next();
            // An explicitly stored value equal to the default still counts as default, so a map
            // holding only default values is treated like an empty one.
            if( !key.getDefaultValue().toString().equals( permissions.get( key ) ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj ) {
        if( obj instanceof PermissionMap ) {
            PermissionMap permMap = (PermissionMap)obj;
            // Keys set in either map are compared, each side falling back to defaults, so an
            // empty map equals only a map that holds default values.
            Iterator iterator = permissions.keySet().iterator();
            while( iterator.hasNext() ) {
                Permission permission = (Permission)iterator.next();
                String permMap1 = permMap.getPermission( permission );
                if( !getPermission( permission ).equals( permMap1 ) ) {
                    return false;
                }
            }
            iterator = permMap.permissions.keySet().iterator();
            while( iterator.hasNext() ) {
                Permission permission = (Permission)iterator.next();
                if( !permMap.getPermission( permission ).equals( getPermission( permission ) ) ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
