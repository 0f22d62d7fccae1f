package com.inet.report.layout;

import java.io.Serializable;

/**
 * Breaks the line in words
 * 
 */
final class LineBreaker implements Serializable {
    private final static long serialVersionUID = -5579078110953289413L;

    private String text = "";

    int position;

    /**
     * Start position of the line
     */
    int lineStart;

    private boolean finished;

    /**
     * Next position, at or after position, of a break point, newline, carriage return and tab, or
     * Integer.MAX_VALUE if there is none. Each is refreshed only once position has moved past it.
     */
    private int spaceIndex, newlineIndex, carriageReturnIndex, tabIndex;

    /**
     * Line separator
     */
    final static String NEWLINE = "\n";

    /**
     * Prepares the word-wrapping of the text.
     */
    final void init( String text) {
        this.text = text;
        position = 0;
        finished = false;
        spaceIndex = findChar( ' ', -1 );
        newlineIndex = findChar( '\n', -1 );
        carriageReturnIndex = findChar( '\r', -1 );
        tabIndex = findChar( '\t', -1 );
    }

    /**
     * Finds the position of the given character in the string. If the character is not found, it returns
     * Integer.MAX_VALUE.
     */
    private final int findChar( char c, int cache) {
        // A cached index at or after position is still valid; -1 forces a search.
        if( cache >= position ) {
            return cache;
        }
        int i = text.indexOf( (int)c, position );
        return (i == -1) ? Integer.MAX_VALUE : i;
    }

    /**
     * Finds the position of the end of a word. If no such is found, it returns Integer.MAX_VALUE.
     */
    private final int findBreakPoint( int cache) {
        int len = text.length();
        // Searching from position + 1 keeps the separator at position in the current token, so a
        // token is a space followed by its word.
        int pos = position > 0 ? position + 1 : position; // at least one character before break point
        if( cache >= pos )
            return cache;
        for( int i = pos; i < len; i++ ) {
            char c = text.charAt( i );
            // Breaks before a space or before any character from 0x2E80 up to 0xFAFF, so such
            // characters can be broken one by one.
            if( (c == ' ') || (c >= 0x2E80) && (c < 0xFB00) ) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Liefert das naechste Token, beginnend von der aktuellen Indexposition.
     */
    final String nextToken() {
        // lineStart follows the start of each token, so remainder() returns the text from the last
        // token returned.
        lineStart = position;
        if( finished ) {
            return null;
        }
        int start, breakPos = spaceIndex = findBreakPoint( spaceIndex );
        newlineIndex = findChar( '\n', newlineIndex );
        carriageReturnIndex = findChar( '\r', carriageReturnIndex );
        tabIndex = findChar( '\t', tabIndex );

        int pos = breakPos;
        if( newlineIndex < pos ) {
            pos = newlineIndex;
        }
        if( tabIndex < pos ) {
            pos = tabIndex;
        }
        if( carriageReturnIndex < pos ) {
            // A '\r' or a '\r\n' yields one NEWLINE and skips both characters.
            pos = carriageReturnIndex;
            // Zeilenumbruch durch '\r' bzw. '\r\n'
            if( position == carriageReturnIndex ) {
                if( newlineIndex == carriageReturnIndex + 1 ) {
                    position = newlineIndex + 1;
                } else {
                    position++;
                }
                return NEWLINE;
            }
        }
        // With no separator left, the rest of the text is the last token, and following calls
        // return null.
        if( pos == Integer.MAX_VALUE ) {
            finished = true;
            position = text.length();
            return text.substring( lineStart );
        }

        if( pos == newlineIndex ) {
            if( position == newlineIndex ) {
                position++;
                return NEWLINE;
            }
        } else if( pos == tabIndex ) {
            if( position == tabIndex ) {
                position++;
                return "\t";
            }
        }

        start = position;
        position = pos;
        // A zero-length token would leave position unchanged and the caller looping, so at least
        // one character is taken.
        if( start == position ) {
            // or we might end up in loops
            position++;
        }
        return text.substring( start, position );
    }

    /**
     * Liefert den restlichen Text vom Beginn der Zeile an.
     */
    final String remainder() {
        return text.substring( lineStart );
    }

}
