package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;

/**
 * Holds a method to validate the current value of the given {@link ConfigProperty}
 */
public interface ClientValidator<T extends Serializable> extends Serializable
{
    /**
     * Validates the value of the given {@link ConfigProperty}
     * 
     * @param property the ConfigProperty to validate 
     * @return a {@link ValidationResult}
     */
    ValidationResult check(ConfigProperty<T> property);

}
