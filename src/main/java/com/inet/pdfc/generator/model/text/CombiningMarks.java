package com.inet.pdfc.generator.model.text;

/**
 * Maps the spacing forms of diacritics (an accent written as a character of its own, e.g. U+00A8 DIAERESIS) to their
 * combining forms (e.g. U+0308 COMBINING DIAERESIS). PDF text often places an accent as a glyph of its own above the
 * base letter; with the combining form the letter and the accent can be normalized into one character.
 */
class CombiningMarks {

    /** the spacing diacritics, at the same index as their combining forms in {@link #COMBINING} */
    private static final String SPACING   = "\u0060\u02CB\u00B4\u02CA\u005E\u02C6\u007E\u02DC\u00AF\u02C9\u02D8\u02D9\u00A8\u02DA\u02DD\u02C7\u00B8\u02DB";

    private static final String COMBINING = "\u0300\u0300\u0301\u0301\u0302\u0302\u0303\u0303\u0304\u0304\u0306\u0307\u0308\u030A\u030B\u030C\u0327\u0328";

    private CombiningMarks() {
        // static only
    }

    /**
     * Tests whether the character is the spacing form of a diacritic that has a combining form.
     *
     * @param c the character
     * @return true if {@link #toCombiningMark(char)} gives a combining mark for it
     */
    static boolean isSpacingDiacritic( char c ) {
        return SPACING.indexOf( c ) >= 0;
    }

    /**
     * Returns the combining form of a spacing diacritic.
     *
     * @param c the spacing diacritic
     * @return the combining mark, or the character itself if it is no spacing diacritic
     */
    static char toCombiningMark( char c ) {
        int index = SPACING.indexOf( c );
        return index >= 0 ? COMBINING.charAt( index ) : c;
    }
}
