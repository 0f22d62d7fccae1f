/*
 * Holds a numeric configuration value and converts it to and from text. setStringValue turns input
 * into an Integer where it can, falls back to a Double, and clears the value on null or empty
 * input. getValueAsString renders the stored Number with toString. The default comes from the
 * config key's default string, which is read as an Integer only.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * @see ConfigProperty
 */
public class NumberProperty extends ConfigProperty<Number>
{

    private NumberProperty()
    {
    }

    /**
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     */
    public NumberProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    /**
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     * @param clientValidator
     *            A client validator.
     */
    public NumberProperty( ConfigKey configKey, ClientValidator<Number> clientValidator )
    {
        super( configKey );
        // A null validator is skipped, so this constructor then behaves like the single-argument
        // one.
        if( clientValidator != null )
            addClientValidator( clientValidator );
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
    public void setStringValue( String stringValue ) throws InvalidTypeException
    {
        if( stringValue != null && !stringValue.isEmpty() )
        {
            try
            {
                // "12" is stored as Integer 12, while "1.5" or "3000000000" fail the int parse and
                // reach the Double branch.
                setValue( Integer.valueOf( stringValue ) );
            }
            catch( NumberFormatException e )
            {
                try
                {
                    setValue( Double.valueOf( stringValue ) );
                }
                catch( NumberFormatException e2 )
                {
                    // Input such as "abc" fails both parses, and the error carries a message key
                    // rather than the offending text.
                    throw new InvalidTypeException( "error.type.number" );
                }
            }
        }
        else
        {
            // An empty string is treated the same as null and clears the value.
            setValue( null );
        }
    }

    @Override
    public Number getDefaultValue()
    {
        String defaultStringValue = getConfigKey().getDefault();

        if( defaultStringValue != null )
        {
            try
            {
                // A default of "30" yields 30, but "2.5" fails the int parse and falls through to
                // null.
                return Integer.valueOf( defaultStringValue );
            }
            catch( NumberFormatException ex )
            {
                // ignore
            }
        }

        return null;
    }

}
