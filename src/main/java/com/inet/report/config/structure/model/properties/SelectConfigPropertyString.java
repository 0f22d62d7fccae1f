package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * This class class represents key/value configuration property Reference object which has a drop down list as a GUI.
 * 
 */
public class SelectConfigPropertyString extends SelectConfigProperty<String>
{

    /**
     * @see SelectConfigProperty#SelectConfigProperty(ConfigKey)
     * 
     * @param configKey
     *            key
     */
    public SelectConfigPropertyString( ConfigKey configKey )
    {
        super( configKey );
    }

    /**
     * Built with a null key, so getDefaultValue would fail on such an instance.
     */
    private SelectConfigPropertyString()
    {
        super( null );
    }

    @Override
    public void setStringValue( String stringValue ) throws InvalidTypeException
    {
        // Any string is accepted, including one that matches no option, since the options are not
        // checked here.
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
        String defaultStringValue = getConfigKey().getDefault();
        // The key's default text is returned unchanged, including null.
        return defaultStringValue;
    }

}
