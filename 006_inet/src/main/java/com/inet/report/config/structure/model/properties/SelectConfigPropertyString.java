package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * An Implementation of {@link ConfigProperty} which contains String-Options.
 */
public class SelectConfigPropertyString extends SelectConfigProperty<String>
{

    /**
     * Initialize an Select-List.
     *
     * @param configKey the key
     */
    public SelectConfigPropertyString( ConfigKey configKey )
    {
        super( configKey );
    }

    /**
     * This constructor is only for the serialization.
     */
    @SuppressWarnings("unused")
    private SelectConfigPropertyString()
    {
        // Passes a null key, so getDefaultValue would fail on an instance made this way.
        super( null );
    }

    @Override
    public void setStringValue( String value )
        throws InvalidTypeException
    {
        // Not checked against the options; a value outside them is stored as is.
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
