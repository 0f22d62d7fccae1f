package com.inet.taskplanner.server.api.field;

/**
 * A field for a line of text.
 */
public class TextField extends Field
{
    /**
     * @param key the key of the property
     * @param label the localized label
     */
    public TextField( String key, String label )
    {
        super( "TEXT", key, label, true );
    }

    /**
     * @param key the key of the property
     * @param label the localized label
     * @param description the localized description
     */
    public TextField( String key, String label, String description )
    {
        super( "TEXT", key, label, description, true );
    }
}
