package com.inet.report.chart.jfree;

import com.inet.report.ChartFormatProperties;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Implements a wrapper around a {@link DecimalFormat}.
 */
public class ChartNumberFormat extends NumberFormat {

    private final DecimalFormat decimalFormat;
    private final ChartFormatProperties formatProperties;
    private final int formatType;

    /**
     * Creates a new instance for the given format type and locale. For the currency types the prefix and suffix
     * are taken from the currency format of the given locale.
     * @param formatType the format type
     * @param locale the locale
     */
    public ChartNumberFormat( int formatType, Locale locale ) {
        // For an unknown format type, decimalFormat stays null, and formatting later throws.
        decimalFormat = createDecimalFormat( formatType, locale );
        this.formatType = formatType;
        formatProperties = null;
        // Types 3, 4, 11 and 12 are currency variants, so they take their prefixes and suffixes
        // from the locale currency format while keeping the digit pattern of their base type.
        if( formatType == 12 || formatType == 3 || formatType == 11 || formatType == 4 ) {

            DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance( locale );
            decimalFormat.setPositivePrefix( formatter.getPositivePrefix() );
            decimalFormat.setPositiveSuffix( formatter.getPositiveSuffix() );
            decimalFormat.setNegativePrefix( formatter.getNegativePrefix() );
            decimalFormat.setNegativeSuffix( formatter.getNegativeSuffix() );
        }
    }

    /**
     * Creates a new instance which formats with the given format properties.
     * @param fp the format properties
     */
    public ChartNumberFormat( ChartFormatProperties fp ) {
        // Type 8 formats only through the properties; decimalFormat stays null and is never used
        // for this type.
        formatType = 8;
        formatProperties = fp;
        decimalFormat = null;
    }   
    
    /**
     * Return the format type given at the constructor.
     * @return format type
     */
    public int getFormatType() {
        return formatType;
    }
    
    /**
     * If this instance was created with format properties this returns the
     * given formatting properties. Otherwise it returns <code>null</code>
     * @return the format properties or <code>null</code>
     */
    public ChartFormatProperties getFormatProperties() {
        return formatProperties;
    }

    /**
     * @see java.text.NumberFormat#parse(java.lang.String,java.text.ParsePosition)
     */
    @Override
    public Number parse( String text, ParsePosition parsePosition ) {

        // Charts only format numbers, so parsing is rejected with an exception.
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * @see java.text.NumberFormat#format(double,java.lang.StringBuffer,java.text.FieldPosition)
     */
    @Override
    public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos ) {

        return formatValue( number, toAppendTo, pos );
    }

    /**
     * @see java.text.NumberFormat#format(long,java.lang.StringBuffer,java.text.FieldPosition)
     */
    @Override
    public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos ) {

        // A long is widened to double here, so values above 2^53 can lose precision.
        return formatValue( number, toAppendTo, pos );
    }

    /**
     * Creates a {@link DecimalFormat} for the given type and locale.
     * 
     * @param formatType the type
     * @param locale the locale
     * @return the new format instance, or <code>null</code> for an unknown type
     */
    private static final DecimalFormat createDecimalFormat( int formatType, Locale locale ) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols( locale );
        DecimalFormat decimalFormat = null;
        switch( formatType ) {
            case 0:
            case 3:
                decimalFormat = new DecimalFormat( "##,###,###,###", symbols );
                break;

            case 1:
                decimalFormat = new DecimalFormat( "##,###,###,##0.0", symbols );
                break;

            case 2:
            case 4:
                decimalFormat = new DecimalFormat( "##,###,###,##0.00", symbols );
                break;

            case 5:
                decimalFormat = new DecimalFormat( "##,###,###,###%", symbols );
                break;

            case 6:
                decimalFormat = new DecimalFormat( "##,###,###,##0.0%", symbols );
                break;

            case 7:
                decimalFormat = new DecimalFormat( "##,###,###,##0.00%", symbols );
                break;

            case 9:
            case 11:
                decimalFormat = new DecimalFormat( "##,###,###,###", symbols );
                break;

            case 10:
            case 12:
                decimalFormat = new DecimalFormat( "##,###,###,###", symbols );
                break;

            case 13:
                String customFormat = "##,###,###,##0.#######";
                decimalFormat = new DecimalFormat( customFormat, symbols );

                break;

            default:
                break;
        }

        return decimalFormat;
    }

    /**
     * Formats the value.
     * 
     * @param value the value
     * @param buffer a buffer to write the string to
     * @param position see {@link DecimalFormat}
     * @return the given buffer
     */
    private StringBuffer formatValue( double value, StringBuffer buffer, FieldPosition position ) {

        switch( formatType ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
                decimalFormat.format( value, buffer, position );
                break;
            case 5:
            case 6:
            case 7:
                decimalFormat.format( value, buffer, position );
                break;
            case 9:
            case 11:
                // Thousands get the suffix " K", so 12500 gives "13 K" because the pattern has no
                // fraction digits.
                decimalFormat.format( value / 1000, buffer, position );
                buffer.append( " " + "K" );
                break;
            case 10:
            case 12:
                // Millions get the suffix " M", so 2500000 gives "2 M" after the pattern rounds
                // 2.5 half-even.
                decimalFormat.format( value / 1000000, buffer, position );
                buffer.append( " " + "M" );
                break;
            case 8:
                buffer.append( formatProperties.formatElement( new Double(value) ) );
                break;
        }
        return buffer;
    }
}
