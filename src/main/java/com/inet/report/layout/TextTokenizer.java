package com.inet.report.layout;

import java.io.Serializable;

/**
 * Specialized tokenizer for text line breaks.
 */
final class TextTokenizer implements Serializable {

    /**
     * Starts empty so remainingText() returns "" before the first reset.
     */
    private String text = "";
    int position;
    int tokenStart;

    private boolean finished;

    /**
     * Cached index of the next break of each kind at or after position. Integer.MAX_VALUE means
     * none is left.
     */
    private int spacePos;
    private int newlinePos;
    private int carriageReturnPos;
    private int tabPos;

    final void reset( String text ) {
        this.text = text;
        position = 0;
        finished = false;

        // Passing -1 forces a fresh search, because -1 is below the starting position 0.
        spacePos = nextBreakPos( -1 );
        newlinePos = indexOfFrom( '\n', -1 );
        carriageReturnPos = indexOfFrom( '\r', -1 );
        tabPos = indexOfFrom( '\t', -1 );
    }

    /**
     * Reuses a cached index while it is still at or after position, otherwise searches again from
     * position.
     */
    private final int indexOfFrom( char c, int from ) {
        if( from >= position ) {
            return from;
        }
        int result = text.indexOf( c, position );
        if( result == -1 ) {
            result = Integer.MAX_VALUE;
        }
        return result;
    }

    /**
     * After the first token the search starts one past position, so a space at position stays in
     * the token. Example: "ab cd" yields "ab", then " cd".
     */
    private final int nextBreakPos( int p ) {
        int length = text.length();
        int start = position > 0 ? position + 1 : position;
        if( p >= start ) {
            // position already known
            return p;
        }
        for( int i = start; i < length; i++ ) {
            char c = text.charAt( i );
            if( c  == ' ' ||
                c  >= '\u2e80' && c  < '\ud800' ||
                c  > '\udfff' && c  < '\ufb00' ) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the next token, but also returns '\n' after each and every newline.
     * Returns null if the text is finished.
     */
    final String nextToken() {
        // Recorded even when finished, so remainingText() then returns "".
        tokenStart = position;
        if( finished ) {
            return null;
        }

        // find token end (tokens end with space, newline, tab, etc.)
        spacePos = nextBreakPos( spacePos );
        newlinePos = indexOfFrom( '\n', newlinePos );
        carriageReturnPos = indexOfFrom( '\r', carriageReturnPos );
        tabPos = indexOfFrom( '\t', tabPos );

        int nextStop = spacePos;
        if( newlinePos < nextStop ) {
            nextStop = newlinePos;
        }
        if( tabPos < nextStop ) {
            nextStop = tabPos;
        }
        if( carriageReturnPos < nextStop ) {
            nextStop = carriageReturnPos;
            // if right at the start of a carriageReturn, return it immediately
            if( position == carriageReturnPos ) {
                // "\r\n" is one "\n" token, and a lone "\r" is also reported as "\n".
                if( newlinePos == carriageReturnPos + 1 ) {
                    position = newlinePos + 1; // \r\n is ONE newline token
                } else {
                    position++;
                }
                return "\n";
            }
        }
        // nothing left?
        if( nextStop == Integer.MAX_VALUE ) {
            // The following call returns null.
            finished = true;
            position = text.length();
            return text.substring( tokenStart );
        }

        // exception: if right at the start of a \n, return it immediately!
        if( nextStop == newlinePos )
        {
            if( position == newlinePos ) {
                position++;
                return "\n"; // force \n into a separate token
            }
        } else if( nextStop == tabPos ) {
            if( position == tabPos ) {
                position++;
                return "\t"; // force \t into a separate token
            }
        }

        // stop right before the break character; a token has at least one character
        int pos = position;
        position = nextStop;
        // Advances by one so the token is never empty and the tokenizer always moves forward.
        if( pos == position ) {
            position++;
        }

        return text.substring( pos, position );
    }

    /**
     * Returns the rest of the text to be tokenized, including the current token.
     */
    final String remainingText() {
        return text.substring( tokenStart );
    }
}
