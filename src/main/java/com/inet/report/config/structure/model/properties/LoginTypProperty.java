package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * Defines a property for login types.
 *
 */
public class LoginTypProperty extends SelectConfigPropertyString {
    /**
     * Constructor.
     *
     * @param key the configuration key.
     */
    public LoginTypProperty( ConfigKey key ) {
        // The choices are strings.
        super( key );
    }

    /**
     * Constructor for serialisation only.
     */
    private LoginTypProperty() {
        // Passes a null key; only meant for serialization.
        super( null );
    }
}
