package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

/**
 * Uses pixels as default unit.
 * Returns the error message if the font is outside the given range.
 *
 *
 */
public class AsyncFontSizeRangeValidator extends AsyncNumberRangeValidator {

    private AsyncFontSizeRangeValidator() {
        super( Integer.MIN_VALUE );
    }

    /**
     * Creates a validator for the range in twips.
     */
    public AsyncFontSizeRangeValidator( int min, int max ) {
        super( min, max );
    }

    /**
     * Creates a validator with a minimum in twips.
     */
    public AsyncFontSizeRangeValidator( int min ) {
        super( min );
    }

    /**
     * @param configItem the item to check
     *
     * @return the error message if the font is outside the given range.
     */
    @Override
    @SuppressWarnings("deprecation")
    public String check( ConfigProperty<Number> configItem ) {
        Number valueNumber = configItem.getValue();
        if( valueNumber == null ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.range.null", Msg.getThreadLocale() );
        }
        Unit unit = Unit.PIXEL; // default unit if no unit is specified
        int sizeInTwips = unit.getTwips( valueNumber.floatValue() );
        if( sizeInTwips < getMin() ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.range.min.twips", Msg.getThreadLocale(), getMin() );
        }
        if( sizeInTwips > getMax() ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.range.max.twips", Msg.getThreadLocale(), getMax() );
        }
        return null;

    }

}
