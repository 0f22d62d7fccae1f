package com.inet.report.permissions;

import java.io.Serializable;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Representation of the server permissions.
 * <p>
 */
public class Permission implements Serializable {

    private static final HashMap<String, Permission> PERMISSIONS = new HashMap<>();

    // ==========================================================================
    // list of existing resources and values
    // ==========================================================================
    public static final Permission MODULE_CONFIGURATIONMANAGER = new Permission( "configuration",
                                                                                "Permissions.configuration",
                                                                                Boolean.FALSE,
                                                                                false );

    public static final Permission MODULE_DATASOURCE = new Permission( "datasource", "Permissions.datasource",
                                                                       Boolean.FALSE, false );

    public static final Permission INTERFACE_REMOTEDESIGNER = new Permission( "interface_remotedesigner",
                                                                             "Permissions.interface.remotedesigner",
                                                                             Boolean.FALSE,
                                                                             true );

    public static final Permission INTERFACE_XMLRPC = new Permission( "interface_xmlrpc",
                                                                      "Permissions.interface.xmlrpc",
                                                                      Boolean.FALSE,
                                                                      true );

    private String key;

    private Boolean defaultValue;

    private String displayName;

    private boolean isPlusLicence;

    private Permission() {
        key = "";
    }

    Permission( String key ) {
        this.key = key;
    }

    Permission( String key, String displayName, Boolean defaultValue, boolean isPlusLicence ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.displayName = displayName;
        this.isPlusLicence = isPlusLicence;
        if( PERMISSIONS.containsKey( key ) ) {
            throw new IllegalStateException( "Key already exists: " + key );
        } else {
            PERMISSIONS.put( key, this );
        }
    }

    /**
     * Get all values.
     * 
     * @return all values
     */
    @Nonnull
    public static Permission[] values() {
        return PERMISSIONS.values().toArray( new Permission[0] );
    }

    /**
     * Get the Permission by its key.
     * 
     * @param name the key
     * @return the Permission
     * @throws IllegalArgumentException if the Permission for the given key not exists.
     */
    @Nonnull
    public static Permission valueOf( String name ) throws IllegalArgumentException {
        Permission permission = PERMISSIONS.get( name );
        if( permission == null ) {
            throw new IllegalArgumentException( "No Permission " + name );
        } else {
            return permission;
        }
    }

    /**
     * @return the name to show.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Return true if the Permission only for plus license.
     * 
     * @return true if the Permission only for plus license.
     */
    public boolean isPlusLicense() {
        return isPlusLicence;
    }

    /**
     * Get the key of the Permission.
     * 
     * @return the key of the Permission.
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the default value of the Permission
     * 
     * @return the default value
     */
    public Boolean getDefaultValue() {
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        if( obj.getClass() != this.getClass() ) {
            return false;
        }
        return key.equals( ( (Permission)obj ).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Add a list of new Permissions.
     * 
     * @param permissions new permissions
     */
    public static void setAll( Permission[] permissions ) {
        for( Permission permission : permissions ) {
            if( !PERMISSIONS.containsKey( permission.getKey() ) ) {
                PERMISSIONS.put( permission.getKey(), permission );
            }
        }
    }
}
