package com.inet.report.util;

import com.inet.report.FormulaRange;

import java.text.SimpleDateFormat;

/**
 * Utils to format a Value into a User Readable String or a debug String
 *
 */
public class ValueFormatter
{
    /**
     * Hidden constructor
     */
    private ValueFormatter()
    {
        // no constructor
    }

    /**
     * Format each value of an array with quotes.
     * 
     * @param val the values
     * @param valKind valueFormat
     * @return an array of String
     */
    public static String[] toStringArray( Object[] val, int valKind )
    {
        if( val == null )
        {
            return new String[0];
        }
        String[] para = new String[val.length];
        for( int i = 0; i < val.length; i++ )
        {
            para[i] = formatValueWithQuotes( val[i], valKind, true );
        }
        return para;
    }

    /**
     * Format a sample value of the datatype.
     * 
     * @param val not used
     * @param nativeDataType the datatype
     * @return a formated String representation of a sample value
     */
    public static String formatValue( Object val, int nativeDataType )
    {
        Object sample = "";
        // % 128 drops the compact flag 0x80. The val argument is ignored, and only a sample of the
        // type is formatted.
        switch( nativeDataType % 128 )
        {
            case 6:
            case 7:
                sample = new Double( 0.0 );
                break;
            case 8:
                sample = Boolean.TRUE;
                break;
            case 9:
                sample = new java.sql.Date( System.currentTimeMillis() );
                break;
            case 10:
                sample = new java.sql.Timestamp( System.currentTimeMillis() );
                break;
            case 11:
                sample = "";
                sample = new String( ( String )sample );
                break;
            // Time falls through to the default break, so it ends the same way.
            case 15:
                sample = new java.sql.Time( System.currentTimeMillis() );
            default:
                break;
        }
        return formatPlain( sample, nativeDataType );
    }

    /**
     * Format a value - will be used as result to display to a user
     * 
     * @param val the value
     * @param valKind the datatype
     * @return a formated String representation of the value
     */
    public static String formatPlain( Object val, int valKind )
    {
        return formatValueWithQuotes( val, valKind, false );
    }

    /**
     * Format a value.
     * 
     * @param val the value
     * @param valKind the datatype
     * @return a formated String representation of the value
     */
    public static String formatValueWithQuotes( Object val, int valKind, boolean parsable )
    {
        String defText = "";
        if( val instanceof java.util.Date )
        {
            SimpleDateFormat format;
            // Dates of other kinds give an empty string.
            switch( valKind % 128 )
            {
                case 9:
                case 265:
                    format = new SimpleDateFormat( "yyyy, MM, dd" );
                    defText = "Date(" + format.format( val ) + ")";
                    break;
                case 10:
                case 266:
                    format = new SimpleDateFormat( "H, m, s" );
                    defText = "Time(" + format.format( val ) + ")";
                    break;
                case 15:
                case 271:
                    format = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
                    defText = "DateTime(" + format.format( val ) + ")";
                    break;
            }
            return defText;
        }

        if( val instanceof Object[] )
        {
            Object[] valArray = ( Object[] )val;
            StringBuffer buffer = new StringBuffer( "[" );
            for( int i = 0; i < valArray.length; i++ )
            {
                Object obj = valArray[i];
                if( i != 0 )
                {
                    buffer.append( "," );
                }
                buffer.append( formatValueWithQuotes( obj, valKind, true ) );
            }
            buffer.append( "]" );
            return buffer.toString();
        }
        if( val instanceof String )
        {
            // Single quotes are doubled. For example, it's becomes 'it''s'. Strings are always
            // quoted, whatever parsable is.
            String text = ( ( String )val ).replace( "\'", "''" );
            return '\'' + text + '\'';

        }
        if( val instanceof FormulaRange )
        {
            FormulaRange range = ( FormulaRange )val;
            if( range.getFrom() == null )
            {
                // A range with no lower bound prints as " upto 5". When the upper limit is
                // excluded, it prints as " upto_ 5".
                String text = " upto" + ( range.isHighLimitIncluded() ? " " : "_ " );
                return text
                        + formatValueWithQuotes( range.getTo(), valKind % 128, parsable || range.getTo() instanceof String );
            }
            if( range.getTo() == null )
            {
                String text = " upfrom" + ( range.isLowLimitIncluded() ? " " : "_ " );
                return text
                        + formatValueWithQuotes( range.getFrom(), valKind % 128, parsable
                                || range.getFrom() instanceof String );
            }
            // With both bounds, "1 to 5" is inclusive on both sides, and "1 _to_ 5" is exclusive
            // on both sides.
            String text = ( range.isLowLimitIncluded() ? " " : " _" ) + "to" + ( range.isHighLimitIncluded() ? " " : "_ " );
            return formatValueWithQuotes( range.getFrom(), valKind % 128, parsable || range.getFrom() instanceof String )
                    + text
                    + formatValueWithQuotes( range.getTo(), valKind % 128, parsable || range.getTo() instanceof String );

        }

        if( val instanceof byte[] )
        {
            return BinaryCodec.encode( ( ( byte[] )val ) );
        }

        // null becomes the text "null".
        return String.valueOf( val );
    }

    /**
     * Format a value to be displayed to the user
     * 
     * @param data the data
     * @param nativeDataType the datatype required to format
     * @return the formated String
     */
    public static String formatForDisplay( Object data, int nativeDataType )
    {
        if( data instanceof Object[] )
        {
            Object[] multiValue = ( Object[] )data;
            if( multiValue.length == 0 )
            {
                // An empty array shows a bracketed sample of the type, for example "[ 0.0 ]".
                return "[ " + formatValue( data, nativeDataType ) + " ]";
            }
            return formatPlain( multiValue, nativeDataType );
        }
        else if( data != null )
        {
            return formatPlain( data, nativeDataType );
        }
        return formatValue( data, nativeDataType );
    }

    /**
     * Test if the ExtendedFormat flag is set
     * 
     * @param nativeDataType the report datatype
     * @return <code>true</code> if a extended format string is available
     */
    public static final boolean isExtendedFormat( int nativeDataType )
    {
        // -1 has every bit set, so it is excluded before the flag test.
        if( nativeDataType == -1 )
            return false;
        // 0x100 is the extended-format flag.
        if( ( nativeDataType & 0x100 ) > 0 )
            return true;
        return false;
    }

    /**
     * Test if the CompaktFormat flag is set
     * 
     * @param nativeDataType the report datatype
     * @return <code>true</code> if a compact format string is available
     */
    public static final boolean isCompactFormat( int nativeDataType )
    {
        if( nativeDataType == -1 )
            return false;
        // 0x80 is the compact-format flag.
        if( ( nativeDataType & 0x80 ) > 0 )
            return true;
        return false;
    }
}
