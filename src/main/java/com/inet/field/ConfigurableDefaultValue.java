package com.inet.field;

import javax.annotation.Nullable;

/**
 * {@link ConfigurableField} that supports default values.
 */
public interface ConfigurableDefaultValue
{
    /**
     * Set the default value of this field
     * @param defaultValue the default value as String
     */
    void setDefaultValue( @Nullable String defaultValue );
}
