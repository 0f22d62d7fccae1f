package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * This is a select-property with predefined list-items.
 *
 */
public class FontSelectConfigProperty extends SelectConfigPropertyString {

    /**
     * Only set by the public constructor; it stays false after the serialization constructor.
     */
    private boolean includeLogicalFonts;

    /**
     * Constructor for serialization only.
     */
    private FontSelectConfigProperty() {
        // Passes a null key, so anything that uses the config key fails until a key is set.
        super( null );
    }

    /**
     * Constructor.
     *
     * @param key                 the configuration key.
     * @param includeLogicalFonts TRUE to include logical font names.
     */
    public FontSelectConfigProperty( ConfigKey key, boolean includeLogicalFonts ) {
        super( key );
        this.includeLogicalFonts = includeLogicalFonts;
    }

    /**
     * True for all fonts, even for logical names
     *
     * @return True for all fonts, even for logical names
     */
    public boolean isIncludeLogicalFonts() {
        return includeLogicalFonts;
    }
}
