package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * A filter to limit the access to an IP address.
 *
 */
public class IPFilterProperty extends SimpleTextProperty {

    private static final long serialVersionUID = 5952448059378631769L;

    /**
     * Create the IP filter only for serialisation.
     */
    protected IPFilterProperty() {
        // For serialization only; no key is set.
        super();
    }

    /**
     * Create a filter for IP.
     *
     * @param key The key
     */
    public IPFilterProperty( ConfigKey key ) {
        // The value is stored as plain text.
        super( key );
    }

}
