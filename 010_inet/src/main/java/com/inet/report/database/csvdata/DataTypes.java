/*
 * Narrows down which data types a column can hold by scanning its values one at a time. Each
 * possibility flag starts true and can only turn false, while length, separator and number-format
 * information accumulates across values; only separatorCount and numberState are reset per value.
 * scanChar classifies characters, finishValue folds the per-value result into the column-wide
 * state, and dates are checked last by a lazily created DateDetector. The resolver reads the flags
 * afterwards to decide which converters to try.
 */
package com.inet.report.database.csvdata;

import java.util.Locale;

public class DataTypes {

    private boolean booleanPossible = true;

    private boolean numberPossible = true;

    private boolean timePossible = true;

    private boolean datePossible = true;

    private boolean ipv4Possible = true;

    /**
     * Separators (space, '/', ':', '.', ',', '-') seen in the current value.
     */
    private int separatorCount;

    private int length;

    /**
     * Number format of the current value: 0 no separator, 1 one '.', 2 several '.', 3 one ',', 4
     * several ',', 5 '.' before ',', 6 ',' before '.'.
     */
    private int numberState;

    /**
     * Shortest non-empty value length; 0 means no non-empty value has been seen yet.
     */
    private int minLength;

    private int maxLength;

    private int maxSeparatorCount;

    /**
     * Number format combined over all values, with the same codes as numberState;
     * NumberValueConverter chooses English or German parsing from it.
     */
    private int numberType;

    private final Locale locale;

    private DateDetector dateTimeScanner;

    public DataTypes(Locale locale) {
        this.locale = locale;
    }

    public void scanValue(String value) {
        // A null value leaves all state unchanged.
        if (value == null) {
            return;
        }
        reset();

        length = value.length();
        for (int i = 0; i < length; i++) {
            scanChar(value.charAt(i), i);
        }
        finishValue();

        // Runs only when the character and separator checks have not ruled out a date; empty
        // values are skipped so they never narrow the patterns.
        if (datePossible && length > 0) {
            if (dateTimeScanner == null) {
                dateTimeScanner = new DateDetector(Locale.ENGLISH, Locale.getDefault(), locale);
                dateTimeScanner.addPattern("yyyy-MM-dd", Locale.ENGLISH);
                dateTimeScanner.addPattern("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
                dateTimeScanner.addPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);
                dateTimeScanner.addPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            }

            dateTimeScanner.scanValue(value);

            // Dates stay possible only while the detector still reports at least one pattern after
            // this value.
            datePossible = dateTimeScanner.getPatternCount() > 0;
        }
    }

    private void reset() {
        separatorCount = 0;
        numberState = 0;
    }

    private void scanChar(char ch, int pos) {
        switch (ch) {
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
        // Space and '/' fit only dates, so every other type is ruled out.
        case ' ':
        case '/':
            ipv4Possible = false;
            numberPossible = false;
            timePossible = false;
            booleanPossible = false;
            separatorCount++;
            break;
        // Unlike the other separators, ':' keeps time and date possible.
        case ':':
            ipv4Possible = false;
            numberPossible = false;
            booleanPossible = false;
            separatorCount++;
            break;
        // Example: "1.234.567" moves 0 to 1 to 2, and "1.234,5" moves 0 to 1, then ',' to 5; a '.'
        // in state 5 or 6 rules out numbers.
        case '.':
            if (numberPossible) {
                switch (numberState) {
                case 0:
                    numberState = 1;
                    break;
                case 1:
                    numberState = 2;
                    break;
                case 3:
                case 4:
                    numberState = 6;
                    break;
                case 5:
                case 6:
                    numberPossible = false;
                    break;
                }
            }
            booleanPossible = false;
            timePossible = false;
            separatorCount++;
            break;
        // Mirror of the '.' case: "1,234,567" goes 0, 3, 4, while "1.2,3,4" reaches 5 and its
        // second ',' rules out numbers.
        case ',':
            if (numberPossible) {
                switch (numberState) {
                case 0:
                    numberState = 3;
                    break;
                case 1:
                case 2:
                    numberState = 5;
                    break;
                case 3:
                    numberState = 4;
                    break;
                case 5:
                case 6:
                    numberPossible = false;
                    break;
                }
            }
            ipv4Possible = false;
            booleanPossible = false;
            timePossible = false;
            separatorCount++;
            break;
        case '-':
            ipv4Possible = false;
            booleanPossible = false;
            timePossible = false;
            separatorCount++;
            // A leading '-' is a sign, so only a '-' after the first character rules out numbers.
            if (pos > 0) {
                numberPossible = false;
            }
            break;
        // Letters and other characters keep only boolean and date possible.
        default:
            ipv4Possible = false;
            numberPossible = false;
            timePossible = false;
        }
    }

    private void finishValue() {
        if (length > 0) {
            // Time and date need at least one separator and the same separator count as earlier
            // non-empty values; maxSeparatorCount is updated only below, so the first non-empty
            // value always passes the count test. Example: "12:30" then "12:30:15" rules out both
            // on the second value.
            if ((separatorCount != maxSeparatorCount && maxLength > 0) || separatorCount == 0) {
                timePossible = false;
                datePossible = false;
            }
            minLength = minLength > 0 ? Math.min(minLength, length) : length;
        }

        if (booleanPossible) {
            // Only empty values and values of 4 or 5 characters keep boolean possible.
            switch (length) {
            case 0:
            case 4:
            case 5:
                break;
            default:
                booleanPossible = false;
                break;
            }
        }

        if (ipv4Possible && length > 0 && separatorCount != 3) {
            ipv4Possible = false;
        }
        maxLength = Math.max(maxLength, length);
        maxSeparatorCount = Math.max(maxSeparatorCount, separatorCount);

        // Folds this value's format into the column format: type 1 ("1.5") meeting state 3
        // ("1,000") becomes 6, comma grouping with a dot decimal, while type 2 meeting state 4 or
        // 6 rules out numbers. An empty value has state 0, which matches no inner case and leaves
        // the type unchanged.
        if (numberPossible && numberType != numberState) {
            switch (numberType) {
            case 0:
                numberType = numberState;
                break;
            case 1:
                switch (numberState) {
                case 2:
                    numberType = 2;
                    break;
                case 3:
                case 4:
                case 6:
                    numberType = 6;
                    break;
                case 5:
                    numberType = 5;
                    break;
                }
                break;
            case 2:
                switch (numberState) {
                case 3:
                case 5:
                    numberType = 5;
                    break;
                case 4:
                case 6:
                    numberPossible = false;
                    break;
                }
                break;
            case 3:
                switch (numberState) {
                case 1:
                case 6:
                    numberType = 6;
                    break;
                case 2:
                case 5:
                    numberType = 5;
                    break;
                case 4:
                    numberType = 4;
                    break;
                }
                break;
            case 4:
                switch (numberState) {
                case 1:
                case 6:
                    numberType = 6;
                    break;
                case 2:
                case 5:
                    numberPossible = false;
                    break;
                }
                break;
            case 5:
                switch (numberState) {
                case 4:
                case 6:
                    numberPossible = false;
                    break;
                }
                break;
            case 6:
                switch (numberState) {
                case 2:
                case 5:
                    numberPossible = false;
                    break;
                }
                break;
            }
        }
    }

    boolean isNoTypePossible() {
        // Uses non-short-circuit OR; true once every type flag has been cleared.
        return !(booleanPossible | numberPossible | timePossible | datePossible | ipv4Possible);
    }

    public boolean isIPv4Possible() {
        return ipv4Possible;
    }

    public boolean isNumberPossible() {
        return numberPossible;
    }

    public boolean isBooleanPossible() {
        return booleanPossible;
    }

    public boolean isTimePossible() {
        return timePossible;
    }

    public boolean isDatePossible() {
        return datePossible;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Null until a non-empty value reaches the date check.
     */
    public DateDetector getDateTimeScanner() {
        return dateTimeScanner;
    }

    int getNumberType() {
        return numberType;
    }

    int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    int getMaxSeparatorCount() {
        return maxSeparatorCount;
    }

}
