package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * validates a Number value in a range
 */
public class NumberRangeValidator implements ClientValidator<Number> {

    private int min = Integer.MIN_VALUE;

    private int max = Integer.MAX_VALUE;

    /**
     * Constructor for register
     */
    private NumberRangeValidator()
    {
    }

    /**
     * Create a validator with the given range
     * @param min the minimal value
     * @param max the maximal value
     */
    public NumberRangeValidator(int min, int max)
    {
        if( min > max )
        {
            final int swap = min;
            min = max;
            max = swap;
        }
        this.min = min;
        this.max = max;
    }

    /**
     * Create a validator with given minimum value
     * @param min the minimal value
     */
    public NumberRangeValidator(int min)
    {
        this.min = min;
    }

    /**
     * @return the maximal value
     */
    public int getMax()
    {
        return max;
    }

    /**
     * @return the minimal value
     */
    public int getMin()
    {
        return min;
    }

    @Override
    public ValidationResult check( ConfigProperty<Number> property )
    {
        final Number value = property.getValue();
        if( value == null )
        {
            return (new ValidationResult( "error.validator.range.null" ));
        }
        if( value.longValue() < min )
        {
            return ( new ValidationResult( "error.validator.range.min", min ) );
        }
        if( value.longValue() > max )
        {
            return ( new ValidationResult( "error.validator.range.max", max ) );
        }
        return null;
    }

}
