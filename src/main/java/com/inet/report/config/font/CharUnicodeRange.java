package com.inet.report.config.font;

import com.inet.annotations.JsonData;

/**
 * This class represents a list of Unicode ranges that are used in the font. There is a predefined list with all
 * unicode ranges and a binary representation for every font.
 */
@JsonData
public class CharUnicodeRange {

    /**
     * The unknown subrange
     */
    private static final int RANGE_UNKNOWN = -1;

    /**
     * The size for every block in an integer array
     */
    private static final int BLOCK_SIZE_BITS = 32;

    /**
     * Searched in array order by getIndexOfCodeInterval, which stops at the first entry whose
     * lastChar is at or above the char. Entry order therefore decides results. Bit positions 0 to
     * 70 must fit into the 128 bits of the four-int array.
     */
    private static final SingleCharRange[] UNICODE_RANGES = //

    {
            /* 0 */
            new SingleCharRange(0, "Basic Latin", 0, 0x007F),
            /* 1 */
            new SingleCharRange(1, "Latin-1 Supplement", 0x0080, 0x00FF),
            /* 2 */
            new SingleCharRange(2, "Latin Extended-A", 0x0100, 0x017F),
            /* 3 */
            new SingleCharRange(3, "Latin Extended-B", 0x0180, 0x024F),
            /* 4 */
            new SingleCharRange(4, "IPA Extensions", 0x0250, 0x02AF),
            /* 5 */
            new SingleCharRange(5, "Spacing Modifier Letters", 0x02B0, 0x02FF),
            /* 6 */
            new SingleCharRange(6, "Combining Diacritical Marks", 0x0300, 0x036F),
            /* 7 */
            new SingleCharRange(7, "Basic Greek", 0x0370, 0x03CF),
            /* 8 */
            new SingleCharRange(8, "Greek Symbols And Coptic", 0x03D0, 0x03FF),
            /* 9 */
            new SingleCharRange(9, "Cyrillic", 0x0400, 0x04FF),
            /* 10 */
            new SingleCharRange(10, "Armenian", 0x0530, 0x058F),
            /* 11 */
            new SingleCharRange(11, "Basic Hebrew", 0x05D0, 0x05EA),
            /* 12 */
            new SingleCharRange(12, "Hebrew Extended (A and B blocks combined)", 0x0590, 0x05FF),
            /* 13 */
            new SingleCharRange(13, "Basic Arabic", 0x0600, 0x0652),
            /* 14 */
            new SingleCharRange(14, "Arabic Extended", 0x0653, 0x06FF),
            /* 15 */
            new SingleCharRange(15, "Devanagari", 0x0900, 0x097F),
            /* 16 */
            new SingleCharRange(16, "Bengali", 0x0980, 0x09FF),
            /* 17 */
            new SingleCharRange(17, "Gurmukhi", 0x0A00, 0x0A7F),
            /* 18 */
            new SingleCharRange(18, "Gujarati", 0x0A80, 0x0AFF),
            /* 19 */
            new SingleCharRange(19, "Oriya", 0x0B00, 0x0B7F),
            /* 20 */
            new SingleCharRange(20, "Tamil", 0x0B80, 0x0BFF),
            /* 21 */
            new SingleCharRange(21, "Telugu", 0x0C00, 0x0C7F),
            /* 22 */
            new SingleCharRange(22, "Kannada", 0x0C80, 0x0CFF),
            /* 23 */
            new SingleCharRange(23, "Malayalam", 0x0D00, 0x0D7F),
            /* 24 */
            new SingleCharRange(24, "Thai", 0x0E00, 0x0E7F),
            /* 25 */
            new SingleCharRange(25, "Lao", 0x0E80, 0x0EFF),
            /* 26 */
            new SingleCharRange(26, "Basic Georgian", 0x10D0, 0x10FF),
            /* 27 */
            new SingleCharRange(27, "Georgian Extended", 0x10A0, 0x10CF),
            /* 28 */
            new SingleCharRange(28, "Hangul Jamo", 0x1100, 0x11FF),

            /* 29 */
            new SingleCharRange(29, "Latin Extended Additional", 0x1E00, 0x1EFF),
            /* 30 */
            new SingleCharRange(30, "Greek Extended", 0x1F00, 0x1FFF),
            /* 31 */
            new SingleCharRange(31, "General Punctuation", 0x2000, 0x206F),
            /* 32 */
            new SingleCharRange(32, "Superscripts And Subscripts", 0x2070, 0x209F),
            /* 33 */
            new SingleCharRange(33, "Currency Symbols", 0x20A0, 0x20CF),
            /* 34 */
            new SingleCharRange(34, "Combining Diacritical Marks For Symbols", 0x20D0, 0x20FF),
            /* 35 */
            new SingleCharRange(35, "Letterlike Symbols", 0x2100, 0x214F),
            /* 36 */
            new SingleCharRange(36, "Number Forms", 0x2150, 0x218F),
            /* 37 */
            new SingleCharRange(37, "Arrows", 0x2190, 0x21FF),
            /* 38 */
            new SingleCharRange(38, "Mathematical Operators", 0x2200, 0x22FF),
            /* 39 */
            new SingleCharRange(39, "Miscellaneous Technical", 0x2300, 0x23FF),
            /* 40 */
            new SingleCharRange(40, "Control Pictures", 0x2400, 0x243F),
            /* 41 */
            new SingleCharRange(41, "Optical Character Recognition", 0x2440, 0x245F),
            /* 42 */
            new SingleCharRange(42, "Enclosed Alphanumerics", 0x2460, 0x24FF),
            /* 43 */
            new SingleCharRange(43, "Box Drawing", 0x2500, 0x257F),
            /* 44 */
            new SingleCharRange(44, "Block Elements", 0x2580, 0x259F),
            /* 45 */
            new SingleCharRange(45, "Geometric Shapes", 0x25A0, 0x25Ff),
            /* 46 */
            new SingleCharRange(46, "Miscellaneous Symbols", 0x2600, 0x26FF),
            /* 47 */
            new SingleCharRange(47, "Dingbats", 0x2700, 0x27BF),
            /* 48 */
            new SingleCharRange(48, "CJK Symbols And Punctuation", 0x3000, 0x303F),
            /* 49 */
            new SingleCharRange(49, "Hiragana", 0x3040, 0x309F),
            /* 50 */
            new SingleCharRange(50, "Katakana", 0x30A0, 0x30FF),
            /* 51 */
            new SingleCharRange(51, "Bopomofo", 0x3100, 0x312F),
            /* 52 */
            new SingleCharRange(52, "Hangul Compatibility Jamo", 0x3130, 0x318F),
            /* 53 */
            new SingleCharRange(53, "CJK Miscellaneous", 0x3190, 0x319F),
            /* 54 */
            new SingleCharRange(54, "Enclosed CJK Letters And Months", 0x3200, 0x32FF),
            /* 55 */
            new SingleCharRange(55, "CJK Compatibility", 0x3300, 0x33FF),
            /* 56 */
            new SingleCharRange(56, "Hangul", 0x3400, 0x3D2D),
            /* 57 */
            new SingleCharRange(57, "Hangul Supplementary-A", 0x3D2E, 0x44B7),
            /* 58 */
            new SingleCharRange(58, "Reserved for Unicode SubRanges", 0x44B8, 0x4DEF),
            /* 59 */
            new SingleCharRange(59, "CJK Unified Ideographs", 0x4e00, 0x9fff),
            /* 60 */
            new SingleCharRange(60, "Private Use Area", 0xE000, 0xF8FF),
            /* 61 */
            new SingleCharRange(61, "CJK Compatibility Ideographs", 0xF900, 0xFAFF),
            /* 62 */
            new SingleCharRange(62, "Alphabetic Presentation Forms", 0xFB00, 0xFB4F),
            /* 63 */
            new SingleCharRange(63, "Arabic Presentation Forms-A", 0xFB50, 0xFDFF),
            /* 64 */
            new SingleCharRange(64, "Combining Half Marks", 0xFE20, 0xFE2F),
            /* 65 */
            new SingleCharRange(65, "CJK Compatibility Forms", 0xFE30, 0xFE4F),
            /* 66 */
            new SingleCharRange(66, "Small Form Variants", 0xFE50, 0xFE6F),
            /* 67 */
            new SingleCharRange(67, "Arabic Presentation Forms-B", 0xFE70, 0xFEFF),
            /* 68 */
            new SingleCharRange(68, "Halfwidth And Fullwidth Forms", 0xFF00, 0xFFEF),
            /* 69 */
            new SingleCharRange(69, "Specials", 0xFFF0, 0xFFFD),
            /* 70 */
            new SingleCharRange(70, "Hangul Extended", 0xac00, 0xd7a3)

    };

    /**
     * The range values for this font
     */
    private int[] ranges;

    /**
     * A simple private constructor, used for JSON deserialization.
     */
    private CharUnicodeRange() {
        // nothing to do
    }

    /**
     * The constructor. Computes the binary representation from the passed Unicode range string.
     *
     * @param unicodeRangeString the Unicode range string
     */
    private CharUnicodeRange( String unicodeRangeString ) {
        // A null or empty string yields four zero ints, and every range contains such an object.
        ranges = getBinaryRange(unicodeRangeString);
    }

    /**
     * The constructor. Uses an already calculated binary representation of a Unicode range.
     *
     * @param binaryRange the binary representation
     */
    private CharUnicodeRange( int[] binaryRange ) {
        // The array is stored as passed, without a copy, so later changes by the caller show here.
        ranges = binaryRange;
    }

    /**
     * The public method used to create a Unicode range object based on an Unicode range string.
     *
     * @param unicodeRangeString the Unicode range string
     * @return the CharUnicodeRange object representing the passed string.
     */
    public static CharUnicodeRange getCharUnicodeRange( String unicodeRangeString ) {
        return new CharUnicodeRange(unicodeRangeString);
    }

    /**
     * The public method used to create a Unicode range object based on an already calculated binary representation of a
     * Unicode range.
     *
     * @param binaryRange the binary representation
     * @return the {@link CharUnicodeRange} object representing the passed range.
     */
    public static CharUnicodeRange getCharUnicodeRange( int[] binaryRange ) {
        return new CharUnicodeRange(binaryRange);
    }

    /**
     * Converts a Unicode range string to a binary representation array.
     *
     * @param unicodeRangeString the Unicode range string
     * @return the binary representation.
     */
    private int[] getBinaryRange( final String unicodeRangeString ) {

        // 4 ints of 32 bits give 128 bit positions, enough for positions 0 to 70.
        final int[] binaryRepresentaion = new int[4];
        if (unicodeRangeString == null || unicodeRangeString.length() == 0) {
            return binaryRepresentaion;
        }

        // Each char only sets the bit of its range. Repeated chars set the same bit again with no
        // further effect.
        for (int i = 0; i < unicodeRangeString.length(); i++) {
            final char c = unicodeRangeString.charAt(i);

            // Chars that fall between or outside the listed ranges, such as surrogates, give
            // RANGE_UNKNOWN and are skipped.
            final int bitpos = getIndexOfCodeInterval(c);
            if (bitpos == RANGE_UNKNOWN) {
                // Could not find char in UNICODERANGES
                // Nothing to be done
            } else {
                setBit(bitpos, binaryRepresentaion);
            }
        }
        return binaryRepresentaion;

    }

    /**
     * Searches the static SingleCharRange array for a entry that covers the current character.
     *
     * @param c the current character
     * @return the bit position if the char is in one of the static code intervals, otherwise
     *         {@link CharUnicodeRange#RANGE_UNKNOWN}
     */
    /* package */int getIndexOfCodeInterval( final char c ) {
        for (int i = 0; i < UNICODE_RANGES.length; ++i) {
            // If the first entry ending at or after c starts after c, the search stops with
            // RANGE_UNKNOWN. For example, 0x0800 reaches Devanagari (0x0900 to 0x097F), fails
            // firstChar, and later entries are never tried.
            if (c <= UNICODE_RANGES[i].lastChar) {
                if (c >= UNICODE_RANGES[i].firstChar) {
                    return UNICODE_RANGES[i].bitPosition;
                }
                break;
            }
        }
        return RANGE_UNKNOWN;
    }

    /**
     * Set the a single bit at the specified position in the specified integer array.
     *
     * @param bitpos the position of the bit in the array
     * @param ranges the array
     */
    private void setBit( final int bitpos, final int[] ranges ) {
        // For example, bitpos 45 gives pos 1 and bit 13.
        final int pos = bitpos / BLOCK_SIZE_BITS;
        final int bit = bitpos % BLOCK_SIZE_BITS;
        ranges[pos] |= 1 << bit;

    }

    /**
     * Checks if this Unicode range (class instance) contains all the unicode chars contained by the parameter
     * CharUnicodeRange.
     *
     * @param rangeAllMust the range that we check if all its chars are contained in this range
     * @return <code>true</code> if all bits that are set in the parameter range are also set in this objects range.
     */
    public boolean contains( final CharUnicodeRange rangeAllMust ) {
        // Iterates over the parameter's length, so this.ranges must be at least as long or an
        // ArrayIndexOutOfBoundsException follows.
        final int[] toCheck = rangeAllMust.ranges;
        for (int i = 0; i < toCheck.length; ++i) {
            final int currentToCheck = toCheck[i];
            // This is a subset test: every bit set in the parameter must also be set here.
            if ((currentToCheck & this.ranges[i]) != currentToCheck) {
                return false;
            }
        }
        return true;
    }

    /**
     * A single code range
     *
     */
    private static class SingleCharRange {

        private final int bitPosition;

        private final int firstChar;

        /**
         * Both firstChar and lastChar are inclusive bounds.
         */
        private final int lastChar;

        /**
         * @param bitPos the bit position for the interval
         * @param name the name of the interval
         * @param firstChar the first char of the interval
         * @param lastChar the last char of the interval
         */
        private SingleCharRange( final int bitPos, final String name, final int firstChar, final int lastChar ) {
            this.bitPosition = bitPos;
            this.firstChar = firstChar;
            this.lastChar = lastChar;
        }

    }

}
