/*
 * Accumulates, across successive values of one column, flags that say which shapes every value so
 * far has fitted: digit-free short words, digit strings with an ordered use of '.' and ',',
 * colon-separated times, a steady separator count, or digit strings with exactly three dots.
 * analyze is called once per value. separators, state and length are reset on each call, and every
 * boolean flag can only go from true to false. minLength, maxLength, maxSeparators and lastState
 * carry running totals over all values. The getters report the result for all values fed so far.
 */
package com.inet.adhoc.csvdata;

final class ColumnProbe {

    /**
     * Stays true only while every non-empty value seen has no digit and none of ',', '.', '/', '
     * ', '-', ':', and is 4 or 5 characters long.
     */
    private boolean noDigits = true;

    /**
     * Stays true while every value holds only digits, '.', ',' and at most a leading '-', and the
     * order of '.' and ',' fits within each value (state) and across values (lastState).
     */
    private boolean validDateForm = true;

    /**
     * Stays true while values hold only digits and ':' and each has the same non-zero separator
     * count.
     */
    private boolean timeLike = true;

    /**
     * Cleared once a non-empty value has no separator at all, or a separator count that differs
     * from the largest count among earlier values.
     */
    private boolean consistentSeparators = true;

    /**
     * Stays true while each non-empty value is digits with exactly three '.' separators.
     */
    private boolean simpleNumber = true;

    /**
     * Separator count of the current value only, counting ',', '.', '/', ' ', '-' and ':'.
     */
    private int separators;

    private int length;

    // order of '.' and ',' seen: 1 = ".", 2 = "..", 3 = ",", 4 = ",,", 5 = "." then ",", 6 = "," then "."
    private int state;

    /**
     * Smallest length among non-empty values; 0 means no non-empty value has been seen yet.
     */
    private int minLength;

    private int maxLength;

    private int maxSeparators;

    /**
     * Codes of the state field merged over all values; 0 until a value containing '.' or ','
     * arrives while validDateForm still holds.
     */
    private int lastState;

    /**
     * Folds one value into the running flags and totals. A null value is ignored completely, while
     * an empty string still passes through the checks below.
     */
    final void analyze( String s )
    {
        if( s == null )
        {
            return;
        }
        // Only the per-value counters are reset here; the flags are not, so one value that breaks
        // a form breaks it for the whole column.
        separators = 0;
        state = 0;
        length = s.length();
        for( int i = 0; i < length; i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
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
                    noDigits = false;
                    break;
                case ',':
                    // Transitions for ',': none gives 3, one or more dots gives 5, a prior ','
                    // gives 4 (and further commas stay 4), and a ',' after a mixed state clears
                    // validDateForm. Example "1.000,5": '.' gives 1, then ',' gives 5.
                    if( validDateForm )
                    {
                        switch( state )
                        {
                            case 0:
                                state = 3;
                                break;
                            case 1:
                            case 2:
                                state = 5;
                                break;
                            case 3:
                                state = 4;
                                break;
                            case 5:
                            case 6:
                                validDateForm = false;
                                break;
                        }
                    }
                    separators++;
                    simpleNumber = false;
                    timeLike = false;
                    noDigits = false;
                    break;
                case '.':
                    if( validDateForm )
                    {
                        switch( state )
                        {
                            case 0:
                                state = 1;
                                break;
                            case 1:
                                state = 2;
                                break;
                            case 3:
                            case 4:
                                state = 6;
                                break;
                            case 5:
                            case 6:
                                validDateForm = false;
                                break;
                        }
                    }
                    separators++;
                    timeLike = false;
                    noDigits = false;
                    break;
                case '/':
                // Slash and space rule out the numeric and time forms at once.
                case ' ':
                    separators++;
                    simpleNumber = false;
                    validDateForm = false;
                    timeLike = false;
                    noDigits = false;
                    break;
                case '-':
                    separators++;
                    simpleNumber = false;
                    timeLike = false;
                    noDigits = false;
                    // A minus keeps validDateForm only as the very first character, so "-5" keeps
                    // it but "5-5" clears it.
                    if( i > 0 )
                    {
                        validDateForm = false;
                    }
                    break;
                case ':':
                    // The colon is the only separator that leaves timeLike set.
                    separators++;
                    simpleNumber = false;
                    validDateForm = false;
                    noDigits = false;
                    break;
                // Letters and all other characters clear every flag except noDigits, which is
                // judged by length below.
                default:
                    simpleNumber = false;
                    validDateForm = false;
                    timeLike = false;
            }
        }
        if( length > 0 )
        {
            // maxSeparators is compared before it is updated further down, so each value is
            // checked against earlier values only. maxLength > 0 skips that comparison for the
            // first non-empty value. Example: "12:30" then "1:2:3" gives 2 against a maximum of 1,
            // which clears timeLike and consistentSeparators.
            if( separators != maxSeparators && maxLength > 0 || separators == 0 )
            {
                timeLike = false;
                consistentSeparators = false;
            }
            // minLength 0 means none yet, so the first non-empty length is taken as it is.
            minLength = minLength > 0 ? Math.min( minLength, length ) : length;
        }
        if( noDigits )
        {
            // A digit-free value keeps noDigits only with length 0, 4 or 5, so "abcd" keeps it and
            // "abc" clears it.
            switch( length )
            {
                case 4:
                case 5:
                case 0:
                    break;
                default:
                    noDigits = false;
                    break;
            }
        }
        if( simpleNumber )
        {
            if( length > 0 && separators != 3 )
            {
                simpleNumber = false;
            }
        }
        maxLength = Math.max( maxLength, length );
        maxSeparators = Math.max( maxSeparators, separators );
        // Merges this value's state into lastState. A value with no '.' or ',' (state 0) leaves
        // lastState unchanged. Example: "1.5" sets 1, "1,000.5" (state 5) moves it to 5, and
        // "1.000,5" (state 6) then clears validDateForm, because the two orders conflict.
        if( validDateForm && lastState != state )
        {
            switch( lastState )
            {
                // The first value that has a separator sets lastState directly.
                case 0:
                    lastState = state;
                    break;
                case 1:
                    switch( state )
                    {
                        case 3:
                        case 4:
                        case 6:
                            lastState = 6;
                            break;
                        case 2:
                            lastState = 2;
                            break;
                        case 5:
                            lastState = 5;
                            break;
                    }
                    break;
                case 2:
                    switch( state )
                    {
                        case 3:
                        case 5:
                            lastState = 5;
                            break;
                        case 4:
                        case 6:
                            validDateForm = false;
                            break;
                    }
                    break;
                case 3:
                    switch( state )
                    {
                        case 1:
                        case 6:
                            lastState = 6;
                            break;
                        case 2:
                        case 5:
                            lastState = 5;
                            break;
                        case 4:
                            lastState = 4;
                            break;
                    }
                    break;
                case 4:
                    switch( state )
                    {
                        case 1:
                        case 6:
                            lastState = 6;
                            break;
                        case 2:
                        case 5:
                            validDateForm = false;
                            break;
                    }
                    break;
                case 5:
                    switch( state )
                    {
                        case 4:
                        case 6:
                            validDateForm = false;
                            break;
                    }
                    break;
                case 6:
                    switch( state )
                    {
                        case 2:
                        case 5:
                            validDateForm = false;
                            break;
                    }
            }
        }
    }

    /**
     * True only once all five flags have been cleared; the non-short-circuit | simply evaluates
     * all of them.
     */
    final boolean isUnclassified()
    {
        return !( noDigits | validDateForm | timeLike | consistentSeparators | simpleNumber );
    }

    final boolean isSimpleNumber()
    {
        return simpleNumber;
    }

    final boolean isValidDateForm()
    {
        return validDateForm;
    }

    final boolean hasNoDigits()
    {
        return noDigits;
    }

    final boolean isTimeLike()
    {
        return timeLike;
    }

    final boolean hasConsistentSeparators()
    {
        return consistentSeparators;
    }

    final int getLastState()
    {
        return lastState;
    }

    final int getMinLength()
    {
        return minLength;
    }

    final int getMaxLength()
    {
        return maxLength;
    }

    final int getMaxSeparators()
    {
        return maxSeparators;
    }
}
