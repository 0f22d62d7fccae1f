package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * LocalizedKey with an icon
 */
@JsonData
public class LocalizedKeyWithIcon extends LocalizedKey
{

    @Nonnull
    private String iconPath;

    /**
     * Default Constructor
     */
    private LocalizedKeyWithIcon()
    {
        // Only for deserialization; key and icon path stay null until filled in.
        super( null, null );
    }

    /**
     * @param key    The unique key of the Configproperty
     * @param label represens the row header of the ConfigPRoperty
     * @param iconPath path to the icon represents the category or item
     */
    public LocalizedKeyWithIcon( @Nonnull String key, @Nullable String label, @Nullable String iconPath )
    {
        super( key, label );
        // May be null despite the field's Nonnull mark.
        this.iconPath = iconPath;
    }
}
