package com.inet.taskplanner.server.api.field;

/**
 * A field to choose a folder through the file services of the task planner.
 */
public class FolderField extends FileField
{
    /**
     * @param key the key of the property
     * @param label the localized label
     */
    public FolderField( String key, String label )
    {
        super( "FOLDER", key, label );
    }
}
