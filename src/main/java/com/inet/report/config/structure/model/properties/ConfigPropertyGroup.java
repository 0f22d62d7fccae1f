package com.inet.report.config.structure.model.properties;

import java.io.Serializable;

/**
 * This property has no value!
 * 
 * It is only for grouping the child-properties and it needs a label and tooltip.
 *
 */
public abstract class ConfigPropertyGroup<T extends Serializable> extends ConfigProperty<T> {

    /**
     * This field shadows the superclass label; setLabel and getLabel there do not touch it.
     */
    private String label;

    /**
     * Constructor.
     * 
     * @param label the label for the grouping property.
     */
    public ConfigPropertyGroup( String label ) {
        super( null );
        this.label = label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        // The group label stands in for the key, so groups can be told apart even though the
        // config key is null.
        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getDefaultValue() {
        return null;
    }
}
