/*
 * A drop-down property whose values are Numbers, with the option list kept by
 * SelectConfigProperty. Text input is parsed as an Integer only, with no Double fallback as in
 * NumberProperty. The default is parsed the same way and becomes null when it does not parse.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

/**
 * This class class represents key/value configuration property Reference object which has a drop down list as a GUI.
 * 
 */
public class SelectConfigPropertyNumber extends SelectConfigProperty<Number>
{

    /**
     * @see SelectConfigProperty#SelectConfigProperty(ConfigKey)
     * 
     * @param configKey
     *            key
     */
    public SelectConfigPropertyNumber( ConfigKey configKey )
    {
        super( configKey );
    }

    private SelectConfigPropertyNumber()
    {
        super( null );
    }

    @Override
    public void setStringValue( String stringValue ) throws InvalidTypeException
    {
        try
        {
            // Integer.valueOf rejects "1.5", "" and null with NumberFormatException, so each of
            // these is reported as InvalidTypeException rather than clearing the value.
            setValue( Integer.valueOf( stringValue ) );
        }
        catch( NumberFormatException e )
        {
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
        String defaultStringValue = getConfigKey().getDefault();

        if( defaultStringValue != null )
        {
            try
            {
                // A default of "30" gives 30, while a missing or non-integer default gives null.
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
