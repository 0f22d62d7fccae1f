package com.inet.adhoc.csvdata;

import java.util.Locale;

/**
 * Scan the value and detect data type.
 */
public class DataTypes
{

    /**
     * The flags start true and are only cleared, so each holds for all values scanned so far.
     */
    private boolean booleanPossible = true;

    private boolean numberPossible = true;

    private boolean timePossible = true;

    private boolean datePossible = true;

    private boolean ipv4Possible = true;

    private int separatorCount;

    private int valueLength;

    // number format state of the current value, derived from the order of dots and commas
    private int currentType;

    private int minLength;

    private int maxLength;

    private int maxSeparatorCount;

    private int commonType;

    private final Locale locale;

    private DateTimeScanner dateTimeScanner;

    /**
     * Create Scanner for the given Locale.
     * 
     * @param locale for scan the dates.
     */
    public DataTypes( Locale locale )
    {
        this.locale = locale;
    }

    /**
     * Scan the value.
     * 
     * @param value with potentially different data type.
     */
    public void scanValue( String value )
    {
        if( value == null )
        {
            return;
        }
        separatorCount = 0;
        // The per-value state is reset here; the possible-flags and min/max values carry over
        // across calls.
        currentType = 0; // of number
        valueLength = value.length();
        for( int i = 0; i < valueLength; i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case ',': // decimal or grouping separator
                    if( numberPossible )
                    {
                        switch( currentType )
                        {
                            case 0:
                                currentType = 3;
                                break;
                            case 5:
                            case 6:
                                // does have . and ,
                                numberPossible = false;
                                break;
                            case 1:// dot before comma -> German
                            case 2:
                                currentType = 5;
                                break;
                            case 3:
                                currentType = 4;
                                break;
                            default:
                        }
                    }
                    // A comma rules out IPv4 and time but still allows a date.
                    ipv4Possible = false;
                    booleanPossible = false;
                    timePossible = false;
                    separatorCount++;
                    break;
                case '.':
                    if( numberPossible )
                    {
                        switch( currentType )
                        {
                            case 0:
                                // can be english
                                currentType = 1;
                                break;
                            case 1:
                                currentType = 2; // Second dot -> German
                                break;
                            case 3:
                                // comma before dot -> English
                            case 4:
                                currentType = 6;
                                break;
                            case 5:
                            case 6:
                                // does have . and ,
                                numberPossible = false;
                                break;
                            default:
                        }
                    }
                    timePossible = false;
                    booleanPossible = false;
                    separatorCount++;
                    break;

                case '/':
                case ' ':
                    // Space: I'am not aware of space separators within a number. So, for now a space disable number.
                    numberPossible = false;
                    //$FALL-THROUGH$ the following unsets
                case '-':
                    timePossible = false;
                    ipv4Possible = false;
                    booleanPossible = false;
                    separatorCount++;
                    // Only a leading minus keeps a number, e.g. "-12" stays numeric but "1-2" does
                    // not.
                    if( i > 0 ) // -123 is possible number
                    {
                        numberPossible = false;
                    }
                    break;
                case ':':
                    ipv4Possible = false;
                    numberPossible = false;
                    booleanPossible = false;
                    separatorCount++;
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
                    booleanPossible = false;
                    break;
                default:
                    timePossible = false;
                    ipv4Possible = false;
                    numberPossible = false;
                    break;
            }
        }

        if( valueLength > 0 )
        {
            // Date and time need a separator, and the same count as earlier values; maxLength > 0
            // means a non-empty value was seen before.
            if( (separatorCount != maxSeparatorCount && maxLength > 0) || separatorCount == 0 )
            {
                // all rows must have a separator for date/time
                timePossible = false;
                datePossible = false;
            }
            // Zero means unset, so the first non-empty value sets minLength.
            minLength = minLength > 0 ? Math.min( minLength, valueLength ) : valueLength;
        }

        // 0 is also need for rows with separator -
        if( booleanPossible )
        {
            // Only lengths 4 and 5 ("true", "false") or empty values keep boolean possible.
            switch( valueLength )
            {
                default:
                    booleanPossible = false;
                    break;
                case 0:
                case 4:
                case 5:
            }
        }
        if( ipv4Possible && valueLength > 0 )
        {
            if( separatorCount != 3 )
            {
                ipv4Possible = false;
            }
        }
        maxLength = Math.max( maxLength, valueLength );
        maxSeparatorCount = Math.max( maxSeparatorCount, separatorCount );
        // Merges this value's number format into the column format; mixed formats that cannot both
        // hold clear numberPossible.
        if( numberPossible && commonType != currentType )
        {
            // has numbers
            switch( commonType )
            {
                case 0:
                    commonType = currentType;
                    break;
                case 2:
                    switch( currentType )
                    {
                        case 3:
                        case 5:
                            commonType = 5;
                            break;
                        case 4:
                        case 6: // no common type
                            numberPossible = false;
                            break;
                    }
                    break;
                // One dot is ambiguous, so a later value decides: "1.234,5" gives German (5),
                // "1,234" gives English (6).
                case 1:
                    switch( currentType )
                    {
                        case 5:
                            commonType = 5;
                            break;
                        case 3:
                            // no break;
                        case 4:
                            commonType = 6;
                            break;
                        case 2: // German float number
                            commonType = 2;
                            break;
                        case 6: // English float number
                            commonType = 6;
                            break;
                    }
                    break;
                case 3:
                    switch( currentType )
                    {
                        case 1:
                            // no break
                        case 6:
                            commonType = 6;
                            break;
                        case 2:
                            // no break
                        case 5:
                            commonType = 5;
                            break;

                        case 4:
                            commonType = 4;
                            break;
                    }
                    break;
                case 4:
                    switch( currentType )
                    {
                        case 1:
                            // no break
                        case 6:
                            commonType = 6;
                            break;
                        case 2:
                            // no break
                        case 5:
                            numberPossible = false;
                            break;
                    }
                    break;
                case 5:
                    switch( currentType )
                    {
                        case 4:
                        case 6:
                            numberPossible = false;
                            break;
                    }
                    break;
                case 6:
                    // english
                    switch( currentType )
                    {
                        case 2:
                            // german
                        case 5:
                            numberPossible = false;
                            break;
                    }
                    break;
            }
        }
        // Empty values are skipped, so blanks do not stop a date column.
        if( datePossible && valueLength > 0 )
        {
            if( dateTimeScanner == null )
            {
                // Built lazily once; its candidate list narrows with every value scanned.
                dateTimeScanner = new DateTimeScanner( Locale.ENGLISH, Locale.getDefault(), locale );
                dateTimeScanner.addFormat( "yyyy-MM-dd", Locale.ENGLISH );
                dateTimeScanner.addFormat( "yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH );
                dateTimeScanner.addFormat( "dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH );
                dateTimeScanner.addFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH );
            }
            dateTimeScanner.scan( value );
            datePossible = dateTimeScanner.countCandidates() > 0;
        }
    }

    /* internal */final boolean isNoTypePossible()
    {
        // Non-short-circuit OR; all flags are plain booleans, so the result is the same.
        if( booleanPossible | numberPossible | timePossible | datePossible | ipv4Possible )
        {
            return false;
        }
        return true;
    }

    /**
     * Test if the value is numeric IPv4.
     * 
     * @return true if all values are IPv4.
     */
    public boolean isIPv4Possible()
    {
        return ipv4Possible;
    }

    /**
     * Check if the value could be a number.
     * 
     * @return true if all values can be parsed by any {@link java.text.NumberFormat}
     */
    public boolean isNumberPossible()
    {
        return numberPossible;
    }

    /**
     * Check if the value could be a boolean.
     * 
     * @return true if all values can be parsed by {@link java.lang.Boolean}
     */
    public boolean isBooleanPossible()
    {
        return booleanPossible;
    }

    /**
     * Check if the value could be a time.
     * 
     * @return true if all values can be parsed by {@link java.sql.Time}
     */
    public boolean isTimePossible()
    {
        return timePossible;
    }

    /**
     * Check if the value could be a date.
     * 
     * @return true if all values can be parsed by at least a Date- or CalendarDateTimeFormat
     */
    public boolean isDatePossible()
    {
        return datePossible;
    }

    /**
     * Get the Locale for scanning the dates.
     * 
     * @return the Locale for scanning the dates.
     */
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Get the scanner for date values.
     * 
     * @return the date scanner, null if no date value was scanned.
     */
    public DateTimeScanner getDateTimeScanner()
    {
        return dateTimeScanner;
    }

    /* internal */final int getCommonType()
    {
        return commonType;
    }

    /* internal */final int getMinLength()
    {
        return minLength;
    }

    /**
     * Get the max. length of all scanned values.
     * 
     * @return the max. length of all scanned values.
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /* internal */final int getMaxSeparatorCount()
    {
        return maxSeparatorCount;
    }

}
