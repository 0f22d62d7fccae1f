/*
 * Holds one run of characters with its level and a direction flag; a run can absorb another run's
 * text, reverse its characters in place, and append them to a caller's buffer.
 */
package com.inet.report.layout;

public class BidiRun {

    /**
     * The data string
     */
    StringBuffer charBuffer;

    boolean      rightToLeft;

    int          level;

    BidiRun( StringBuffer inBuffer, int level ) {
        this.charBuffer = inBuffer;
        this.level = level;
    }

    void addCharsFrom( BidiRun otherRun ) {
        charBuffer.append( otherRun.charBuffer );
    }

    /**
     * Swaps mirrored positions until they meet, so "abcd" becomes "dcba" after two swaps; with odd
     * length the middle character stays put.
     */
    void invertChars() {
        int strLength = charBuffer.length();

        // swap characters from both ends towards the middle
        for( int times = 0, end = strLength - 1; times < end; times++, end-- )
        {
            final char copy = charBuffer.charAt( times );
            charBuffer.setCharAt( times, charBuffer.charAt( end ) );
            charBuffer.setCharAt( end, copy );
        }

    }

    /**
     * Appends this run's characters to inBuffer.
     */
    void writeCharsInBuffer( StringBuffer inBuffer, StringBuffer outBuffer ) {
        inBuffer.append( charBuffer );
    }

}
