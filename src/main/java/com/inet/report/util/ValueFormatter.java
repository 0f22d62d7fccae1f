package com.inet.report.util;

import com.inet.report.DefaultValue;
import com.inet.report.FormulaRange;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;

/**
 * Class to format values.
 *
 */
public class ValueFormatter {

    /**
     * Convert a array of values to a array of Strings. Null values will be converted to the string "null".
     *
     * @param values
     *            the values
     * @param type
     *            the Type of the Values
     * @return the formatted values.
     */
    public static String[] formatArray( Object[] values, int type )
    {
        // A null array yields an empty array rather than null, so callers can always iterate the
        // result.
        if( values == null )
        {
            return new String[0];
        }
        String[] result = new String[values.length];
        for( int i = 0; i < values.length; i++ )
        {
            // Elements are formatted with the corrected flag set, the same path an array value
            // takes inside formatObject.
            result[i] = formatObject( values[i], type, true );
        }

        return result;
    }

    /**
     * Convert the default value of the given type to a compatible string. The default value of a type:
     * <ul>
     * <li>boolean - true</li>
     * <li>number - 0.0</li>
     * <li>datetime - current datetime</li>
     * <li>date - current date</li>
     * <li>time - current time</li>
     * <li>string - ""</li>
     * <li>other types - ""</li>
     * </ul>
     *
     * @param value
     *            not used
     * @param baseType
     *            the value type
     * @return the in-string-formatted default value
     */
    public static String formatDefault( Object value, int baseType )
    {
        Object defaultValue = "";
        // Only the low seven bits select the base type, so a type carrying flag 0x80 gets the same
        // default as its plain form.
        switch( baseType % 128 )
        {
            case 9:
                defaultValue = new java.sql.Date( System.currentTimeMillis() );
                break;
            case 15:
                defaultValue = new Time( System.currentTimeMillis() );
                break;
            case 10:
                defaultValue = new Timestamp( System.currentTimeMillis() );
                break;
            case 11:
                defaultValue = new String( "" );
                break;
            case 6:
            case 7:
                defaultValue = new Double( 0 );
                break;
            case 8:
                defaultValue = Boolean.TRUE;
                break;
            default:
                break;
        }

        // The default passes through the normal formatter, so the empty string comes back as two
        // single quotes and a date as a Date(...) literal.
        return formatValue( defaultValue, baseType );
    }

    /**
     * Convert a value to it's String form.
     *
     * @param value
     *            the value value
     * @param fieldValueType
     *            the type of the value value
     * @return the value
     */
    public static String formatValue( Object value, int fieldValueType )
    {
        return formatObject( value, fieldValueType, false );
    }

    /**
     * Formats a value as formula source text. The corrected flag is passed on to nested values but
     * does not change the output of any branch here.
     */
    public static String formatObject( Object value, int fieldValueType, boolean corrected )
    {
        // A DefaultValue is unwrapped and its inner value formatted with the same type.
        if( value instanceof DefaultValue )
        {
            return formatValue( ( (DefaultValue)value ).getValue(), fieldValueType );
        }
        if( value instanceof java.util.Date )
        {
            String valStr = "";
            SimpleDateFormat dateFormat;
            // Type 10 gets the Time(...) literal and type 15 the DateTime(...) literal here, while
            // formatDefault builds a Timestamp for 10 and a Time for 15. After the modulo the
            // cases 265, 266 and 271 can never match.
            switch( fieldValueType % 128 )
            {
                case 9:
                case 265:
                    dateFormat = new SimpleDateFormat( "yyyy, MM, dd" );
                    valStr = "Date(" + dateFormat.format( value ) + ")";
                    break;
                case 10:
                case 266:
                    dateFormat = new SimpleDateFormat( "H, m, s" );
                    valStr = "Time(" + dateFormat.format( value ) + ")";
                    break;
                case 15:
                case 271:
                    dateFormat = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
                    valStr = "DateTime(" + dateFormat.format( value ) + ")";
                    break;
            }
            // A date whose type matches none of the cases yields an empty string, not the date's
            // toString.
            return valStr;
        }
        if( value instanceof Object[] )
        {
            Object[] objArr = (Object[])value;
            // Arrays render as a bracketed comma list with no spaces, for example [1.0,2.0] for
            // two numbers.
            StringBuilder result = new StringBuilder( "[" );
            Object o;
            for( int p = 0; p < objArr.length; p++ )
            {
                o = objArr[p];
                if( p != 0 )
                {
                    result.append( "," );
                }
                result.append( formatObject( o, fieldValueType, true ) );
            }
            result.append( "]" );
            return result.toString();
        }
        if( value instanceof String )
        {
            String strVal = (String)value;
            // Quotes are doubled so the value stays one literal: it's becomes 'it''s'.
            strVal = strVal.replace( "'", "''" );
            return '\'' + strVal + '\'';
        }
        if( value instanceof FormulaRange )
        {
            FormulaRange range = (FormulaRange)value;
            // A missing bound makes a one-sided range. A trailing underscore on the keyword marks
            // an excluded limit, as in " upto_ 5.0".
            if( range.getFrom() == null )
            {
                String limit = " upto" + ( range.isHighLimitIncluded() ? " " : "_ " );
                return limit + formatObject( range.getTo(), fieldValueType % 128, corrected || range.getTo() instanceof String );
            }
            else if( range.getTo() == null )
            {
                String limit = " upfrom" + ( range.isLowLimitIncluded() ? " " : "_ " );
                return limit
                    + formatObject( range.getFrom(), fieldValueType % 128, corrected || range.getFrom() instanceof String );
            }
            else
            {
                // Both bounds give "a to b". An underscore before "to" excludes the low limit and
                // one after it excludes the high limit, for example 1.0 _to_ 5.0.
                String limit = ( range.isLowLimitIncluded() ? " " : " _" ) + "to" + ( range.isHighLimitIncluded() ? " " : "_ " );
                return formatObject( range.getFrom(), fieldValueType % 128, corrected || range.getFrom() instanceof String )
                    + limit
                    + formatObject( range.getTo(), fieldValueType % 128, corrected || range.getTo() instanceof String );
            }
        }
        if( value instanceof byte[] )
        {
            byte[] bytes = (byte[])value;
            // The MIME encoder breaks lines after 76 characters, so long binary values span
            // several lines.
            return Base64.getMimeEncoder().encodeToString( bytes );
        }
        // Anything else, null included, falls back to String.valueOf, so null becomes "null".
        return String.valueOf( value );
    }

    /**
     * Convert a value to it's String form with default.
     *
     * @see #formatDefault(Object, int)
     * @see #formatValue(Object, int)
     * @param value
     *            the value, which can be {@code null}
     * @param fieldValueType
     *            the class type of the value
     * @return the formatted value if it's not {@code null}, {@link #formatDefault(Object, int)} else.
     */
    public static String formatOrDefault( Object value, int fieldValueType )
    {
        if( value != null )
        {
            return formatValue( value, fieldValueType );
        }

        // A null value gets the type's default, for example a current date for a date type instead
        // of "null".
        return formatDefault( value, fieldValueType );
    }

    /**
     * @param val the flags
     * @return {@code true} if the given non-negative int flags have the flag 0x100 set, {@code false} else
     */
    public static final boolean isFlag256Set( int val )
    {
        // Negative values never count as flagged, even though their sign bit is set.
        if( val < 0 )
        {
            return false;
        }

        if( ( val & 0x100 ) > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * @param val the flags
     * @return {@code true} if the given non-negative int flags have the flag 0x80 set, {@code false} else
     */
    public static final boolean isFlag128Set( int val )
    {
        if( val < 0 )
        {
            return false;
        }

        if( ( val & 0x80 ) > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Check if the Object and type are compatible or not.
     *
     * @param value
     *            the Object to check
     * @param type
     *            the type to check for
     * @return true, if compatible
     */
    public static boolean isCompatible( Object value, int type )
    {
        if( value == null )
        {
            return true;//null is compatible with every type
        }
        if( value instanceof FormulaRange )
        {
            // A range is compatible only if both bounds are. A missing bound counts as compatible
            // through the null rule above.
            return isCompatible( ( (FormulaRange)value ).getFrom(), type ) && isCompatible( ( (FormulaRange)value ).getTo(), type );
        }

        // The type is matched as is, without the modulo 128 used by the formatters, so a flagged
        // type falls through and always counts as compatible.
        switch( type )
        {
            case 9:
            case 10:
            case 15:
                if( !( value instanceof java.util.Date ) )
                {
                    return false;
                }
                break;
            case 11:
                if( !( value instanceof String ) )
                {
                    return false;
                }
                break;
            case 6:
            case 7:
                if( !( value instanceof Number ) )
                {
                    return false;
                }
                break;
            case 8:
                if( !( value instanceof Boolean ) )
                {
                    return false;
                }
                break;
        }

        return true;
    }

}
