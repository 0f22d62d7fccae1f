package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * Defines a property for a font-size. This is represented internally as double-value.
 *
 */
public class FontSizeProperty extends FloatNumberProperty {

    /**
     * Constructor. Only for serialisation.
     */
    private FontSizeProperty() {
        // Passes a null key; only meant for serialization.
        super( null );
    }

    /**
     * Constructor.
     *
     * @param key The property-key.
     */
    public FontSizeProperty( ConfigKey key ) {
        // Values are stored as Double, as in FloatNumberProperty.
        super( key );
    }

    /**
     * Constructor.
     *
     * @param key          The property-key.
     * @param minMaxLength number property validation
     */
    public FontSizeProperty( ConfigKey key, ClientValidator<Number> minMaxLength ) {
        // The validator limits the allowed size on the client side.
        super( key, minMaxLength );
    }

}
