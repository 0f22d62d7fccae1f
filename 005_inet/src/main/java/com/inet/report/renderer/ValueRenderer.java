package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ValueProperties;
import com.inet.report.i18n.MessageBundle;

import java.util.Locale;

/**
 * Helper class for rendering values
 */
public class ValueRenderer extends FormulaEvaluator {

    /**
     * @param vp
     *            ValueProperties
     * @return the output type for boolean outputs.
     */
    public static int getBooleanFormatOutputType( ValueProperties vp ) {
        return evaluateInt( vp.getBooleanFormatOutputTypeFormula(), vp.getBooleanFormatOutputType(), ( (Element)vp ).getField() );
    }

    /**
     * @param vp
     *            ValueProperties
     * @return allow field clipping for numbers
     */
    public static boolean isAllowFieldClipping( ValueProperties vp ) {
        return evaluateBoolean( vp.getAllowFieldClippingFormula(), vp.isAllowFieldClipping(), ( (Element)vp ).getField() );
    }

    /**
     * @param vp
     *            ValueProperties
     * @return suppress numbers with zero value
     */
    public static boolean isSuppressIfZero( ValueProperties vp ) {
        return evaluateBoolean( vp.getSuppressIfZeroFormula(), vp.getSuppressIfZero(), ( (Element)vp ).getField() );
    }

    /**
     * @param vp
     *            ValueProperties
     * @return order of year month day for include time time element
     */
    public static int getDateTimeOrder( ValueProperties vp ) {
        return evaluateInt( vp.getDateTimeOrderFormula(), vp.getDateTimeOrder(), ( (Element)vp ).getField() );
    }

    /**
     * @param vp
     *            ValueProperties
     * @return text separator between the date and the time value.
     */
    public static String getDateTimeSeparator( ValueProperties vp ) {
        return evaluateString( vp.getDateTimeSeparatorFormula(), vp.getDateTimeSeparator(), ( (Element)vp ).getField() );
    }

    /**
     * @param vp
     *            ValueProperties
     * @return Currency Symbol for Numbers
     */
    public static int getCurrencySymbolType( ValueProperties vp ) {
        return evaluateInt( vp.getCurrencySymbolTypeFormula(), vp.getCurrencySymbolType(), ( (Element)vp ).getField() );
    }

    /**
     * Format the given boolean value to a string.
     *
     * @param loc
     *            Locale
     * @param booleanOutputType
     *            output type
     * @param f
     *            the boolean value
     * @return the string
     * @throws IllegalArgumentException
     *             if the boolean output format is not valid
     */
    public static String formatBoolean( Locale loc, int booleanOutputType, boolean f ) throws IllegalArgumentException {
        // Messages come from the locale's bundle for codes 0 to 3; code 4 is locale independent.
        switch( booleanOutputType ) {
            case 0: // True / False
                return f ? MessageBundle.getMessage( loc, "True" ) : MessageBundle.getMessage( loc, "False" );
            case 1: // T / F
                return f ? MessageBundle.getMessage( loc, "T" ) : MessageBundle.getMessage( loc, "F" );
            case 2: // Yes / No
                return f ? MessageBundle.getMessage( loc, "Yes" ) : MessageBundle.getMessage( loc, "No" );
            case 3: // Y / N
                return f ? MessageBundle.getMessage( loc, "Y" ) : MessageBundle.getMessage( loc, "N" );
            case 4: // 1 / 0
                return f ? "1" : "0";
            default:
                throw new IllegalArgumentException( "Unknown boolean output format: " + booleanOutputType );
        }
    }

}
