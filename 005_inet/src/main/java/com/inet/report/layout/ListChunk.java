package com.inet.report.layout;

public class ListChunk extends LayoutChunk
{

    private boolean beginning;
    private int listType;

    /**
     * Returns the list type. The list typ defines the format of the label.
     *
     * @return the type
     */
    public int getListType()
    {
        return listType;
    }

    /**
     * Returns true if this chunk is at the beginning of the list item.
     *
     * @return true if this is the beginning of the list item
     */
    public boolean isBeginning()
    {
        return beginning;
    }

    /**
     * Creates a new chunk for this list item.
     *
     * @param listType the list type
     * @param firstLine true if this is the beginning of the list item
     * @param index index of this item in the list
     */
    public ListChunk( int listType, boolean firstLine, int index )
    {
        // Type 4 identifies a list chunk.
        type = 4;
        this.beginning = firstLine;
        this.listType = listType;
    }

    @Override
    public String toString()
    {
        return "ListChunk, type: " + listType + " beginning: " + beginning;
    }

    /**
     * Creates a text for a list label.
     *
     * @param number current list number
     * @param listType list type
     * @return the label to add
     */
    public final static String formatListLabel( int number, int listType )
    {
        // Type 5 is decimal, 6 and 7 are Roman numerals in upper and lower case, and 8 and 9 are
        // upper and lower case letters. Any other type gives an empty label.
        if( listType == 5 )
        {
            return "" + number;
        }
        String label = "";
        switch( listType )
        {
        case 6:
            return toRoman( number );

        case 7:
            return toRoman( number ).toLowerCase();

        case 8:
            return toAlphabetic( number, false );

        case 9:
            return toAlphabetic( number, true );
        }
        return label;
    }

    /**
     * Convert an integer to an alphabetic String in a range of a-z / A-Z.
     *
     * @param index the number to convert, starting with 1
     * @param isLowerCase true for lower case letters
     * @return String
     */
    public static String toAlphabetic( int index, boolean isLowerCase )
    {
        int offset = isLowerCase ? 'a' : 'A';
        // Letters count from 1 without a zero digit: 1 is A, 26 is Z, 28 is AB and 52 is AZ.
        // Values of 0 or below give an empty string.
        if( index <= 0 )
        {
            return "";
        }
        String result = "";
        index -= 1;
        char last = (char)((index % 26) + offset);
        result += last;
        /*
         * Now we have the last character. Repeat for a small number bigger than 0.
         * Basically each time cut the first char of the number.
         */
        index /= 26;
        while( index > 0 )
        {
            char c = (char)(((index - 1) % 26) + offset);
            result = c + result;
            index /= 26;
        }
        return result;
    }

    /**
     * Converts a value from 1 to 4999 into a Roman numeral; other values return "0".
     * For 4999 you will get MMMMCMXCIX.
     *
     * @param value The value to convert into a Roman numeral
     * @return a roman numeral build from capital letters
     */
    public static final String toRoman( int value )
    {
        // For level d, the character at 2d is the one, 2d+1 the five and 2d+2 the ten of that
        // level. Level 3 only ever uses M, since the value is below 4000 there.
        String nines = "IVXLCDM", result = "";

        if( value < 1 || value > 4999 )
        {
            return "0";
        }
        if( value > 3999 )
        {
            // 4999 becomes M followed by the numeral for 3999.
            result += nines.charAt( 6 ); /* special Mx notation for > 3999 */
            value -= 1000;
        }
        /*
         * now we have a number < 4000 more specifically 1 to 3999
         */
        for( int decimal = 3, step = 1000; decimal >= 0; decimal--, step /= 10 )
        {
            // 1987 yields M, CM, LXXX and VII, giving MCMLXXXVII.
            int n = value / step;

            /* transform at current level until no more possible to construct a Roman number */
            value = value % step;
            switch( n )
            {
            case 0:
                break; // do nothing in this case
            case 4:
                result = result + nines.charAt( 2 * decimal + 0 ) + nines.charAt( 2 * decimal + 1 );
                break;
            case 5:
                result += nines.charAt( 2 * decimal + 1 );
                break;
            case 9:
                result = result + nines.charAt( 2 * decimal + 0 ) + nines.charAt( 2 * decimal + 2 );
                break;
            default:
                if( n > 5 )
                {
                    result += nines.charAt( 2 * decimal + 1 );
                    n -= 5;
                }
                for( int i = 0; i < n; i++ )
                {
                    result += nines.charAt( 2 * decimal + 0 );
                }
                break;
            }
        }
        return result;
    }
}
