/*
 * Stores system permissions as a config property and converts them to and from their stored string
 * through a static converter. setStringValue keeps the raw text, so getValueAsString can pass it
 * back to the converter with the current model.
 */
package com.inet.report.config.structure.model.properties.permission;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.HasPlusSettings;
import com.inet.report.config.structure.model.properties.PermissionsPropertyWithKnownUsers;
import com.inet.report.permissions.SystemPermissions;

/**
 * a system permission
 *
 *
 */
public class SystemPermissionsProperty extends PermissionsPropertyWithKnownUsers<SystemPermissions>
                                       implements HasPlusSettings {

    /**
     * One converter is shared by every instance. setConverter must be called before any string
     * conversion, because both conversion methods dereference it.
     */
    private static SystemPermissionConverter converter;

    private String originalPermissions;

    protected SystemPermissionsProperty() {
        super(); // Serialization only
    }

    public SystemPermissionsProperty( ConfigKey key ) {
        super( key );
    }

    @Override
    public void setStringValue( String value ) {
        // The text is kept before parsing, so a later write sees exactly what was read.
        originalPermissions = value;
        setValue( converter.stringToModel( value ) );
    }

    @Override
    public String getValueAsString() {
        return converter.modelToString( getValue(), originalPermissions );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SystemPermissions getDefaultValue() {
        // A new object is made on each call, so callers never share one default instance.
        return new SystemPermissions();
    }

    /**
     * @param converter the converter to set
     */
    public static void setConverter( SystemPermissionConverter converter ) {
        SystemPermissionsProperty.converter = converter;
    }

}
