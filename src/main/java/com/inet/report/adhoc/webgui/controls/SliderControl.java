package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Slider Control
 *
 *
 */
@JsonData
public class SliderControl extends BaseControl
{
    /**
     * The steps are stored as given. Null and an empty list are not checked here.
     */
    private List<String> steps;

    /**
     * Create With Selectable Label
     * 
     * @param propertyKey the RendererPropertyKey to get the value
     * @param label the label, null if the default based on property key should be used
     * @param steps the steps on the slider
     */
    public SliderControl( @Nonnull RendererPropertyKey<?> propertyKey, String label, List<String> steps )
    {
        // This delegates by key name only, so the RendererPropertyKey type itself is not kept.
        this(propertyKey.getName(), label, steps);
    }

    /**
     * Create With Selectable Label
     * 
     * @param propertyKey the RendererPropertyKey (theme property) to get the value
     * @param label the label, null if the default based on property key should be used
     * @param steps the steps on the slider
     */
    public SliderControl( @Nonnull ThemePropertyKey<?> propertyKey, String label, List<String> steps )
    {
        // This delegates by key name only, just like the renderer key variant.
        this(propertyKey.getName(), label, steps);
    }

    /**
     * Create With Selectable Label
     * 
     * @param key the key to get language dependent label and help text
     * @param label the label, null if the default based on property key should be used
     */
    public SliderControl( @Nonnull String key, String label, List<String> steps )
    {
        // The control type is "slider". A null label is passed on to the base constructor
        // unchanged.
        super( "slider", key, label ); //$NON-NLS-1$
        this.steps = steps;
    }

}
