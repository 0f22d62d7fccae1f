package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * validates a float value, converted from pixels to the nearest integer twips, in a twips range
 */
public class FontSizeRangeValidator extends NumberRangeValidator {

    /**
     * Constructor for register
     */
    private FontSizeRangeValidator()
    {
        super( Integer.MIN_VALUE );
    }

    /**
     * Create a validator with the given range
     * @param min in twips
     * @param max in twips
     */
    public FontSizeRangeValidator(int min, int max)
    {
        super( min, max );
    }

    /**
     * Create a validator with given minimum value
     * @param min in twips
     */
    public FontSizeRangeValidator(int min)
    {
        super( min );
    }

    @Override
    public ValidationResult check( ConfigProperty<Number> property )
    {
        Number value = property.getValue();
        if( value == null )
        {
            return (new ValidationResult( "error.validator.range.null" ));
        }
        float valueInPt = value.floatValue();
        int valueInTwips = Unit.PIXEL.getTwips( valueInPt );
        if( valueInTwips < getMin() )
        {
            return (new ValidationResult( "error.validator.range.min.twips", getMin(),
                                          valueInTwips ));
        }
        if( valueInTwips > getMax() )
        {
            return ( new ValidationResult( "error.validator.range.max.twips", getMax(),
                    valueInTwips ) );
        }
        return null;
    }

}
