package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * An predefined implementation of {@link ConfigProperty} of boolean used with checkboxes only.
 */
public class SimpleBooleanProperty extends ConfigProperty<Boolean>
{

    /**
     * Hidden default constructor for serialisation.
     */
    @SuppressWarnings("unused")
    private SimpleBooleanProperty()
    {
        //
    }

    /**
     * Initialize an simple boolean Property.
     *
     * @param configKey the key of the property
     */
    public SimpleBooleanProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public void setStringValue( String value )
    {
        // Null is kept as null rather than read as false, so an unset value stays unset.
        if( value != null )
        {
            // Any text other than "true" in any case, such as "yes", becomes false.
            setValue( Boolean.valueOf( value ) );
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
        // A missing default gives false, not null, unlike setStringValue.
        return Boolean.valueOf( getConfigKey().getDefault() );
    }

}
