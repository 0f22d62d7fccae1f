package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * An predefined implementation of {@link ConfigProperty} of String.
 */
public class SimpleTextProperty extends ConfigProperty<String>
{

    /**
     * This constructor is only for the serialization.
     */
    protected SimpleTextProperty()
    {
        //
    }

    /**
     * Initialize an simple text Property.
     *
     * @param configKey the key of the property
     */
    public SimpleTextProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String value )
    {
        // The string is stored unchanged, including null.
        setValue( value );
    }

    @Override
    public String getValueAsString()
    {
        return getValue();
    }

    @Override
    public String getDefaultValue()
    {
        // The default is the raw string of the config key.
        return getConfigKey().getDefault();
    }

}
