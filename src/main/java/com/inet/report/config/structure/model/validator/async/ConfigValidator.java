package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;

/**
 * Validates the value of a config property.
 *
 *
 */
public interface ConfigValidator<T extends Serializable> extends Serializable {
    /**
     * Validates the item that was given.
     *
     * @param configProperty the config property
     * @return the error message. Null if no errors occurred.
     */
    public String check( ConfigProperty<T> configProperty );

}
