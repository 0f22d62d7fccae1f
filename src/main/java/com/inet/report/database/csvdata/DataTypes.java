package com.inet.report.database.csvdata;

import java.util.Locale;

/**
 * DataTypes is used to scan a String value to find the possible datatypes.
 */
public class DataTypes
{

    private boolean isBoolean = true;

    private boolean isNumber = true;

    private boolean isTime = true;

    private boolean isDate = true;

    private boolean isIPv4 = true;

    private int delimiterCount;

    private int length;

    private int numberType;

    private int minLength;

    private int maxLength;

    private int maxDelimiterCount;

    private int maxNumberType;

    private final Locale locale;

    private DateTimeScanner dateTimeScanner;

    static final int SIMPLE_NUMBER = 0;

    static final int DOT_NUMBER = 1;

    static final int MULTI_DOT_NUMBER = 2;

    static final int COMMA_NUMBER = 3;

    static final int MULTI_COMMA_NUMBER = 4;

    static final int DOT_COMMA_NUMBER = 5;

    static final int COMMA_DOT_NUMBER = 6;

    /**
     * Creates a scanner for the given locale.
     * 
     * @param locale The locale for date pattern scan
     */
    public DataTypes( Locale locale )
    {
        this.locale = locale;
    }

    /**
     * Scan the given value.
     * 
     * @param value the value to scan
     */
    public void scanValue( String value )
    {
        // A null value leaves all flags unchanged; an empty string still updates the lengths and
        // the boolean check.
        if( value == null )
        {
            return;
        }
        // Only per-value counters are reset; the possible-type flags and the maxima carry over
        // from earlier values.
        reset();
        length = value.length();

        for( int i = 0; i < length; i++ )
        {
            char c = value.charAt( i );
            valueHasChar( c, i );
        }

        accumulate();

        if( isDate && length > 0 )
        {
            if( dateTimeScanner == null )
            {
                // The scanner is made once and reused so that its set of matching patterns narrows
                // with every value; a date is possible while any pattern remains.
                dateTimeScanner = new DateTimeScanner( Locale.ENGLISH, Locale.getDefault(), locale );
                dateTimeScanner.addPattern( "yyyy-MM-dd", Locale.ENGLISH );
                dateTimeScanner.addPattern( "yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH );
                dateTimeScanner.addPattern( "dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH );
                dateTimeScanner.addPattern( "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH );
            }
            dateTimeScanner.scanValue( value );
            isDate = dateTimeScanner.getPatternCount() > 0;
        }
    }

    private void reset()
    {
        delimiterCount = 0;
        numberType = SIMPLE_NUMBER;
    }

    private void valueHasChar( char c, int index )
    {
        switch( c )
        {
            // A minus sign is allowed for a number only as the first character, as a sign.
            case '-':
                isIPv4 = false;
                isBoolean = false;
                isTime = false;
                delimiterCount++;
                if( index > 0 )
                {
                    isNumber = false;
                }
                break;

            case ':':
                isIPv4 = false;
                isNumber = false;
                isBoolean = false;
                delimiterCount++;
                break;

            case '/':
            case ' ':
                isIPv4 = false;
                isNumber = false;
                isTime = false;
                isBoolean = false;
                delimiterCount++;
                break;

            // numberType records the order of separators: for example "1,234.5" becomes
            // COMMA_DOT_NUMBER and "1.234,5" becomes DOT_COMMA_NUMBER, while a third kind of
            // change makes a number impossible.
            case ',':
                if( isNumber )
                {
                    switch( numberType )
                    {
                        case SIMPLE_NUMBER:
                            numberType = COMMA_NUMBER;
                            break;

                        case DOT_NUMBER:
                        case MULTI_DOT_NUMBER:
                            numberType = DOT_COMMA_NUMBER;
                            break;

                        case COMMA_NUMBER:
                            numberType = MULTI_COMMA_NUMBER;
                            break;

                        case COMMA_DOT_NUMBER:
                        case DOT_COMMA_NUMBER:
                            isNumber = false;
                            break;
                    }
                }
                isIPv4 = false;
                isBoolean = false;
                isTime = false;
                delimiterCount++;
                break;

            case '.':
                if( isNumber )
                {
                    switch( numberType )
                    {
                        case SIMPLE_NUMBER:
                            numberType = DOT_NUMBER;
                            break;

                        case DOT_NUMBER:
                            numberType = MULTI_DOT_NUMBER;
                            break;

                        case MULTI_COMMA_NUMBER:
                        case COMMA_NUMBER:
                            numberType = COMMA_DOT_NUMBER;
                            break;

                        case DOT_COMMA_NUMBER:
                        case COMMA_DOT_NUMBER:
                            isNumber = false;
                            break;
                    }
                }
                isBoolean = false;
                isTime = false;
                delimiterCount++;
                break;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                isBoolean = false;
                break;

            // Any other character, letters included, still leaves boolean open; the length check
            // in accumulate limits it to four or five characters, the lengths of true and false.
            default:
                isIPv4 = false;
                isNumber = false;
                isTime = false;
                break;
        }
    }

    private void accumulate()
    {
        if( length > 0 )
        {
            // Date and time stay possible only while each value has at least one separator and the
            // same count as the earlier maximum; maxLength 0 marks the first non-empty value.
            if( ( delimiterCount == maxDelimiterCount || maxLength <= 0 ) && delimiterCount != 0 )
            {
                // all rows are the same time or no time
            }
            else
            {
                // the time depends to the rows; no time
                isTime = false;
                isDate = false;
            }
            // minLength 0 means none has been set yet, so the first non-empty length is taken
            // directly.
            minLength = minLength > 0 ? Math.min( minLength, length ) : length;
        }

        if( isBoolean )
        {
            switch( length )
            {
                case 0:
                case 4:
                case 5:
                    break;

                default:
                    isBoolean = false;
                    break;
            }
        }
        if( isIPv4 && length > 0 )
        {
            // check the ip V4 address
            if( delimiterCount != 3 )
            {
                isIPv4 = false;
            }
        }
        maxLength = Math.max( maxLength, length );
        maxDelimiterCount = Math.max( maxDelimiterCount, delimiterCount );

        // Merges this value's separator style with the column's so far; conflicting styles, such
        // as commas as decimal marks in one value and as group marks in another, rule out a
        // number.
        if( isNumber && maxNumberType != numberType )
        {
            switch( maxNumberType )
            {
                case SIMPLE_NUMBER:
                    maxNumberType = numberType;
                    break;

                case DOT_NUMBER:
                    switch( numberType )
                    {
                        case MULTI_DOT_NUMBER:
                            maxNumberType = MULTI_DOT_NUMBER;
                            break;

                        case COMMA_DOT_NUMBER:
                        case MULTI_COMMA_NUMBER:
                        case COMMA_NUMBER:
                            maxNumberType = COMMA_DOT_NUMBER;
                            break;

                        case DOT_COMMA_NUMBER:
                            maxNumberType = DOT_COMMA_NUMBER;
                            break;
                    }
                    break;

                case COMMA_DOT_NUMBER:
                    switch( numberType )
                    {
                        case MULTI_DOT_NUMBER:
                        case DOT_COMMA_NUMBER:
                            isNumber = false;
                            break;

                        case MULTI_COMMA_NUMBER:
                        case COMMA_NUMBER:
                        case DOT_NUMBER:
                        case COMMA_DOT_NUMBER:
                            // no changes
                            break;
                    }
                    break;

                case DOT_COMMA_NUMBER:
                    switch( numberType )
                    {
                        case MULTI_COMMA_NUMBER:
                        case COMMA_DOT_NUMBER:
                            isNumber = false;
                            break;

                        case COMMA_NUMBER:
                        case MULTI_DOT_NUMBER:
                        case DOT_COMMA_NUMBER:
                        case DOT_NUMBER:
                            // no changes
                            break;
                    }
                    break;

                case MULTI_COMMA_NUMBER:
                    switch( numberType )
                    {
                        case DOT_NUMBER:
                        case COMMA_DOT_NUMBER:
                            maxNumberType = COMMA_DOT_NUMBER;
                            break;

                        case SIMPLE_NUMBER:
                        case COMMA_NUMBER:
                            // no changes
                            break;

                        case MULTI_DOT_NUMBER:
                        case DOT_COMMA_NUMBER:
                            isNumber = false;
                            break;
                    }
                    break;

                case MULTI_DOT_NUMBER:
                    switch( numberType )
                    {
                        case COMMA_NUMBER:
                        case DOT_COMMA_NUMBER:
                            maxNumberType = DOT_COMMA_NUMBER;
                            break;

                        case SIMPLE_NUMBER:
                        case DOT_NUMBER:
                            // no changes
                            break;

                        case MULTI_COMMA_NUMBER:
                        case COMMA_DOT_NUMBER:
                            isNumber = false;
                            break;
                    }
                    break;

                case COMMA_NUMBER:
                    switch( numberType )
                    {
                        case DOT_NUMBER:
                        case COMMA_DOT_NUMBER:
                            maxNumberType = COMMA_DOT_NUMBER;
                            break;

                        case MULTI_DOT_NUMBER:
                        case DOT_COMMA_NUMBER:
                            maxNumberType = DOT_COMMA_NUMBER;
                            break;

                        case MULTI_COMMA_NUMBER:
                            maxNumberType = MULTI_COMMA_NUMBER;
                            break;

                        case SIMPLE_NUMBER:
                            // no changes
                            break;
                    }
            }
        }
    }

    /**
     * Gets a flag if only {@link String} for the object is possible.
     * 
     * @return true if only a {@link String} are accepted.
     */
    boolean isOnlyStringPossible()
    {
        // Non-short-circuit OR; the result is the same as with || since the operands have no side
        // effects.
        return !( isBoolean | isNumber | isTime | isDate | isIPv4 );
    }

    /**
     * Gets a flag if a IP address is possible.
     * 
     * @return true if a IP address is possible.
     */
    public boolean isIPv4Possible()
    {
        return isIPv4;
    }

    /**
     * Gets a flag if a number is possible.
     * 
     * @return true if a number is possible.
     */
    public boolean isNumberPossible()
    {
        return isNumber;
    }

    /**
     * Gets a flag if a {@link Boolean} is possible.
     * 
     * @return true if a {@link Boolean} is possible.
     */
    public boolean isBooleanPossible()
    {
        return isBoolean;
    }

    /**
     * Gets a flag if a time is possible.
     * 
     * @return true if a time is possible.
     */
    public boolean isTimePossible()
    {
        return isTime;
    }

    /**
     * Gets a flag if a date is possible.
     * 
     * @return true if a date is possible.
     */
    public boolean isDatePossible()
    {
        return isDate;
    }

    /**
     * Gets the locale to parse String values.
     * 
     * @return the locale to parse String values.
     */
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Gets the {@link DateTimeScanner} with the possible patterns to parse String values.
     * 
     * @return the {@link DateTimeScanner}, or null if no date was scanned.
     */
    public DateTimeScanner getDateTimeScanner()
    {
        return dateTimeScanner;
    }

    /**
     * Get the detected type for the numbers.<br>
     * 
     * @return The number type is one of:
     *         <ul>
     *         <li>{@link #SIMPLE_NUMBER}
     *         <li>{@link #DOT_NUMBER}
     *         <li>{@link #MULTI_DOT_NUMBER}
     *         <li>{@link #COMMA_NUMBER}
     *         <li>{@link #MULTI_COMMA_NUMBER}
     *         <li>{@link #DOT_COMMA_NUMBER}
     *         <li>{@link #COMMA_DOT_NUMBER}
     *         </ul>
     */
    int getNumberType()
    {
        return maxNumberType;
    }

    /**
     * Gets the minimum character length.
     * 
     * @return the minimum character length.
     */
    int getMinLength()
    {
        return minLength;
    }

    /**
     * Gets the maximum character length.
     * 
     * @return the maximum character length.
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * Gets the maximum delimiter count.
     * 
     * @return the maximum delimiter count.
     */
    int getMaxDelimiterCount()
    {
        return maxDelimiterCount;
    }
}
