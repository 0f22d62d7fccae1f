/*
 * Select-style string property identified by a config key; its private no-argument constructor
 * hands a null key to the superclass.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

public class LoginTypProperty extends SelectConfigPropertyString
{

    public LoginTypProperty( ConfigKey key )
    {
        super( key );
    }

    /**
     * Default Constructor
     */
    private LoginTypProperty()
    {
        super( null );
    }
}
