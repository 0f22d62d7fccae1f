/*
 * Keeps a select-list property's value as a Number and converts text with Integer.valueOf, both
 * for values the user enters and for the config key's default. getValueAsString gives back the
 * number's toString, or null when nothing is set.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * An Implementation of {@link ConfigProperty} which contains Int-Options.
 */
public class SelectConfigPropertyNumber extends SelectConfigProperty<Number>
{

    /**
     * Initialize an Select-List.
     *
     * @param configKey the key
     */
    public SelectConfigPropertyNumber( ConfigKey configKey )
    {
        super( configKey );
    }

    /**
     * This constructor is only for the serialization.
     */
    @SuppressWarnings("unused")
    private SelectConfigPropertyNumber()
    {
        super( null );
    }

    @Override
    public void setStringValue( String value ) throws InvalidTypeException
    {
        try
        {
            // Only whole numbers within int range parse: "42" stores Integer 42, while "1.5"
            // fails.
            setValue( Integer.valueOf( value ) );
        }
        catch( NumberFormatException e )
        {
            // Any text that does not parse, null included, becomes a type error with this message
            // key instead of a NumberFormatException.
            throw new InvalidTypeException( "error.type.number" );
        }
    }

    @Override
    public String getValueAsString()
    {
        Number value = getValue();
        if( value == null )
        {
            return null;
        }
        return value.toString();
    }

    @Override
    public Number getDefaultValue()
    {
        String def = getConfigKey().getDefault();
        if( def != null )
        {
            try
            {
                return Integer.valueOf( def );
            }
            catch( NumberFormatException e )
            {
                // A default that is not an integer yields no default rather than an exception.
                return null;
            }
        }
        else
        {
            return null;
        }
    }
}
