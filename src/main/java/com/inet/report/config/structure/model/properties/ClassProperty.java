package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * Defines a property for a java classname or java classnames.
 *
 */
public class ClassProperty extends MultiLineTextProperty {

    /**
     * Set only by the two-argument constructor, so it stays null for single-class properties.
     */
    private String delimiter;

    protected ClassProperty() {

    }

    /**
     * Creates a class property.
     *
     * @param key The key
     */
    public ClassProperty( ConfigKey key ) {
        // Holds a single class name, so no delimiter is kept.
        super( key, false );
    }

    /**
     * Creates a classes property.
     *
     * @param key The key
     * @param delimiter The delimiter.
     */
    public ClassProperty( ConfigKey key, String delimiter ) {
        // Multi-value is always true here, because the delimiter splits the value into several
        // class names.
        super( key, true );
        this.delimiter = delimiter;
    }

    /**
     * Returns the delimiter to split the property string value.
     *
     * @return The delimiter.
     */
    public String getDelimiter() {
        return delimiter;
    }
}
