package com.inet.report.renderer.rtf;

/**
 * An interval of chars with its mapping table.
 */
public abstract class CharInterval {

    /**
     * Flag for not defined
     */
    static final char NOT_DEFINED = 0xFFFF;

    /**
     * Start of interval
     */
    private int start;

    /**
     * End of interval
     */
    private int end;

    /**
     * Map for this interval
     */
    private char[] table;

    /**
     * Creates a new char interval
     * 
     * @param start The start of the interval (inclusive)
     * @param end The end of the interval (exclusive)
     * @param table The mapping table
     */
    public CharInterval(int start, int end, char[] table) {
        this.start = start;
        this.end = end;
        // The table must hold at least end - start entries, or map throws
        // ArrayIndexOutOfBoundsException for chars near the end.
        this.table = table;
    }

    /**
     * Returns true if the char value is below the end of this interval
     * 
     * @param c The char to test
     * @return True if the char is below the end of this interval
     */
    public boolean contains(char c) {
        // Only the upper bound is checked; the lower bound is left to map, which relies on
        // intervals being tried in ascending order.
        if (c < end) {
            return true;
        }
        return false;
    }

    /**
     * Maps the char with the table of this interval
     * 
     * @param c The char to convert
     * @return The mapped char or NOT_DEFINED
     */
    char map(char c) {
        // Chars below start fall in a gap before this interval and get NOT_DEFINED. Example: start
        // 0x100, c 0x105 reads table[5].
        if (c < start) {
            return NOT_DEFINED;
        } else {
            return table[c - start];
        }

    }

}
