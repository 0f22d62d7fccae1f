package com.inet.report.layout;

/**
 * Chunk that marks the beginning or the end of a list.
 */
public class ListChunk extends Chunk {

    public static final int     INDENT_PER_LEVEL = 300;

    // List type constants
    public static final int     DISK             = 0;
    public static final int     SQUARE           = 1;
    public static final int     CIRCLE           = 2;
    public static final int     GRAPHICAL_MAX    = CIRCLE;

    /** Minimum limit value for numeric list types */
    public static final int     TEXTUAL_MIN      = 5;
    public static final int     NUMERIC          = TEXTUAL_MIN;
    public static final int     U_ROMAN          = TEXTUAL_MIN + 1;
    public static final int     L_ROMAN          = TEXTUAL_MIN + 2;
    public static final int     U_ALPHA          = TEXTUAL_MIN + 3;
    public static final int     L_ALPHA          = TEXTUAL_MIN + 4;

    // radius of the disc
    public static final int     DISC_RADIUS      = 45;

    private boolean             beginningTag;                                                                      // True for beginning of list, false for the end
    private int                 listType;                                                                          // one of the list type constants

    /**
     * Returns the list type.
     *
     * @return the list type
     */
    public int getListType()
    {
        return listType;
    }

    /**
     * Returns whether this chunk marks the beginning of a list.
     *
     * @return true for the beginning, false for the end
     */
    public boolean isBeginningTag()
    {
        return beginningTag;
    }

    /**
     * Creates a list chunk.
     *
     * @param listType
     * @param beginningTag
     * @param listElementNumber
     */
    public ListChunk( int listType, boolean beginningTag, int listElementNumber )
    {
        // 4 is the chunk type for list chunks.
        chunkType = 4;

        this.beginningTag = beginningTag;
        this.listType = listType;
    }

    @Override
    public String toString()
    {
        return "ListChunk, type: " + listType + " beginning: " + beginningTag;
    }

    // =====================================================================
    // Static methods
    // =====================================================================
    /**
     * Depending on the list type, returns a string representation of the number Only numerics may be used this way!!!
     *
     * @param listType
     * @param value
     */
    public final static String convertNumber( int value, int listType )
    {
        if( listType == NUMERIC )
        {
            return value + "";
        }

        String result = "";
        switch( listType )
        {
            case U_ROMAN :
                result = calculateRomanNumerals( value );
                break;
            case L_ROMAN :
                result = calculateRomanNumerals( value ).toLowerCase();
                break;
            case U_ALPHA :
                result = getLatinListValue( value, false );
                break;
            case L_ALPHA :
                result = getLatinListValue( value, true );
                break;
        }
        return result;
    }

    /**
     * Converts a number to letters: 1 to A, 26 to Z, 27 to AA. Thus this system is <b>not </b> equivalent to Roman
     * Numeral conversion
     *
     * @param value
     *            number
     * @param lowerCase
     *            output chars in lower case
     * @return the letters, an empty string for values below 1
     */
    public static String getLatinListValue( int value, boolean lowerCase )
    {
        int startChar = lowerCase ? 'a' : 'A';
        if( value <= 0 )
            return "";

        String word = "";
        // Bijective base 26: shift to zero-based so 26 gives Z and 27 gives AA. Example: 28
        // becomes 27, last char B, then 1 gives A, so AB.
        --value;
        word = (char)( startChar + value % 26 ) + word;
        value = value / 26;
        while( value > 0 )
        {
            // Each higher place is 1 to 26, hence the subtraction of 1 before the modulo and
            // division.
            word = (char)( startChar + ( value - 1 ) % 26 ) + word;
            value = ( value - 1 ) / 26;
        }
        return word;
    }

    /**
     * Converts a number between 1 and 4999 to Roman numerals.
     *
     * @param value
     * @return String the numerals, "0" for values outside the range
     */
    public final static String calculateRomanNumerals( int value )
    {
        String romanChars = "IVXLCDM";
        String resultString = "";

        int power = 1000;
        // need to count from the left
        if( value < 1 || value > 4999 )
            return "0";
        // Values 4000 to 4999 get one extra M so the loop sees 3000 to 3999 and writes at most
        // three more Ms.
        if( value > 3999 ) // doing the 1000 part
        {
            resultString += romanChars.charAt( 6 );
            value -= 1000;
        }
        // i picks the char pair for each place: 3 is M, 2 is C/D, 1 is X/L, 0 is I/V. Example:
        // 1994 gives M, CM, XC, IV.
        for( int i = 3; i >= 0; --i )
        {
            int digit = value / power;
            value = value % power;
            switch( digit )
            {

                case 0 : // simply skip
                    break;
                case 9 : // roman 10-1
                    // A 9 takes the one char of this place and the one char of the next place,
                    // e.g. IX or CM.
                    resultString += ( romanChars.charAt( 2 * i ) );
                    resultString += ( romanChars.charAt( 2 * ( i + 1 ) ) );
                    break;
                case 5 : // roman:5
                    resultString += ( romanChars.charAt( 2 * i + 1 ) );
                    break;
                case 4 : // roman 5-1
                    resultString += ( romanChars.charAt( 2 * i ) );
                    resultString += ( romanChars.charAt( 2 * i + 1 ) );
                    break;
                default : // simply split into segments
                    // Digits 6 to 8 start with the five char, then the remaining ones, e.g. 7
                    // gives VII.
                    if( digit > 5 )
                    {
                        resultString += ( romanChars.charAt( 2 * i + 1 ) );
                        digit -= 5;
                    }
                    for( int ii = 0; ii < digit; ++ii )
                        // roman 1
                        resultString += ( romanChars.charAt( 2 * i ) );
                    break;
            }
            power = power / 10;
        }
        return resultString;
    }
}
