/*
 * Float number property for font sizes; it adds no behaviour and passes the key and optional
 * client validator straight to its parent.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * A number textfield based property for font sizes.
 */
public class FontSizeProperty extends FloatNumberProperty
{

    private FontSizeProperty()
    {
        super( null );
    }

    public FontSizeProperty( ConfigKey key )
    {
        super( key );
    }

    public FontSizeProperty( ConfigKey key, ClientValidator<Number> validator )
    {
        super( key, validator );
    }
}
