package com.inet.taskplanner.server.api.field;

/**
 * A check box; the value is "true" or "false".
 */
public class BooleanField extends Field
{
    /**
     * @param key the key of the property
     * @param label the localized label
     */
    public BooleanField( String key, String label )
    {
        super( "BOOLEAN", key, label, false );
    }

    /**
     * @param key the key of the property
     * @param label the localized label
     * @param description the localized description
     */
    public BooleanField( String key, String label, String description )
    {
        super( "BOOLEAN", key, label, description, false );
    }
}
