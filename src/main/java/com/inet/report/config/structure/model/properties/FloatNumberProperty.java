package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * Configuration property for a number with a decimal part.
 *
 */
public class FloatNumberProperty extends NumberProperty {

    /**
     * Constructor for JSON only.
     */
    private FloatNumberProperty() {
        super( null );
    }

    /**
     * Constructor.
     *
     * @param key the property-key.
     */
    public FloatNumberProperty( ConfigKey key ) {
        super( key );
    }

    /**
     * Constructor.
     *
     * @param key          the property-key.
     * @param minMaxLength number property validation
     */
    public FloatNumberProperty( ConfigKey key, ClientValidator<Number> minMaxLength ) {
        super( key, minMaxLength );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringValue( String value ) throws InvalidTypeException {
        // Null resets to the default rather than failing.
        if( value == null ) {
            setValue( null );
            return;
        }
        try {
            // Double parsing accepts forms such as "1e3" and "NaN".
            this.setValue( Double.valueOf( value ) );

        } catch( NumberFormatException e ) {
            // Reports a message key, not the input text.
            throw new InvalidTypeException( "error.type.number" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getDefaultValue() {
        // This throws if the config key is null, as with the serialization constructor.
        String defString = getConfigKey().getDefault();
        if( defString != null ) {
            try {
                // For example, a default of "12.5" gives 12.5. A default that does not parse gives
                // null instead of an exception.
                return Double.valueOf( defString );
            } catch( NumberFormatException e ) {
                return null;
            }
        }

        return null;
    }
}
