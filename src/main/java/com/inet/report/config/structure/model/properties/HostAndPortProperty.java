package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * This property combines a host-name and port into one.
 *
 */
public class HostAndPortProperty extends CombinedProperty {

    /**
     * Constructor for serialisation only.
     */
    public HostAndPortProperty() {
        // Builds a combined property with no children, so the host and port getters throw until
        // children exist.
        super( );
    }

    /**
     * Constructor.
     */
    public HostAndPortProperty( ConfigKey host, ConfigKey port ) {
        // The order matters: index 0 must be the host and index 1 the port, as the getters expect.
        super( new SimpleTextProperty( host ), new NumberProperty( port ) );
    }

    /**
     * @return the host part.
     */
    public final SimpleTextProperty getHostProperty() {
        return (SimpleTextProperty)getChildProperties().get( 0 );
    }

    /**
     * @return the port part.
     */
    public final NumberProperty getPortProperty() {
        return (NumberProperty)getChildProperties().get( 1 );
    }
}
