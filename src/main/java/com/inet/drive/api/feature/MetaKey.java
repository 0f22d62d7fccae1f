package com.inet.drive.api.feature;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key of a meta data value of a drive entry, e.g. the title of a document. The file type handlers deliver the
 * values for their files.
 * @param <T> the type of the value
 */
public class MetaKey<T>
{
    private final String key;

    private final boolean editable;

    private final boolean visible;

    /**
     * Create a key.
     * @param key the unique name of the key, it is also the name under which the value is stored
     * @param editable true if users may change the value, false if it is only read from the content
     * @param visible true if the value is shown with the details of the entry
     */
    public MetaKey( @Nonnull String key, boolean editable, boolean visible )
    {
        this.key = key;
        this.editable = editable;
        this.visible = visible;
    }

    /**
     * @return the unique name of the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return true if users may change the value
     */
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * @return true if the value is shown with the details of the entry
     */
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * @return the display name of the key; the key itself if not overridden
     */
    @Nonnull
    public String getLabel()
    {
        return key;
    }

    /**
     * Format a value of this key for display.
     * @param value the value, can be null
     * @return the text, empty for null
     */
    @Nonnull
    public String formatValue( @Nullable Object value )
    {
        return value == null ? "" : value.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return key;
    }
}
