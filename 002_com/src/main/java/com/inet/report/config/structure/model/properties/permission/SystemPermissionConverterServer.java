/*
 * Converts system permissions to and from strings by delegating each direction to
 * PermissionSerializer: modelToString calls serialize and stringToModel calls deserialize, so both
 * sides share that class's text format.
 */
package com.inet.report.config.structure.model.properties.permission;

import com.inet.report.permissions.SystemPermissions;
import com.inet.report.permissions.PermissionSerializer;

/**
 * Converter based on {@link PermissionSerializer}.
 *
 */
public class SystemPermissionConverterServer implements SystemPermissionConverter
{

    @Override
    public String modelToString( SystemPermissions value )
    {
        return PermissionSerializer.serialize( value );
    }

    @Override
    public SystemPermissions stringToModel( String s )
    {
        return PermissionSerializer.deserialize( s );
    }

}
