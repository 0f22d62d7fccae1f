/*
 * Number property whose values, parsed or default, are always held as Double, so any decimal text
 * is accepted, not only integers.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * A number textfield based property for float numbers.
 */
public class FloatNumberProperty extends NumberProperty
{

    private FloatNumberProperty()
    {
        super( null );

    }

    public FloatNumberProperty( ConfigKey key )
    {
        super( key );
    }

    public FloatNumberProperty( ConfigKey key, ClientValidator<Number> validator )
    {
        super( key, validator );
    }

    /**
     * @see com.inet.report.config.structure.model.properties.NumberProperty#setStringValue(java.lang.String)
     */
    @Override
    public void setStringValue( String newValue ) throws InvalidTypeException
    {
        // A null clears the stored value, so getValue falls back to getDefaultValue; an empty
        // string is not treated as null here and fails to parse.
        if( newValue == null )
        {
            setValue( null );
        }
        else
        {
            try
            {
                // Integer text is widened too: "3" is stored as 3.0 and later written back as
                // "3.0".
                setValue( Double.valueOf( newValue ) );
            }
            catch( NumberFormatException e )
            {
                // Any unparseable text, including "", surfaces as this type error instead of a
                // NumberFormatException.
                throw new InvalidTypeException( "error.type.number" );
            }
        }
    }

    /**
     * @see com.inet.report.config.structure.model.properties.NumberProperty#getDefaultValue()
     */
    @Override
    public Number getDefaultValue()
    {
        String defaultValue = getConfigKey().getDefault();
        if( defaultValue != null )
        {
            try
            {
                return Double.valueOf( defaultValue );
            }
            catch( NumberFormatException e )
            {
                // A key default that is not a number yields null instead of an exception, so
                // getValue returns null.
                return null;
            }
        }
        return null;
    }

}
