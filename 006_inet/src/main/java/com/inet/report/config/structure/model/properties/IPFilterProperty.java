package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * A text field for IP filter
 */
public class IPFilterProperty extends SimpleTextProperty
{
    /** Property SerialID */
    private static final long serialVersionUID = 5952448059378631769L;

    /**
     * Needed by GWT
     */
    protected IPFilterProperty()
    {
        super();
    }

    /**
     * @param key is the setting for that value.
     */
    public IPFilterProperty( ConfigKey key )
    {
        // Stored and converted exactly like a plain text property.
        super( key );
    }

}
