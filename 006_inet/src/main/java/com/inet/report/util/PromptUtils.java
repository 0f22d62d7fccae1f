package com.inet.report.util;

import com.inet.report.DefaultValue;
import com.inet.report.FormulaRange;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;

/**
 * Utility class for prepare prompting.
 *
 */
public class PromptUtils {

    /**
     * Hidden
     */
    private PromptUtils() {
    }
    
    /**
     * Converts the prompts default value to a string array. Each default value is converted to a string, using the type of the associated prompt.
     * 
     * @param defaultValues the prompt default values.
     * @param type the prompt type.
     * @return the default values converted to their string representation. Not null.
     */
    public static String[] defaultPromptValues(Object[] defaultValues, int type) {
        if (defaultValues == null) return new String[0];
        String[] result = new String[defaultValues.length];
        for (int i = 0; i < defaultValues.length; i++) {
            result[i] = parsePrompt (defaultValues[i], type, true);
        }
        return result;
    }

    /**
     * Convert the previous data-type to String and set it empty or default.
     *
     * @param defaultprompt the previous value, it is replaced by a default
     * @param type the prompt type
     * @return an empty or default String
     */
    public static String setDefaultPrompt( Object defaultprompt, int type ) {
        // The passed value is always discarded; it is replaced by "" and unknown types return it
        // quoted as ''.
        defaultprompt = "";
        // The range flag (128) is stripped so ranged prompts get the same default as their base
        // type.
        switch( type % 128 ) {
            case 11:
                defaultprompt = new String( "" );
                break;
            case 6:
            case 7:
                defaultprompt = new Double( 0 );
                break;
            case 9:
                defaultprompt = new Date( System.currentTimeMillis() );
                break;
            case 15:
                defaultprompt = new Time( System.currentTimeMillis() );
                break;
            case 10:
                defaultprompt = new Timestamp( System.currentTimeMillis() );
                break;
            case 8:
                defaultprompt = Boolean.TRUE;
                break;
        }
        return parsePrompt( defaultprompt, type );

    }

    /**
     * Parse the type to another String.
     *
     * @param Prompt the value to convert
     * @param type the prompt type
     * @return a String.
     */
    public static String parsePrompt( Object Prompt, int type ) {
        return parsePrompt( Prompt, type, false );
    }
    
    /**
     * Parse the type to another String.
     *
     * @param Prompt the value to convert
     * @param type the prompt type
     * @param isArrayValue whether the value is part of an array
     * @return a String.
     */
    public static String parsePrompt( Object Prompt, int type, boolean isArrayValue ) {
        if (Prompt instanceof DefaultValue ) {
            // The unwrapped value goes through the two-argument overload, so the array flag is
            // reset to false.
            return parsePrompt( ((DefaultValue) Prompt).getValue(), type );
        }
        if( Prompt instanceof java.util.Date ) {
            String objectTest = "";
            // The range bit is removed, but the array bit (256) stays, so 265, 271 and 266 are the
            // array variants of date, datetime and time.
            switch( type % 128 ) {
            // java.sql.Date / Timestamp / Time are all subclasses of java.util.Date
                case 9:
                case 265:
                    // Format patterns match formula literals such as Date(2020, 01, 31); they use
                    // the JVM default timezone.
                    SimpleDateFormat formatSQLDate = new SimpleDateFormat( "yyyy, MM, dd" );
                    objectTest = "Date(" + formatSQLDate.format( Prompt ) + ")";
                    break;
                case 15:
                case 271:
                    SimpleDateFormat formatSQLTimeStamp = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
                    objectTest = "DateTime(" + formatSQLTimeStamp.format( Prompt ) + ")";
                    break;
                case 10:
                case 266:
                    SimpleDateFormat format = new SimpleDateFormat( "H, m, s" );
                    objectTest = "Time(" + format.format( Prompt ) + ")";
                    break;
                default:
                    break;
            }
            return objectTest;
        }

        if( Prompt instanceof Object[] ) {
            Object[] Values = (Object[])Prompt;
            final StringBuilder result = new StringBuilder("[");
            for( int i = 0; i < Values.length; i++ ) {
                Object value = Values[i];
                if (i != 0) result.append(",");
                result.append( parsePrompt( value, type, true ) );
            }
            result.append("]");
            return result.toString();
        }

        if( Prompt instanceof String ) {
            // Single quotes are doubled, which escapes them inside the quoted string literal.
            Prompt = ( (String)Prompt ).replace( "'", "''" );
            return "\'" + Prompt + "\'";
        }

        if( Prompt instanceof FormulaRange ) {
            FormulaRange formRange = (FormulaRange)Prompt;
            if( formRange.getFrom() == null ) {
                String sBetween = " upto" + ( formRange.isHighLimitIncluded() ? " " : "_ " );
                return sBetween + parsePrompt( formRange.getTo(), type % 128, isArrayValue || formRange.getTo() instanceof String );
            }
            if( formRange.getTo() == null ) {
                String sBetween = " upfrom" + ( formRange.isLowLimitIncluded() ? " " : "_ " );
                return sBetween + parsePrompt( formRange.getFrom(), type % 128, isArrayValue || formRange.getFrom() instanceof String );
            }
            // A leading or trailing underscore marks an excluded bound; for example "1 _to_ 5"
            // excludes both ends.
            String sBetween = ( formRange.isLowLimitIncluded() ? " " : " _" ) + "to" + ( formRange.isHighLimitIncluded() ? " " : "_ " );
            return parsePrompt( formRange.getFrom(), type % 128, isArrayValue || formRange.getFrom() instanceof String ) + sBetween + parsePrompt( formRange.getTo(),
                                                                                                                                                    type % 128,
                                                                                                                                                    isArrayValue
                                                                                                                                                            || formRange.getTo() instanceof String );
        }

        // The MIME encoder wraps output with line breaks every 76 characters.
        if( Prompt instanceof byte[] ) {
            byte[] bytes = (byte[])Prompt;
            return Base64.getMimeEncoder().encodeToString( bytes );
        }

        // - this covers all primitive types like Double, Float, Integer, Character, ... except
        // Date/Timestamp/Time and String
        return String.valueOf( Prompt );
    }

    /**
     * Returns the parsed prompt, or a default prompt if the value is null.
     * 
     * @param defaultprompt (object)
     * @param type the prompt type
     * @return a defaultprompt
     */
    public static String defaultPrompt( Object defaultprompt, int type ) {
        if( defaultprompt != null ) {
            return parsePrompt( defaultprompt, type );
        } else {
            return setDefaultPrompt( defaultprompt, type );
        }
    }
    
    /**
     * Check, if an detected array is correct
     *
     * @param type the prompt type
     * @return true if the type is an array(true) or false if not(false)
     */
    public static final boolean isArray( int type ) {
        // Negative types carry no flags even though their sign bit is set.
        if( type < 0 ) {
            return false;
        }
        if( ( type & 0x100 ) > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Check, if an range is correct
     *
     * @param type the prompt type
     * @return true if the type is an range(true) or false if not(false)
     */
    public static final boolean isRange( int type ) {
        if( type < 0 ) {
            return false;
        }
        if( ( type & 0x80) > 0 ) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks if the given value fits and the value type
     * 
     * @param value to check
     * @param valueType the Type to checked
     * @return true if the permitted
     */
    public static boolean checkValueType(Object value, int valueType) {
        if (value == null) {
            return true;
        }
        // Both bounds must match; a null bound passes.
        if (value instanceof FormulaRange) {
            return checkValueType(((FormulaRange) value).getFrom(), valueType) && checkValueType(((FormulaRange) value).getTo(), valueType);
        }
        // Array and range bits are not stripped here, so flagged types match no case and are
        // accepted.
        switch (valueType) {
            case 9 :
            case 10 :
            case 15 :
                if( !( value instanceof java.util.Date) ) {
                    return false;
                }
                break;
            case 7 :
            case 6 :
                if( !( value instanceof Number ) ) {
                    return false;
                }
                break;
            case 8 :
                if( !( value instanceof Boolean ) ) {
                    return false;
                }
                break;
            case 11 :
                if( !( value instanceof String ) ) {
                    return false;
                }
                break;
        }
        return true;
    }
}
