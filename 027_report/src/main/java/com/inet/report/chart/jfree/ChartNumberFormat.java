package com.inet.report.chart.jfree;

import com.inet.report.ChartFormatProperties;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * This class wraps the DecimalFormat class. Only the methods which will be used are supported here.
 */
public final class ChartNumberFormat extends NumberFormat {

    private final DecimalFormat decimalFormat;
    private final ChartFormatProperties properties;
    private final int formatType;

    /**
     * Creates a DecimalFormat based on the specified format type and installs the current locale.
     * 
     * @param formatType The format type.
     * @param locale The locale.
     */
    public ChartNumberFormat( int formatType, Locale locale ) {
        decimalFormat = createDecimalFormat( formatType, locale );
        this.formatType = formatType;
        properties = null;
        // These types take the locale's currency prefixes and suffixes: for example, type 4 gives
        // two decimals with the currency sign.
        if( formatType == 12 || formatType == 3 || formatType == 11 || formatType == 4 ) {
            DecimalFormat df = (DecimalFormat)DecimalFormat.getCurrencyInstance( locale );
            decimalFormat.setPositivePrefix( df.getPositivePrefix() );
            decimalFormat.setPositiveSuffix( df.getPositiveSuffix() );
            decimalFormat.setNegativePrefix( df.getNegativePrefix() );
            decimalFormat.setNegativeSuffix( df.getNegativeSuffix() );
        }
    }

    /**
     * Creates a format that delegates to the specified format properties.
     * 
     * @param properties The format properties.
     */
    public ChartNumberFormat( ChartFormatProperties properties ) {
        // Type 8 leaves decimalFormat null; formatDouble sends only that type to the properties.
        formatType = 8;
        this.properties = properties;
        decimalFormat = null;
    }

    /**
     * @return the format type.
     */
    public final int getFormatType() {
        return formatType;
    }

    /**
     * @return The format propertes.
     */
    public final ChartFormatProperties getProperties() {
        return properties;
    }

    /**
     * @see java.text.NumberFormat#parse(java.lang.String, java.text.ParsePosition)
     */
    public final Number parse( String source, ParsePosition parsePosition ) {
        // Parsing is not supported; this format only writes numbers.
        throw new RuntimeException( "Method not implemented." );
    }

    /**
     * @see java.text.NumberFormat#format(double, java.lang.StringBuffer, java.text.FieldPosition)
     */
    public final StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos ) {
        return formatDouble( number, toAppendTo, pos );
    }

    /**
     * @see java.text.NumberFormat#format(long, java.lang.StringBuffer, java.text.FieldPosition)
     */
    public final StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos ) {
        // long values are formatted as double, so values above 2^53 may lose precision.
        return formatDouble( number, toAppendTo, pos );
    }

    /**
     * Creates an appropriate DecimalFormat for the format type.
     * 
     * @param formatType The format type.
     * @param locale The locale.
     * @return DecimalFormat for the passed formatType, or null for an unknown format type.
     */
    private static final DecimalFormat createDecimalFormat( int formatType, Locale locale ) {
        DecimalFormat format = null;
        DecimalFormatSymbols dfs = new DecimalFormatSymbols( locale );
        switch( formatType ) {
            case 0:
            case 3:
                format = new DecimalFormat( "##,###,###,###", dfs );
                break;
            case 1:
                format = new DecimalFormat( "##,###,###,##0.0", dfs );
                break;
            case 2:
            case 4:
                format = new DecimalFormat( "##,###,###,##0.00", dfs );
                break;
            case 5:
                format = new DecimalFormat( "##,###,###,###%", dfs );
                break;
            case 6:
                format = new DecimalFormat( "##,###,###,##0.0%", dfs );
                break;
            case 7:
                format = new DecimalFormat( "##,###,###,##0.00%", dfs );
                break;
            case 13:
                format = new DecimalFormat( "##,###,###,##0.#######", dfs );
                break;
            case 9:
            case 11:
            case 10:
            case 12:
                format = new DecimalFormat( "##,###,###,###", dfs );
                break;
            // Unknown types return null, and formatting with them then leaves the buffer
            // unchanged.
            default:
        }
        return format;
    }

    /**
     * Formats the double based on the format type.
     * 
     * @param number the value to format
     * @param toApp the buffer to append to
     * @param pos the field position
     * @return the correct StringBuffer.
     */
    private StringBuffer formatDouble( double number, StringBuffer toApp, FieldPosition pos ) {
        switch( formatType ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
                decimalFormat.format( number, toApp, pos );
                break;
            case 5:
            case 6:
            case 7:
                decimalFormat.format( number, toApp, pos );
                break;
            case 8:
                toApp.append( properties.formatElement( new Double( number ) ) );
                break;
            case 9:
            case 11:
                // Thousands scaling: 12500 with the integer pattern of type 9 gives "12 K";
                // rounding follows DecimalFormat's half-even mode.
                decimalFormat.format( number / 1000.0, toApp, pos );
                toApp.append( " K" );
                break;
            case 10:
            case 12:
                // Millions scaling: 2500000 gives "2 M" under half-even rounding.
                decimalFormat.format( number / 1000000.0, toApp, pos );
                toApp.append( " M" );
                break;
            default:
        }
        return toApp;
    }
}
