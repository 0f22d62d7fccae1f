package com.inet.report.layout;

/**
 * This chunk stores to-be-printed list information.
 */
public class ListChunk extends LayoutElement {
    private boolean beginning;

    private int     type;

    public int getType() {
        return type;
    }

    public boolean isBeginning() {
        return this.beginning;
    }

    /**
     * @param type the list type.
     * @param beginning True if we are beginning the list, false if we are
     *            processing the list.
     */
    public ListChunk( int type, boolean beginning, int count ) {
        // element type 4 is a list
        elementType = 4;
        this.beginning = beginning;
        this.type = type;
    }

    /**
     * Just a little descriptive function
     */
    @Override
    public String toString() {
        return "ListChunk, type: " + type + " beginning: " + beginning;
        //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Utility methods for creating list numbering.
     * 
     * @param num An integer to format.
     * @param format A list numbering format
     * @return A correctly formatted numbering string.
     */
    public final static String formatListNumber( int num, int format ) {
        String num_s = ""; //$NON-NLS-1$
        switch( format ) {
            case 5: // number
                // Format codes other than 5 to 9 produce "".
                return num + ""; //$NON-NLS-1$
            case 6: // upper roman
                num_s = toRoman( num );
                break;
            case 7: // lower roman
                num_s = toRoman( num );
                num_s = num_s.toLowerCase();
                break;
            case 8: // upper letter
                num_s = toAlphabetic( num, false );
                break;
            case 9: // lower letter
                num_s = toAlphabetic( num, true );
                break;
        }
        return num_s;
    }

    /**
     * Returns an alphabetic representation for a given number
     */
    public static String toAlphabetic( int num, boolean lowerCase ) {
        int abcStart = lowerCase ? 'a' : 'A';
        String alphNum = ""; //$NON-NLS-1$

        if( num <= 0 ) return alphNum;

        // Shifting to zero-based makes 1 map to A and 26 to Z. Example: 27 gives "AA", 28 gives
        // "AB". Zero and negative numbers give "".
        num--;
        alphNum += (char)( abcStart + ( num % 26 ) );
        num /= 26;

        for( ; num > 0; num /= 26 ) {
            alphNum = (char)( abcStart + ( ( num - 1 ) % 26 ) ) + alphNum;
        }

        return alphNum;
    }

    /**
     * Convenience method to get our Roman Numerals.
     * 
     * @param num A number to change (1-4999 works fine)
     * @return The roman numeral representationed of the number. Returns "0" if
     *         the number is out of bounds.
     */
    public final static String toRoman( int num ) {
        // For each decimal place k (3 = thousands), index 2k is the unit letter, 2k+1 the five and
        // 2k+2 the next unit. Example: 1994 gives MCMXCIV.
        String prestring = "IVXLCDM"; //$NON-NLS-1$
        String buffer = ""; //$NON-NLS-1$
        int den = 1000;
        if( num < 1 || num > 4999 ) {
            return "0"; //$NON-NLS-1$
        }
        // Reducing num to at most 3999 keeps the thousands digit at most 3, so index 7, past the
        // end of prestring, is never read. Example: 4000 gives MMMM.
        if( num > 3999 ) {
            buffer += prestring.charAt( 6 );
            num -= 1000;
        }
        for( int k = 3; k >= 0; k-- ) {
            int addnum = num / den;
            num %= den;
            switch( addnum ) {
                case 0: // 0
                    break;
                case 4: // 4
                    buffer += prestring.charAt( 2 * k );
                    buffer += prestring.charAt( 2 * k + 1 );
                    break;
                case 5: // 5
                    buffer += prestring.charAt( 2 * k + 1 );
                    break;
                case 9: // 9
                    buffer += prestring.charAt( 2 * k );
                    buffer += prestring.charAt( 2 * k + 2 );
                    break;
                default: // (1-3, 6-8)
                    if( addnum > 5 ) {
                        buffer += prestring.charAt( 2 * k + 1 );
                        addnum -= 5;
                    }
                    for( int l = 0; l < addnum; l++ ) {
                        buffer += prestring.charAt( 2 * k );
                    }
                    break;
            }
            den /= 10;
        }
        return buffer;
    }

}
