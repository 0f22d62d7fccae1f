/*
 * Passes both conversion directions straight to SystemPermissionParser. When writing, it hands the
 * parser the originally stored permission string along with the model.
 */
package com.inet.report.config.structure.model.properties.permission;

import com.inet.report.permissions.SystemPermissionParser;
import com.inet.report.permissions.SystemPermissions;

/**
 * Converter that uses the SystemPermissionParser.
 *
 */
public class SystemPermissionConverterServer implements SystemPermissionConverter {

    @Override
    public String modelToString( SystemPermissions permissions, String originalPermissions ) {
        return SystemPermissionParser.writePermissions( permissions, originalPermissions );
    }

    @Override
    public SystemPermissions stringToModel( String value ) {
        return SystemPermissionParser.readPermissions( value );
    }
}
