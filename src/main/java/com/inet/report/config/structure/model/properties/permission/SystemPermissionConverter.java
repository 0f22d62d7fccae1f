package com.inet.report.config.structure.model.properties.permission;

import com.inet.report.permissions.SystemPermissions;

/**
 * This interface is used to convert between string and SystemPermissions.
 *
 */
public interface SystemPermissionConverter {

    /**
     * Convert a string to a SystemPermissions model.
     *
     * @param value the permission string
     * @return a new SystemPermissions object
     */
    public SystemPermissions stringToModel( String value );

    /**
     * Convert a SystemPermissions to a string
     *
     * @param permissions SystemPermissions object
     * @param originalPermissions original string
     * @return string to store
     */
    public String modelToString( SystemPermissions permissions, String originalPermissions );
}
