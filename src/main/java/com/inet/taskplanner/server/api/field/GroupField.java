package com.inet.taskplanner.server.api.field;

/**
 * A heading that groups the fields that follow.
 */
public class GroupField extends Field
{
    /**
     * @param key the key of the property
     * @param label the localized label
     */
    public GroupField( String key, String label )
    {
        super( "GROUP", key, label, false );
    }

    /**
     * @param key the key of the property
     * @param label the localized label
     * @param description the localized description
     */
    public GroupField( String key, String label, String description )
    {
        super( "GROUP", key, label, description, false );
    }
}
