package com.inet.report.config.structure.model.properties.permission;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.properties.HasPlusSettings;
import com.inet.report.config.structure.model.properties.PermissionsPropertyWithKnownUsers;
import com.inet.report.permissions.SystemPermissions;

/**
 * An predefined implementation of {@link PermissionsPropertyWithKnownUsers} of {@link SystemPermissions}, used for system permissions
 */
public class SystemPermissionsProperty extends PermissionsPropertyWithKnownUsers<SystemPermissions> implements HasPlusSettings
{

    /**
     * Shared by all instances and null until setConverter runs, so the string methods throw
     * NullPointerException before that.
     */
    private static SystemPermissionConverter converter;

    /**
     * This constructor is only for the serialization..
     */
    protected SystemPermissionsProperty()
    {
        //
    }

    /**
     * Constructor for a permission property
     * 
     * @param configKey the config key
     */
    public SystemPermissionsProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String value )
    {

        // Parsing is left to the static converter, which must be set first.
        setValue( converter.stringToModel( value ) );

    }

    @Override
    public String getValueAsString()
    {
        // A null value is handed to the converter as is.
        return converter.modelToString( getValue() );
    }

    @Override
    public SystemPermissions getDefaultValue()
    {
        // A new instance on every call; the config key default is not used.
        return new SystemPermissions();
    }

    /**
     * Set a converter, that converts the String in the model {@link SystemPermissions} and vice versa.
     * 
     * @param newConverter the converter
     */
    public static void setConverter( SystemPermissionConverter newConverter )
    {
        // Replaces the converter for every instance, also ones already made.
        converter = newConverter;
    }

}
