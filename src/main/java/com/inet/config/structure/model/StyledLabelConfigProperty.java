package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.Set;

/**
 * Definition of LabelConfigProperty. An LabelConfigProperty represents a
 * read-only label in the WebConfig
 * 
 */
@JsonData
public class StyledLabelConfigProperty extends ConfigProperty
{

    /**
     * Constant names are the exact strings used in serialized output, so renaming one changes the
     * value a client receives.
     */
    public enum Style
    {
        /** style the text in bold font. */
        bold,
        /** style the text in italic font. */
        italic,
        /**
         * Style for larger text.
         */
        large,
        /** style the text in red color to show an error. */
        danger,
        /* style the text in yellow color to show an warning. */
        warning,
        /** style the text in green color to show an success. */
        success,
        /** not word wrapped text */
        pre
    }

    /**
     * Kept by reference; null means no styles.
     */
    private Set<Style> styles;

    /**
     * Create a read-only ConfigProperty with a as simple textField styles by a prefix and a small textfield for the name with lowlight color.
     *
     * @param styles  the style to use for the label
     * @param sortid  see ConfigProperty
     * @param key     see ConfigProperty
     * @param prefix  the prefix to display in a disabled field
     * @param name        the name will displayed with lowlight color and without borders
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortid, String key, String prefix, String name )
    {
        // Here the prefix is the label and the name travels as the value.
        super( sortid, key, "Label", prefix, name, null, null );
        this.styles = styles;
    }

    /**
     * Create a read-only ConfigProperty with a styled as simple textField
     *
     * @param styles set of styles to use
     * @param sortid see ConfigProperty
     * @param key    see ConfigProperty
     * @param label  see ConfigProperty
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortid, String key, String label )
    {
        // This form has no value, only the label.
        super( sortid, key, "Label", label, null, null, null );
        this.styles = styles;
    }

}
