package com.inet.report.config.structure.model.properties.permission;

import com.inet.report.permissions.SystemPermissions;

/**
 * A converter between different system permission types.
 */
public interface SystemPermissionConverter
{
    /**
     * convert to String
     * 
     * @param permissions the model value
     * @return the String value
     */
    public String modelToString( SystemPermissions permissions );

    /**
     * convert to Model
     * 
     * @param value the String value
     * @return the system permission
     */
    public SystemPermissions stringToModel( String value );
}
