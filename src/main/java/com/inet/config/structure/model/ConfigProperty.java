package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of a config entry
 * 
 */
@JsonData
public class ConfigProperty extends SortID
{
    static public final @Nonnull String HIDDEN = "Hidden";

    static public final @Nonnull String LINK = "Link";

    static public final @Nonnull String LABEL = "Label";

    static public final @Nonnull String KEY_LABEL = "KeyLabel";

    static public final @Nonnull String SIMPLE_TEXT = "SimpleText";

    static public final @Nonnull String MULTILINE_TEXT = "MultiLineText";

    static public final @Nonnull String PASSWORD = "Password";

    static public final @Nonnull String DIRECTORY = "Directory";

    static public final @Nonnull String FILE = "File";

    static public final @Nonnull String FIX_NUMBER = "FixNumber";

    static public final @Nonnull String FLOAT_NUMBER = "FloatNumber";

    static public final @Nonnull String BOOLEAN = "Boolean";

    static public final @Nonnull String BUTTON = "Button";

    static public final @Nonnull String COLOR = "Color";

    static public final @Nonnull String SELECT_EDIT = "SelectEdit";

    static public final @Nonnull String SELECT_FILTERED = "SelectFiltered";
    
    static public final @Nonnull String SIMPLE_SLIDER = "SimpleSlider";

    static public final @Nonnull String LANGUAGE_CHOOSER = "LanguageChooser";

    static public final @Nonnull String MULTILINGUAL_TEXT = "MultiLingualText";

    static public final @Nonnull String MULTILINGUAL_TEXT_MULTILINE = "MultiLingualMultiLineText";

    /**
     * This is one of the type constants above. The client picks its editor from this value.
     */
    private final @Nonnull String type;

    /**
     * This is the only mutable field, changed through setValue.
     */
    private Object value;

    /**
     * is used for short information
     */
    private final String tooltip;

    /**
     * is used for placeholder, help, html in label of description
     */
    @Nullable
    private final String placeholder;

    /**
     * the basic part of the config
     * 
     * @param sortid the internal sort id
     * @param key for the config
     * @param type the type of the entry
     * @param label the displayed text
     * @param value the current value
     * @param tooltip a information
     * @param helpID the placeholder of the entry
     */
    public ConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, @Nullable Object value,
                           @Nullable String tooltip, @Nullable String helpID )
    {
        super( sortid, key, label );
        this.type = type;
        this.value = value;
        this.tooltip = tooltip;
        // helpID is stored as the placeholder, which also serves as help text or HTML in the
        // description label.
        this.placeholder = helpID;
    }

    /**
     * Get the type of this config value
     * 
     * @return the type
     */
    @Nonnull
    public String getType()
    {
        return type;
    }

    /**
     * Get the current value
     * 
     * @return the value
     */
    @Nullable
    public Object getValue()
    {
        return value;
    }
    
    /**
     * Set the current value
     * 
     * @param value the new value
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * Get the configured tooltip
     * 
     * @return the tooltip
     */
    @Nullable
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * Get the configured placeholder
     * 
     * @return the placeholder
     */
    @Nullable
    public String getPlaceholder()
    {
        return placeholder;
    }
}
