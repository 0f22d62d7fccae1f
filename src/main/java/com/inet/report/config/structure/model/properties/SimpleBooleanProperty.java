package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * @see ConfigProperty
 */
public class SimpleBooleanProperty extends ConfigProperty<Boolean>
{

    private SimpleBooleanProperty()
    {
    }

    /**
     * Creates a new instance
     * 
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     */
    public SimpleBooleanProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String stringValue )
    {
        if( stringValue != null )
        {
            // Any text other than "true", ignoring case, becomes false, so "yes" and "1" both
            // store false.
            setValue( Boolean.valueOf( stringValue ) );
        }
        else
        {
            setValue( null );
        }
    }

    @Override
    public String getValueAsString()
    {
        Boolean value = getValue();
        if( value == null )
        {
            return null;
        }
        return value.toString();
    }

    @Override
    public Boolean getDefaultValue()
    {
        String defaultStringValue = getConfigKey().getDefault();
        // A missing default gives false rather than null, because Boolean.valueOf treats null as
        // false.
        Boolean valueBoolean = Boolean.valueOf( defaultStringValue );

        return valueBoolean;
    }

}
