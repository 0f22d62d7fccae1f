package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * Defines a property for the path to a file.
 *
 */
public class FileProperty extends MultiLineTextProperty {

    /**
     * For serialization only; multiValue stays false.
     */
    protected FileProperty() {
    }

    /**
     * Create a file property
     *
     * @param key The key
     */
    public FileProperty( ConfigKey key ) {
        // Holds a single file value.
        super( key, false );
    }

    /**
     * Create a file property.
     *
     * @param key The key
     * @param multiValue true if multiple file values are allowed
     */
    public FileProperty( ConfigKey key, boolean multiValue ) {
        super( key, multiValue );
    }
}
