package com.inet.report.util;

import com.inet.report.DefaultValue;
import com.inet.report.FormulaRange;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Builds prompt values as formula text.
 */
public class PromptUtils {

    private PromptUtils() {
        // utility class;
    }

    /**
     * Parse prompt values into a String array.
     *
     * @param value the object that will be parsed into a prompt
     * @param rangeType the range type of the object
     * @return the {@code String[]}
     */
    public static String[] defaultPromptValues( Object[] value, int rangeType ) {
        // Null gives an empty array, never null.
        if( value == null ) {
            return new String[0];
        }
        String[] ret = new String[value.length];
        for( int i = 0; i < value.length; i++ ) {
            ret[i] = parsePrompt( value[i], rangeType, true );
        }
        return ret;
    }

    /**
     * Generate a default prompt string for a certain prompt.
     *
     * @param value the current value to detect the class. Can be null.
     * @param rangeType the range type of the object
     * @return the prompt string.
     */
    public static String setDefaultPrompt( Object value, int rangeType ) {
        Object v = "";
        // "% 128" drops the 0x80 and 0x100 flags, so 137 and 265 both select base type 9. A
        // negative type matches no case and keeps "".
        switch( rangeType % 128 ) {
            case 6:
            case 7:
                // Types 6 and 7 give 0.0, the date and time types use the current time, and
                // everything else gives "''".
                v = new Double( 0 );
                break;
            case 8:
                v = Boolean.TRUE;
                break;
            case 9:
                v = new Date( System.currentTimeMillis() );
                break;
            case 10:
                v = new Time( System.currentTimeMillis() );
                break;
            case 15:
                v = new Timestamp( System.currentTimeMillis() );
                break;
            case 11:
                v = new String( "" );
                break;
        }
        return parsePrompt( v, rangeType );
    }

    /**
     * Parse a simple text prompt from value.
     *
     * @param value the current value. Supports {@code Object[], String, byte[] }
     * @param rangeType the range type of the object
     * @return the prompt string. Example: {@code 'Hans'}.
     */
    public static String parsePrompt( Object value, int rangeType ) {
        return parsePrompt( value, rangeType, false );
    }

    /**
     * Parse a simple text prompt from value.
     *
     * @param value the current value. Supports {@code Object[], String, byte[] }
     * @param rangeType the range type of the object
     * @param quote flag that is passed on to the parts of ranges
     * @return the prompt string. Example: {@code 'Hans'}.
     */
    public static String parsePrompt( Object value, int rangeType, boolean quote ) {
        // The wrapped value is formatted with quote set to false.
        if( value instanceof DefaultValue ) {
            return parsePrompt( ( (DefaultValue)value ).getValue(), rangeType );
        }
        // Dates become formula calls with year, two-digit month and day, and unpadded hour, minute
        // and second. A range type with no case here yields "".
        if( value instanceof java.util.Date ) {
            String ret = "";
            SimpleDateFormat format;
            switch( rangeType % 128 ) {
                case 15:
                case 271:
                    format = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
                    ret = "DateTime(" + format.format( value ) + ')';
                    break;
                case 9:
                case 265:
                    format = new SimpleDateFormat( "yyyy, MM, dd" );
                    ret = "Date(" + format.format( value ) + ')';
                    break;
                case 10:
                case 266:
                    format = new SimpleDateFormat( "H, m, s" );
                    ret = "Time(" + format.format( value ) + ')';
                    break;
            }
            return ret;
        }

        // {"a","b"} gives "['a','b']"; elements are formatted with quote set to true.
        if( value instanceof Object[] ) {
            Object[] in = (Object[])value;
            StringBuilder str = new StringBuilder( "[" );

            for( int row = 0; row < in.length; row++ ) {
                Object cell = in[row];
                if( row != 0 ) {
                    str.append( ',' );
                }
                str.append( parsePrompt( cell, rangeType, true ) );
            }
            str.append( ']' );
            return str.toString();
        }

        if( value instanceof String ) {
            // Single quotes are doubled, so O'Neil gives 'O''Neil'.
            String str = ( (String)value ).replace( "'", "''" );
            return '\'' + str + '\'';
        }
        // An open lower end gives " upto x", or " upto_ x" when the limit is excluded; an open
        // upper end gives " upfrom" or " upfrom_". A closed range gives "1 to 5", and "1 _to 5"
        // when the low limit is excluded.
        if( value instanceof FormulaRange ) {
            FormulaRange in = (FormulaRange)value;
            if( in.getFrom() == null ) {
                String op = " upto" + ( in.isHighLimitIncluded() ? " " : "_ " );
                return op + parsePrompt( in.getTo(), rangeType % 128,
                                         quote || in.getTo() instanceof String );
            } else if( in.getTo() == null ) {
                String op = " upfrom" + ( in.isLowLimitIncluded() ? " " : "_ " );
                return op
                    + parsePrompt( in.getFrom(), rangeType % 128, quote || in.getFrom() instanceof String );
            } else {
                String op = ( in.isLowLimitIncluded() ? " " : " _" ) + "to" + ( in.isHighLimitIncluded() ? " " : "_ " );
                return parsePrompt( in.getFrom(), rangeType % 128, quote || in.getFrom() instanceof String )
                    + op + parsePrompt( in.getTo(), rangeType % 128, quote || in.getTo() instanceof String );
            }
        }
        if( value instanceof byte[] ) {
            return Base64.encodeBytes( (byte[])value );
        }
        // Any other value, including null, goes through String.valueOf, so null gives "null".
        return String.valueOf( value );
    }

    /**
     * Return the parameters in formula text format.
     *
     * @param value the prompt value
     * @param rangeType the range type of the object
     * @return the string
     */
    public static String defaultPrompt( Object value, int rangeType ) {
        if( value != null ) {
            return parsePrompt( value, rangeType );
        }
        // Only a null value gets the typed placeholder.
        return setDefaultPrompt( value, rangeType );
    }

    /**
     * Return if a prompt range is an array.
     *
     * @param range the range type of the object
     * @return True, if a prompt of the range is an array.
     */
    public static final boolean isArray( int range ) {
        // Bit 0x100 marks arrays, so 265 is an array of base type 9.
        if( range < 0 ) return false;
        if( ( range & 0x100 ) > 0 ) return true;
        return false;
    }

    /**
     * Return if a prompt range is a from - to range
     *
     * @param range the current range type of the prompt value
     * @return True, of a prompt of this range is a range from - to.
     */
    public static final boolean isRange( int range ) {
        // Bit 0x80 marks ranges, so 137 is a range of base type 9.
        if( range < 0 ) return false;
        if( ( range & 0x80 ) > 0 ) return true;
        return false;
    }

}
