package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * A select field which provides font definitions.
 * 
 */
public class FontSelectConfigProperty extends SelectConfigPropertyString
{
    private boolean includeLogicalFonts;

    /**
     * GWT
     */
    @SuppressWarnings("unused")
    private FontSelectConfigProperty()
    {
        // Uses a null key until deserialization sets the fields.
        super( null );
    }

    /**
     * @param key is the {@link ConfigKey} fo this property.
     * @param includeLogicalFonts if it is set logical fonts are included
     */
    public FontSelectConfigProperty( ConfigKey key, boolean includeLogicalFonts )
    {
        super( key );
        // Only stored here; the flag is read by whoever builds the font list.
        this.includeLogicalFonts = includeLogicalFonts;
    }

    /**
     * shows if logical fonts should be used
     *
     * @return the includeLogicalFonts
     */
    public boolean isIncludeLogicalFonts()
    {
        return includeLogicalFonts;
    }

}
