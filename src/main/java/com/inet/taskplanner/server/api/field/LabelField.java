package com.inet.taskplanner.server.api.field;

/**
 * A read-only text in the settings.
 */
public class LabelField extends Field
{
    /**
     * @param key the key, may be empty
     * @param label the localized label
     * @param text the text to show
     */
    public LabelField( String key, String label, String text )
    {
        super( "LABEL", key, label, false );
        setValue( text );
    }
}
