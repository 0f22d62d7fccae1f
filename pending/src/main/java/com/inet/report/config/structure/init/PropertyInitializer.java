package com.inet.report.config.structure.init;

import com.inet.config.Configuration;

/**
 * Fills a configuration property with values that are only known at runtime, like the available fonts or IP
 * addresses, before the property is shown. Initializers are registered with
 * ConfigurationEditHandler.addPropertyInitializer and called for every property of their type.
 *
 * @param <T> the type of the property
 */
public abstract class PropertyInitializer<T> {

    /**
     * Initializes the property.
     *
     * @param property the property to fill
     * @param config the configuration the property belongs to
     */
    public abstract void initializeProperty( T property, Configuration config );

    /**
     * Returns the property class this initializer is for; it is also called for subclasses of it.
     *
     * @return the property class
     */
    public abstract Class<?> getType();
}
