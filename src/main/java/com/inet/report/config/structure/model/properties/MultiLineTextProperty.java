package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * Basic multi line text property.
 *
 */
public class MultiLineTextProperty extends SimpleTextProperty {

    /**
     * Only the public constructor can set this to true.
     */
    private boolean multiValue = false;

    /**
     * Create a text property for serialisation only.
     */
    protected MultiLineTextProperty() {
    }

    /**
     * Creates a text property.
     *
     * @param key The key
     * @param multiValue true if multiple values are allowed
     */
    public MultiLineTextProperty( ConfigKey key, boolean multiValue ) {
        super( key );
        // This flag controls whether the text holds several values.
        this.multiValue = multiValue;
    }

    /**
     * Tells if the property value can hold multiple values.
     *
     * @return true if multiple values are allowed
     */
    public boolean isMultiValue() {
        return multiValue;
    }
}
