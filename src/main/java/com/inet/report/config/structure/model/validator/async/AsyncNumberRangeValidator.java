package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

/**
 * Returns an error message if the number is outside the given range.
 *
 *
 */
public class AsyncNumberRangeValidator implements ConfigValidator<Number> {

    private int max;
    private int min;

    private AsyncNumberRangeValidator() {
        max = Integer.MAX_VALUE;
        min = Integer.MIN_VALUE;
    }

    /**
     * Creates a validator for the range; the bounds are swapped if min is greater than max.
     */
    public AsyncNumberRangeValidator( int min, int max ) {
        if( min > max ) {
            int in = max;
            max = min;
            min = in;
        }
        this.max = max;
        this.min = min;
    }

    /**
     * Creates a validator with a minimum only.
     */
    public AsyncNumberRangeValidator( int min ) {
        this();
        this.min = min;
    }

    /**
     * @return the max
     */
    public int getMax() {
        return max;
    }

    /**
     * @return the min
     */
    public int getMin() {
        return min;
    }

    @Override
    public String check( final ConfigProperty<Number> prop ) {
        Number valueNumber = prop.getValue();
        if( valueNumber == null ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.empty", Msg.getThreadLocale() );
        }
        long value = valueNumber.longValue();
        if( value < min ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.range.min", Msg.getThreadLocale(), min );
        }
        if( value > max ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.range.max", Msg.getThreadLocale(), max );
        }
        return null;
    }

}
