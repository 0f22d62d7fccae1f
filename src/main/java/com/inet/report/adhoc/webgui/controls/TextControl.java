package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;

import javax.annotation.Nonnull;

/**
 * A control for entering a text.
 */
@JsonData
public class TextControl extends BaseControl {

    /**
     * Constructor.
     *
     * @param key The key defines how the control will be identified.
     */
    public TextControl( @Nonnull String key) {
        // All constructors pass "text" as the first argument.
        super("text", key);
    }

    /**
     * Constructor to use a pre-defined label for the control display.
     *
     * @param key The key defines how the control will be identified.
     * @param label The label that will be displayed when rendered.
     */
    public TextControl( @Nonnull String key, String label) {
        super("text", key, label);
    }

    /**
     * Constructor with a registered render property.
     *
     * @param key the render property key
     */
    public TextControl( @Nonnull RendererPropertyKey<String> key) {
        // The key is reduced to its name, so the control is bound to the registered renderer
        // property.
        this(key.getName());
    }
}
