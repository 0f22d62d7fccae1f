package com.inet.report.config.structure.model.properties.permission;

import com.inet.report.permissions.SystemPermissions;
import com.inet.report.permissions.SystemPermissionsParser;

/**
 * A converter between different system permission types.<br>
 * This converter uses SystemPermissionsParser of the report engine to access the system permissions.
 */
public class SystemPermissionConverterServer implements SystemPermissionConverter
{

    @Override
    public String modelToString( SystemPermissions permissions )
    {
        // Forwards to SystemPermissionsParser.format with no handling of its own.
        return SystemPermissionsParser.format( permissions );
    }

    @Override
    public SystemPermissions stringToModel( String value )
    {
        // Forwards to SystemPermissionsParser.parse; any errors come from there.
        return SystemPermissionsParser.parse( value );
    }

}
