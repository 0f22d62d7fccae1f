package com.inet.taskplanner.server.api.field;

/**
 * A field for a color such as "#FFFFFF".
 */
public class ColorField extends Field
{
    /**
     * @param key the key of the property
     * @param label the localized label
     */
    public ColorField( String key, String label )
    {
        super( "COLOR", key, label, false );
    }

    /**
     * @param key the key of the property
     * @param label the localized label
     * @param description the localized description
     */
    public ColorField( String key, String label, String description )
    {
        super( "COLOR", key, label, description, false );
    }
}
