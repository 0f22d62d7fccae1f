package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;

import javax.annotation.Nonnull;

/**
 * A ui control to select a color from the theme.
 */
@JsonData
public class ColorControl extends BaseControl
{

    /**
     * Creates a control with a key to store the result.
     * 
     * @param key the key used in the model
     */
    public ColorControl(  @Nonnull String key )
    {
        // The "color" type makes the client show a color picker; the label comes from the renderer
        // messages.
        super( "color", key );
    }

    /**
     * Creates a control with a key to store the result and a label text.
     * 
     * @param key the key used in the model
     * @param label the label text
     */
    public ColorControl(  @Nonnull String key, String label )
    {
        super( "color", key, label );
    }

    /**
     * Creates a control with a theming key to store the result.
     * 
     * @param key the key used in the model
     */
    public ColorControl(  @Nonnull ThemePropertyKey<Integer> key )
    {
        // Only the key name is kept, so the Integer type of the theme key is not checked here.
        this( key.getName() );
    }


    /**
     * Creates a control with a theming key to store the result and a configured label text.
     * 
     * @param key the key used in the model
     * @param label the label text
     */
    public ColorControl(  @Nonnull ThemePropertyKey<Integer> key, String label )
    {
        // An explicit label skips the message lookup.
        this( key.getName(), label );
    }

}
