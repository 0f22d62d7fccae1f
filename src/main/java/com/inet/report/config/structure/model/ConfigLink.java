package com.inet.report.config.structure.model;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A link from a property to further properties, which the configuration shows in an own dialog, e.g. from the
 * IP filter to the settings of the web server. The label and the description are given as message keys and are set
 * as texts in the language of the user before the link is shown.
 */
public class ConfigLink implements HasConfigProperties, Serializable {

    private static final long serialVersionUID = 1L;

    private String labelKey;

    private String descriptionKey;

    private String helpKey;

    private String label;

    private String description;

    private List<ConfigProperty<?>> properties = new ArrayList<>();

    /**
     * Create a link without description and help.
     *
     * @param labelKey the message key of the label
     */
    public ConfigLink( String labelKey ) {
        this( labelKey, null, null );
    }

    /**
     * Create a link.
     *
     * @param labelKey the message key of the label
     * @param descriptionKey the message key of the description, can be null
     * @param helpKey the key of the help page, can be null
     */
    public ConfigLink( String labelKey, String descriptionKey, String helpKey ) {
        this.labelKey = labelKey;
        this.descriptionKey = descriptionKey;
        this.helpKey = helpKey;
    }

    /**
     * Needed for the serialization.
     */
    protected ConfigLink() {
    }

    /**
     * Add a property that the link shows.
     *
     * @param property the property
     */
    public void addProperty( ConfigProperty<?> property ) {
        properties.add( property );
    }

    @Override
    @Nonnull
    public List<ConfigProperty<?>> getProperties() {
        return properties;
    }

    /**
     * @return the message key of the label
     */
    public String getLabelKey() {
        return labelKey;
    }

    /**
     * @return the label in the language of the user, or the empty string if it is not set yet
     */
    public String getLabel() {
        return label != null ? label : "";
    }

    /**
     * @param label the label in the language of the user
     */
    public void setLabel( String label ) {
        this.label = label;
    }

    /**
     * @return the message key of the description or null
     */
    public String getDescriptionKey() {
        return descriptionKey;
    }

    /**
     * @return the description in the language of the user or null
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description in the language of the user
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return the key of the help page or null
     */
    public String getHelpKey() {
        return helpKey;
    }

    /**
     * @param helpKey the key of the help page
     */
    public void setHelpKey( String helpKey ) {
        this.helpKey = helpKey;
    }
}
