package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;

import javax.annotation.Nonnull;

/**
 * A checkbox in the UI.
 */
@JsonData
public class BooleanControl extends BaseControl
{

    /**
     * Creates a new boolean control with a configured label
     * 
     * @param key the key to write the result into
     * @param label the label to display
     */
    public BooleanControl( @Nonnull RendererPropertyKey<Boolean> key, String label )
    {
        // Only the key name is kept, so renderer and theme keys end up with the same control type.
        this( key.getName(), label );
    }

    /**
     * Creates a new boolean control with a configured label
     * 
     * @param key the key to write the result into
     * @param label the label to display
     */
    public BooleanControl( @Nonnull ThemePropertyKey<Boolean> key, String label )
    {
        // Theme keys are reduced to their name, like renderer keys.
        this( key.getName(), label );
    }

    /**
     * Creates a Boolean control with the given properties.
     *
     * @param key the key to the Boolean property
     * @param label the label text
     */
    public BooleanControl( @Nonnull String key, String label )
    {
        // The "boolean" type makes the client render this control as a checkbox.
        super( "boolean", key, label );
    }
}
