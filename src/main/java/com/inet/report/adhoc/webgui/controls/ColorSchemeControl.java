package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;

import javax.annotation.Nonnull;

/**
 * A control for editing a color scheme stored as a string array.
 */
@JsonData
public class ColorSchemeControl extends BaseControl
{

    /**
     * Creates a color scheme control which saves to a theme key, with a configured label
     * 
     * @param key the key into which the control should save its string array.
     * @param label the label to display
     */
    public ColorSchemeControl( @Nonnull ThemePropertyKey<String[]> key, String label )
    {
        // Only the key name is kept; the String array type of the key is not checked here.
        this( key.getName(), label );
    }

    /**
     * Creates a ColorSchemeControl which saves a string array.
     * 
     * @param key the key in which to store the result
     * @param label the configured label
     */
    public ColorSchemeControl( @Nonnull String key, String label )
    {
        // The "colorscheme" type makes the client render the scheme editor for a string array.
        super( "colorscheme", key, label );
    }

}
