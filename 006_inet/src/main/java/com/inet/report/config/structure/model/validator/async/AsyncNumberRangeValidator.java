package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

/**
 * Checks if the entered number value is in the specified Range. The value is compared via {@link Number#longValue()}.
 */
public class AsyncNumberRangeValidator implements ConfigValidator<Number>
{
    /**
     * Bounds are int, but checks use longValue, so long values outside int range are compared
     * correctly.
     */
    private int min = Integer.MIN_VALUE;

    private int max = Integer.MAX_VALUE;

    /**
     * Default constructor only for the serialization.
     */
    @SuppressWarnings("unused")
    private AsyncNumberRangeValidator()
    {
        // nothing to do
    }

    /**
     * with any range. The min value can be higher than the max value. In this case they will be switched
     * 
     * @param min minimal value
     * @param max maximal value
     */
    public AsyncNumberRangeValidator( int min, int max )
    {
        // swap
        if( min > max )
        {
            // Swapping makes min never greater than max; for example (10, 5) becomes the range 5
            // to 10.
            int temp = min;
            min = max;
            max = temp;
        }
        this.min = min;
        this.max = max;
    }

    /**
     * with any range. The max value is just at the max range of int
     * 
     * @param min minimal value
     */
    public AsyncNumberRangeValidator( int min )
    {
        // max stays Integer.MAX_VALUE, so only the lower bound applies.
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

    /**
     * Checks if the value of the property is in the specified range
     */
    @SuppressWarnings("deprecation")
    @Override
    public String check( ConfigProperty<Number> property )
    {
        // Fractional values are cut by longValue, so 4.9 counts as 4 against min 5 and fails.
        Number value = property.getValue();
        if( value == null )
        {
            // Null is reported as an error, not skipped.
            return MsgAdmin.getInstance().getMsg( "error.validator.range.null", Msg.getThreadLocale() );
        }
        else if( value.longValue() < min )
        {
            return MsgAdmin.getInstance().getMsg( "error.validator.range.min", Msg.getThreadLocale(), Integer.valueOf( min ) );
        }
        else if( value.longValue() > max )
        {
            return MsgAdmin.getInstance().getMsg( "error.validator.range.max", Msg.getThreadLocale(), Integer.valueOf( max ) );
        }
        // Null means the value is inside the range, with both bounds included.
        return null;
    }

}
