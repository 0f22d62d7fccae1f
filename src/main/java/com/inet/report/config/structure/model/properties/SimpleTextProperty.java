package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * @see ConfigProperty
 */
public class SimpleTextProperty extends ConfigProperty<String>
{

    protected SimpleTextProperty()
    {
    }

    /**
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     */
    public SimpleTextProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String stringValue )
    {
        // The value is kept as plain text, so the string form matches the value exactly.
        setValue( stringValue );
    }

    @Override
    public String getValueAsString()
    {
        return getValue();
    }

    @Override
    public String getDefaultValue()
    {
        // The default is the key's default text, returned as is, which may be null.
        return getConfigKey().getDefault();
    }

}
