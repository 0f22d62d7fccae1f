package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * Defines a property for a directory path.
 *
 */
public class DirectoryProperty extends MultiLineTextProperty {

    /**
     * For serialization only; multiValue stays false.
     */
    protected DirectoryProperty() {
    }

    /**
     * Create a directory property
     *
     * @param key The key
     */
    public DirectoryProperty( ConfigKey key ) {
        // Holds a single directory value.
        super( key, false );
    }

    /**
     * Create a directory property.
     *
     * @param key The key
     * @param multiValue true if multiple directory values are allowed
     */
    public DirectoryProperty( ConfigKey key, boolean multiValue ) {
        super( key, multiValue );
    }
}
