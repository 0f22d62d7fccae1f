package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ValueProperties;
import com.inet.report.i18n.Msg;

import java.util.Locale;

/**
 * Utils for rendering elements considering {@link ValueProperties}.
 *
 */
public class ValueRenderUtils extends FormulaEvaluator
{

    /**
     * Get format number of boolean.
     *
     * @return number of output format
     */
    public static int getBooleanFormatOutputType( ValueProperties element )
    {
        // The result is a format number for getBooleanString. Only 0 to 4 are valid there; a
        // formula result outside that range is not checked here.
        return evaluateInt( element.getBooleanFormatOutputTypeFormula(), element.getBooleanFormatOutputType(), ((Element)element).getField() );
    }

    /**
     * Allow to clip value in field.
     *
     * @return clip allowed
     */
    public static boolean isAllowFieldClipping( ValueProperties element )
    {
        return evaluateBoolean( element.getAllowFieldClippingFormula(), element.isAllowFieldClipping(), ((Element)element).getField() );
    }

    /**
     * Check if the element should be suppressed if its value is 0 (Zero).
     *
     * @return true if suppressed if zero
     */
    public static boolean isSuppressIfZero( ValueProperties element )
    {
        return evaluateBoolean( element.getSuppressIfZeroFormula(), element.getSuppressIfZero(), ((Element)element).getField() );
    }

    /**
     * Get order of date time.
     *
     * @return the order
     */
    public static int getDateTimeOrder( ValueProperties element )
    {
        return evaluateInt( element.getDateTimeOrderFormula(), element.getDateTimeOrder(), ((Element)element).getField() );
    }

    /**
     * Gets the separator string for date time.
     *
     * @return separator string.
     */
    public static String getDateTimeSeparator( ValueProperties element )
    {
        return evaluateString( element.getDateTimeSeparatorFormula(), element.getDateTimeSeparator(), ((Element)element).getField() );
    }

    /**
     * Gets the currency symbol type.
     *
     * @return symbol type
     */
    public static int getCurrencySymbolType( ValueProperties element )
    {
        return evaluateInt( element.getCurrencySymbolTypeFormula(), element.getCurrencySymbolType(), ((Element)element).getField() );
    }

    /**
     * Gets the string representation of a boolean value. If the format is not valid for boolean the
     * exception is thrown.
     * @param locale Used for the localisation of the output string.
     * @param format The output format of boolean value (0: True or False, 1: T or F, 2: Yes or No,
     *               3: Y or N, 4: 1 or 0)
     * @param value The boolean value for that the output should be generated.
     * @return The string representation of boolean.
     * @throws IllegalArgumentException If the format number is not valid.
     */
    public static String getBooleanString( Locale locale, int format, boolean value ) throws IllegalArgumentException
    {
        // Formats 0 to 3 are localized via Msg. Format 4 is always the literal "1" or "0",
        // whatever the locale.
        switch( format )
        {
            case 0:
                return (value ? Msg.getMsg( locale, "True" ) : Msg.getMsg( locale, "False" ));
            case 1:
                return (value ? Msg.getMsg( locale, "T" ) : Msg.getMsg( locale, "F" ));
            case 2:
                return (value ? Msg.getMsg( locale, "Yes" ) : Msg.getMsg( locale, "No" ));
            case 3:
                return (value ? Msg.getMsg( locale, "Y" ) : Msg.getMsg( locale, "N" ));
            case 4:
                return (value ? "1" : "0");
            default:
                // An unknown format number throws instead of falling back to a default text.
                throw new IllegalArgumentException( "Unknown boolean output format: " + format );
        }
    }
}
