package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.validator.client.ClientValidator;

/**
 * A number textfield based property.
 */
public class NumberProperty extends ConfigProperty<Number>
{

    /**
     * GWT/ Serialisation
     */
    @SuppressWarnings("unused")
    private NumberProperty()
    {
        // Leaves the key null until deserialization.
        super();
    }

    public NumberProperty( ConfigKey key )
    {
        super( key );
    }

    /**
     * @param key is the key of associated model property of this property.
     * @param validator has all the client side checks this property have to pass.
     */
    public NumberProperty( ConfigKey key, ClientValidator<Number> validator )
    {
        super( key );
        if( validator != null )
        {
            this.addClientValidator( validator );
        }
    }

    /**
     * @see com.inet.report.config.structure.model.properties.ConfigProperty#getValueAsString()
     */
    @Override
    public String getValueAsString()
    {
        Number n = getValue();
        if( n == null )
        {
            return null;
        }
        return n.toString();
    }

    @Override
    public void setStringValue( String newValue ) throws InvalidTypeException
    {
        // Empty text counts as "no value" and falls back to the default.
        if( newValue == null || newValue.isEmpty() )
        {
            setValue( null );
        }
        else
        {
            try
            {
                // Integer is tried first, so "5" stays an Integer and only text such as "5.5" or
                // values outside int range become Double.
                setValue( Integer.valueOf( newValue ) );
            }
            catch( NumberFormatException e1 )
            {
                try
                {
                    // Is it double or float?
                    setValue( Double.valueOf( newValue ) );
                }
                catch( NumberFormatException e2 )
                {
                    throw new InvalidTypeException( "error.type.number" );
                }
            }
        }
    }

    /**
     * @see com.inet.report.config.structure.model.properties.ConfigProperty#getDefaultValue()
     */
    @Override
    public Number getDefaultValue()
    {
        // property have a default value!
        String defaultValue = getConfigKey().getDefault();
        if( defaultValue != null )
        {
            try
            {
                // Defaults parse only as Integer; a decimal default such as "1.5" yields null.
                return Integer.valueOf( defaultValue );
            }
            catch( NumberFormatException e2 )
            {
                return null;
            }
        }
        return null;
    }

}
