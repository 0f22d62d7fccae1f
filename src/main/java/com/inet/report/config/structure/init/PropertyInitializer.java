package com.inet.report.config.structure.init;

import com.inet.config.Configuration;
import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * Initializes properties of a type after their value was read from the configuration, e.g. with values that depend on
 * the running system. Initializers are registered with ConfigurationEditHandler.addPropertyInitializer and called
 * for all properties whose class is the type of the initializer or a subclass of it.
 *
 * @param <T> the type of the properties
 */
public abstract class PropertyInitializer<T extends ConfigProperty<?>> {

    /**
     * Initialize a property.
     *
     * @param property the property, its value is already read from the configuration
     * @param config the configuration that is edited
     */
    public abstract void initializeProperty( T property, Configuration config );

    /**
     * @return the class of the properties that this initializer handles
     */
    public abstract Class<?> getType();
}
