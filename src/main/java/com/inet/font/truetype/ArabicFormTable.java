/*
 * Maps each code from 0xFE70 to 0xFEFC to a packed int that holds a base character code and, for
 * some entries, a prefix character code. A static initializer fills one shared table once, when
 * the class loads. Plain mappings go in through setSingleEntry and prefixed ones through
 * setLigatureEntry, and both index the table by the code minus 0xFE70. Callers read the packed
 * value with getFormValue, then use isSingleForm to see whether the upper 16 bits hold a prefix.
 * isPresentationForm checks the same range without reading the table.
 */
package com.inet.font.truetype;

/**
 * Helper class for getting the Arabic presentation form - where both the char code and the required prefix are stored
 * as an int value.
 */
public class ArabicFormTable {

    /**
     * Holds 141 slots, one for each code from 0xFE70 through 0xFEFC, since 0xFEFC - 0xFE70 = 140.
     * Slots that no setter call fills, such as the one for 0xFE73, keep 0, and callers cannot tell
     * that apart from an out-of-range code.
     */
    private static int[] codeTable = new int[141];

    static {
        // These entries store only the base code, so the upper 16 bits stay 0; for example, 0xFE80
        // lands at index 0xFE80 - 0xFE70 = 0x10 = 16.
        setSingleEntry( 0xFE80, 0x0621 );
        setSingleEntry( 0xFE81, 0x0622 );
        setSingleEntry( 0xFE82, 0x0622 );
        setSingleEntry( 0xFE83, 0x0623 );
        setSingleEntry( 0xFE84, 0x0623 );
        setSingleEntry( 0xFE85, 0x0624 );
        setSingleEntry( 0xFE86, 0x0624 );
        setSingleEntry( 0xFE87, 0x0625 );
        setSingleEntry( 0xFE88, 0x0625 );
        setSingleEntry( 0xFE89, 0x0626 );
        setSingleEntry( 0xFE8A, 0x0626 );
        setSingleEntry( 0xFE8B, 0x0626 );
        setSingleEntry( 0xFE8C, 0x0626 );
        setSingleEntry( 0xFE8D, 0x0627 );
        setSingleEntry( 0xFE8E, 0x0627 );
        setSingleEntry( 0xFE8F, 0x0628 );
        setSingleEntry( 0xFE90, 0x0628 );
        setSingleEntry( 0xFE91, 0x0628 );
        setSingleEntry( 0xFE92, 0x0628 );
        setSingleEntry( 0xFE93, 0x0629 );
        setSingleEntry( 0xFE94, 0x0629 );
        setSingleEntry( 0xFE95, 0x062A );
        setSingleEntry( 0xFE96, 0x062A );
        setSingleEntry( 0xFE97, 0x062A );
        setSingleEntry( 0xFE98, 0x062A );
        setSingleEntry( 0xFE99, 0x062B );
        setSingleEntry( 0xFE9A, 0x062B );
        setSingleEntry( 0xFE9B, 0x062B );
        setSingleEntry( 0xFE9C, 0x062B );
        setSingleEntry( 0xFE9D, 0x062C );
        setSingleEntry( 0xFE9E, 0x062C );
        setSingleEntry( 0xFE9F, 0x062C );
        setSingleEntry( 0xFEA0, 0x062C );
        setSingleEntry( 0xFEA1, 0x062D );
        setSingleEntry( 0xFEA2, 0x062D );
        setSingleEntry( 0xFEA3, 0x062D );
        setSingleEntry( 0xFEA4, 0x062D );
        setSingleEntry( 0xFEA5, 0x062E );
        setSingleEntry( 0xFEA6, 0x062E );
        setSingleEntry( 0xFEA7, 0x062E );
        setSingleEntry( 0xFEA8, 0x062E );
        setSingleEntry( 0xFEA9, 0x062F );
        setSingleEntry( 0xFEAA, 0x062F );
        setSingleEntry( 0xFEAB, 0x0630 );
        setSingleEntry( 0xFEAC, 0x0630 );
        setSingleEntry( 0xFEAD, 0x0631 );
        setSingleEntry( 0xFEAE, 0x0631 );
        setSingleEntry( 0xFEAF, 0x0632 );
        setSingleEntry( 0xFEB0, 0x0632 );
        setSingleEntry( 0xFEB1, 0x0633 );
        setSingleEntry( 0xFEB2, 0x0633 );
        setSingleEntry( 0xFEB3, 0x0633 );
        setSingleEntry( 0xFEB4, 0x0633 );
        setSingleEntry( 0xFEB5, 0x0634 );
        setSingleEntry( 0xFEB6, 0x0634 );
        setSingleEntry( 0xFEB7, 0x0634 );
        setSingleEntry( 0xFEB8, 0x0634 );
        setSingleEntry( 0xFEB9, 0x0635 );
        setSingleEntry( 0xFEBA, 0x0635 );
        setSingleEntry( 0xFEBB, 0x0635 );
        setSingleEntry( 0xFEBC, 0x0635 );
        setSingleEntry( 0xFEBD, 0x0636 );
        setSingleEntry( 0xFEBE, 0x0636 );
        setSingleEntry( 0xFEBF, 0x0636 );
        setSingleEntry( 0xFEC0, 0x0636 );
        setSingleEntry( 0xFEC1, 0x0637 );
        setSingleEntry( 0xFEC2, 0x0637 );
        setSingleEntry( 0xFEC3, 0x0637 );
        setSingleEntry( 0xFEC4, 0x0637 );
        setSingleEntry( 0xFEC5, 0x0638 );
        setSingleEntry( 0xFEC6, 0x0638 );
        setSingleEntry( 0xFEC7, 0x0638 );
        setSingleEntry( 0xFEC8, 0x0638 );
        setSingleEntry( 0xFEC9, 0x0639 );
        setSingleEntry( 0xFECA, 0x0639 );
        setSingleEntry( 0xFECB, 0x0639 );
        setSingleEntry( 0xFECC, 0x0639 );
        setSingleEntry( 0xFECD, 0x063A );
        setSingleEntry( 0xFECE, 0x063A );
        setSingleEntry( 0xFECF, 0x063A );
        setSingleEntry( 0xFED0, 0x063A );
        setSingleEntry( 0xFED1, 0x0641 );
        setSingleEntry( 0xFED2, 0x0641 );
        setSingleEntry( 0xFED3, 0x0641 );
        setSingleEntry( 0xFED4, 0x0641 );
        setSingleEntry( 0xFED5, 0x0642 );
        setSingleEntry( 0xFED6, 0x0642 );
        setSingleEntry( 0xFED7, 0x0642 );
        setSingleEntry( 0xFED8, 0x0642 );
        setSingleEntry( 0xFED9, 0x0643 );
        setSingleEntry( 0xFEDA, 0x0643 );
        setSingleEntry( 0xFEDB, 0x0643 );
        setSingleEntry( 0xFEDC, 0x0643 );
        setSingleEntry( 0xFEDD, 0x0644 );
        setSingleEntry( 0xFEDE, 0x0644 );
        setSingleEntry( 0xFEDF, 0x0644 );
        setSingleEntry( 0xFEE0, 0x0644 );
        setSingleEntry( 0xFEE1, 0x0645 );
        setSingleEntry( 0xFEE2, 0x0645 );
        setSingleEntry( 0xFEE3, 0x0645 );
        setSingleEntry( 0xFEE4, 0x0645 );
        setSingleEntry( 0xFEE5, 0x0646 );
        setSingleEntry( 0xFEE6, 0x0646 );
        setSingleEntry( 0xFEE7, 0x0646 );
        setSingleEntry( 0xFEE8, 0x0646 );
        setSingleEntry( 0xFEE9, 0x0647 );
        setSingleEntry( 0xFEEA, 0x0647 );
        setSingleEntry( 0xFEEB, 0x0647 );
        setSingleEntry( 0xFEEC, 0x0647 );
        setSingleEntry( 0xFEED, 0x0648 );
        setSingleEntry( 0xFEEE, 0x0648 );
        setSingleEntry( 0xFEEF, 0x0649 );
        setSingleEntry( 0xFEF0, 0x0649 );
        setSingleEntry( 0xFEF1, 0x064A );
        setSingleEntry( 0xFEF2, 0x064A );
        setSingleEntry( 0xFEF3, 0x064A );
        setSingleEntry( 0xFEF4, 0x064A );

        // These entries pack a prefix of 0x0020 or 0x0640 above the base code, so isSingleForm
        // reports false for them; 0xFE70 gives (0x0020 << 16) | 0x064B = 0x0020064B.
        setLigatureEntry( 0xFE70, 0x0020, 0x064B );
        setLigatureEntry( 0xFE71, 0x0640, 0x064B );
        setLigatureEntry( 0xFE72, 0x0020, 0x064C );
        setLigatureEntry( 0xFE74, 0x0020, 0x064D );
        setLigatureEntry( 0xFE76, 0x0020, 0x064E );
        setLigatureEntry( 0xFE77, 0x0640, 0x064E );
        setLigatureEntry( 0xFE78, 0x0020, 0x064F );
        setLigatureEntry( 0xFE79, 0x0640, 0x064F );
        setLigatureEntry( 0xFE7A, 0x0020, 0x0650 );
        setLigatureEntry( 0xFE7B, 0x0640, 0x0650 );
        setLigatureEntry( 0xFE7C, 0x0020, 0x0651 );
        setLigatureEntry( 0xFE7D, 0x0640, 0x0651 );
        setLigatureEntry( 0xFE7E, 0x0020, 0x0652 );
        setLigatureEntry( 0xFE7F, 0x0640, 0x0652 );

        // ligatures
        setLigatureEntry( 0xFEF5, 0x0644, 0x0622 );
        // The codes of each pair here share the same prefix and base, so getFormValue gives the
        // same result for both; 0xFEF5 and 0xFEF6 both yield 0x06440622.
        setLigatureEntry( 0xFEF6, 0x0644, 0x0622 );
        setLigatureEntry( 0xFEF7, 0x0644, 0x0623 );
        setLigatureEntry( 0xFEF8, 0x0644, 0x0623 );
        setLigatureEntry( 0xFEF9, 0x0644, 0x0625 );
        setLigatureEntry( 0xFEFA, 0x0644, 0x0625 );
        setLigatureEntry( 0xFEFB, 0x0644, 0x0627 );
        setLigatureEntry( 0xFEFC, 0x0644, 0x0627 );
    }

    private static void setSingleEntry( int presentationForm, int charCode ) {
        // There is no range check, so a code outside 0xFE70..0xFEFC would throw
        // ArrayIndexOutOfBoundsException while the class loads; any new entry must stay within the
        // table's 141 slots.
        codeTable[presentationForm - 0xFE70] = charCode;
    }

    private static void setLigatureEntry( int presentationForm, int prefix, int charCode ) {
        // The OR keeps the prefix and the base code apart only while charCode fits in 16 bits, as
        // every code passed here does.
        codeTable[presentationForm - 0xFE70] = (prefix << 16) | charCode;
    }

    /**
     * Returns the prefix and the char code as an int.
     *
     * @param c the char
     * @return the bits above 0xffff hold the prefix character, the lower bits the unicode of the base character
     */
    public static int getFormValue( char c ) {
        // The bounds check keeps the index c - 0xFE70 within 0..140; a char below 0xFE70 would
        // otherwise give a negative index.
        if( c >= 0xFE70 && c <= 0xFEFC ) {
            return codeTable[c - 0xFE70];
        }
        // A result of 0 means the char is out of range; an unfilled slot inside the range returns
        // 0 as well.
        return 0;
    }

    /**
     * Returns {@code true} if the return value of {@link #getFormValue(char)} contains only a single character and no prefix.
     *
     * @param formValue the return of the method getFormValue
     * @return true if the form value has only one char.
     */
    public static boolean isSingleForm( int formValue ) {
        // The shift by 16 leaves just the prefix: 0x0020064B >> 16 = 0x20, so that value is not
        // single, while a plain entry such as 0x0621 shifts to 0. The value 0, returned for
        // unmapped codes, also counts as single.
        return formValue >> 16 == 0;
    }

    /**
     * True if the code is represent by a presentation form.
     *
     * @param value the value to check
     * @return true if it is a presentation form
     */
    public static boolean isPresentationForm( int value ) {
        // Checks only the range that getFormValue uses, so it returns true for codes such as
        // 0xFE73 whose table slot is 0.
        return value >= 0xFE70 && value <= 0xFEFC;
    }
}
