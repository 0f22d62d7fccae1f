package com.inet.report.layout;

import java.io.Serializable;

/**
 * The BreakStringUpInWord class divides strings into words for the layout process.
 */
final class BreakStringUpInWords implements Serializable {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -5579078110953289413L;

    /**
     * The string that was used to initialize the object.
     */
    private String text = "";

    /**
     * The current index value.
     */
    int current;

    /**
     * The last index value.
     */
    int last;

    /**
     * True once the rest of the text has been returned; every later nextWord call returns null
     * until init is called again.
     */
    private boolean end;

    /**
     * Holds the index of the next space or asian character found in the text, or Integer.MAX_VALUE if there is none.
     */
    private int lastSpaceIndex;

    /**
     * Cached index of the next '\n' at or after current, or Integer.MAX_VALUE if there is none.
     */
    private int lastNIndex;

    /**
     * Cached index of the next '\r' at or after current, or Integer.MAX_VALUE if there is none.
     */
    private int lastRIndex;

    /**
     * Cached index of the next '\t' at or after current, or Integer.MAX_VALUE if there is none.
     */
    private int lastTIndex;

    static final String NEWLINE = "\n";

    /**
     * Creates a new BreakStringUpInWord object. This object is used for saving the position between calls of
     * <code>nextWord()</code>. After calling the constructor, call <code>init(String)</code> first, then, for each
     * iteration, <code>nextWord()</code>.
     */
    BreakStringUpInWords() {
    }

    /**
     * switches to a new initialization by setting the string to parse.
     * 
     * @param text String
     */
    final void init(String text) {
        this.text = text;
        this.current = 0;
        this.end = false;
        // Passing -1 forces a fresh search, because -1 is always below current.
        lastSpaceIndex = indexOf(' ', -1);
        lastNIndex = indexOf('\n', -1);
        lastRIndex = indexOf('\r', -1);
        lastTIndex = indexOf('\t', -1);
    }

    /**
     * adapter method for handling as helper method when the last indexof did not send any result all the next calls do
     * not need to call indexof.
     * 
     * @param c char
     * @param last int
     * @return int
     */
    private final int indexOf(char c, int last) {
        // A cached index at or after current is still the next occurrence. Integer.MAX_VALUE stays
        // cached, so a missing character is never searched again.
        if (last >= current) {
            return last;
        }
        last = text.indexOf(c, current);
        if (last == -1) { // not found
            last = Integer.MAX_VALUE;
        }
        return last;
    }

    /**
     * searches the first space or asian character.
     * 
     * @param last int
     * @return int
     */
    private final int indexOfBreaker(int last) {
        int len = text.length();
        int startIndex = current;
        // After the first word, current sits on the previous breaker, so it is skipped. At 0 a
        // leading space is found at index 0.
        if (startIndex > 0) {
            startIndex++;
        }
        if (last >= startIndex) {
            return last;
        }
        for (int i = startIndex; i < len; i++) {
            char c = text.charAt(i);
            // Besides the space, every char from U+2E80 up to below U+FB00 is a breaker, so each
            // such char can end a word.
            if (c == ' ' || (c >= 0x2E80 && c < 0xFB00)) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * searches the next space, lf or tab to extract the next word from the string.
     * 
     * @return String
     */
    final String nextWord() {
        // Start of the word about to be returned, read by getLastRemaining.
        last = current;
        if (end) {
            return null;
        }
        int nextWhiteSpace = lastSpaceIndex = indexOfBreaker(lastSpaceIndex);
        int nextP = lastNIndex = indexOf('\n', lastNIndex);
        int nextRN = lastRIndex = indexOf('\r', lastRIndex);
        int nextTab = lastTIndex = indexOf('\t', lastTIndex);
        int nextBreaker = nextWhiteSpace;
        if (nextP < nextBreaker) {
            nextBreaker = nextP;
        }
        if (nextTab < nextBreaker) {
            nextBreaker = nextTab;
        }
        // \r\n must be detected as one breaker, \r is a paragraph break for Mac
        if (nextRN < nextBreaker) {
            nextBreaker = nextRN;
            if (current == nextRN) {
                if (nextP == nextRN + 1) {
                    current = nextP + 1; // \r\n = paragraph
                } else {
                    current++; // \r = paragraph on mac
                }
                return NEWLINE; // return paragraph;
            }
        }
        // nextWhiteSpace is the index of the next whitespace in text starting
        // at _current.

        if (nextBreaker == Integer.MAX_VALUE) {
            // rest of the string
            end = true;
            current = text.length();
            return text.substring(last);
        }

        if (nextBreaker == nextP) {
            if (current == nextP) {
                // beginning with a paragraph
                current++;
                return NEWLINE;
            }
        } else if (nextBreaker == nextTab) {
            if (current == nextTab) {
                // beginning with a Tab
                current++;
                return "\t";
            }
        }
        int c = current;
        // found the breaker
        current = nextBreaker;

        // A breaker at current is returned as a one-char word, so current always advances. For "ab
        // cd ef" the calls return "ab", " cd" and " ef".
        if (c == current) {
            current++;
        }
        return text.substring(c, current);
    }

    /**
     * Returns the remaining string beginning with the last word.
     * 
     * @return String
     */
    final String getLastRemaining() {
        // Includes the word last returned by nextWord.
        return text.substring(last);
    }

}
