package com.inet.report;

import java.io.Serializable;

/**
 * A dynamic value provider allows an application to provide a set of {@link DefaultValue}
 * objects.
 */
public interface DynamicValueProvider extends Serializable {

    /**
     * Returns the default values of this provider.
     * 
     * @return a list of {@link DefaultValue} objects
     */
    public DefaultValue[] getDefaultValues();
}
