package com.inet.font.truetype;

/**
 * Helper class for resolving the generic font name according to flags and panose values.
 */
public class GenericFontNameResolver {

	/**
	 * Given the panose and postscript values, will determine a generic font name for use as a fallback.
	 *
	 * @param panoseFamily the panose family
	 * @param panoseSerif the panose serif
	 * @param panoseLetterform the panose letterform
	 * @param isPanoseSymbolic if the panose is symbolic, for comparing with a postscript flag
	 * @param isPostscriptSymbolic if the postscript is symbolic, for comparing with panose flag
	 * @return a generic font name
	 */
	public static String resolveGenericName( int panoseFamily, int panoseSerif, int panoseLetterform, boolean isPanoseSymbolic, boolean isPostscriptSymbolic ) {
	    String generic = "SANSSERIF";
        boolean conflict = false;
        boolean panoseAvailable = false;
	    // The value -1 marks a panose value that is not available. When all three are present, a
	    // serif type from 1 to 10 means SERIF.
	    if( panoseFamily != -1 && panoseSerif != -1 && panoseLetterform != -1 ) {
            if( panoseSerif > 0 && panoseSerif < 11 ) {
                generic = "SERIF";
            }
            // Letterform bits 0x9 both being set is taken as a contradiction of the symbolic flag.
            conflict = ( panoseLetterform & 0x9 ) == 0x9;
            panoseAvailable = true;
        } else {
            // With only the family known, families 1 to 7 are treated as serif.
            if( panoseFamily != -1 && panoseFamily > 0 && panoseFamily < 8 ) {
                generic = "SERIF";
            }
        }

        // Panose symbolic status is ignored when it disagrees with the letterform conflict check.
        if( isPanoseSymbolic && panoseAvailable && isPostscriptSymbolic != conflict ) {
            isPanoseSymbolic = false;
        }

        // MONOSPACED is returned only when both sources say the font is symbolic, and it overrides
        // SERIF.
        if( isPanoseSymbolic && isPostscriptSymbolic ) {
            generic = "MONOSPACED";
        }
        return generic;
	}

}
