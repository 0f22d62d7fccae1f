package com.inet.report.layout;

import java.io.Serializable;

/**
 * Splits a text into words, tabs and line breaks for the line wrapping.
 */
final class LineBreakIterator implements Serializable {
    
    private String text = ""; //$NON-NLS-1$
    int position;
    int lineStart;
    private boolean finished;
    private int spaceIndex;
    private int newlineIndex;
    private int carriageReturnIndex;
    private int tabIndex;

    final void setText( String newText ) {
        this.text = newText;
        position = 0;
        finished = false;
        // A fromIndex of -1 is always below position 0, so each search runs from the start.
        spaceIndex = nextIndexOf( ' ', -1 );
        newlineIndex = nextIndexOf( '\n', -1 );
        carriageReturnIndex = nextIndexOf( '\r', -1 );
        tabIndex = nextIndexOf( '\t', -1 );
    }

    private final int nextIndexOf( char ch, int fromIndex ) {
        // A cached index still at or after position is reused, so each text is scanned only once
        // per character kind.
        if( fromIndex >= position ) {
            return fromIndex;
        }
        int idx = this.text.indexOf( ch, position );
        // MAX_VALUE stands for not found so it always loses the minimum comparisons in nextToken.
        return idx == -1 ? Integer.MAX_VALUE : idx;
    }

    private final int findWordBreak( int fromIndex ) {
        int len = text.length();
        // Past the start the search skips the current character, so a space or CJK char at
        // position ends the previous word, not this one.
        int startPosition = (position > 0 ? position + 1 : position);
        if( fromIndex >= startPosition ) {
            return fromIndex;
        }

        int i = startPosition;
        while( i < len ) {
            char ch = text.charAt( i );
            // is space sign?
            if( ch == ' ' ||
            // is CJK character?
                    ((ch >= '\u2e80') && (ch < '\uD800')) ||
                    ((ch > '\uDFFF') && (ch < '\uFB00'))
                ) {
                return i;
            }
            i++;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Iterate string by string
     * 
     * @return a string
     */
    final String nextToken() {
        // Set even after the end so remainingText returns the empty tail.
        lineStart = position;

        if( finished ) {
            return null;
        }

        spaceIndex = findWordBreak( spaceIndex );
        newlineIndex = nextIndexOf( '\n', newlineIndex );
        carriageReturnIndex = nextIndexOf( '\r', carriageReturnIndex );
        tabIndex = nextIndexOf( '\t', tabIndex );

        int endOfWord = spaceIndex;

        // check all cases
        if( newlineIndex < endOfWord ) {
            endOfWord = newlineIndex;
        }
        if( tabIndex < endOfWord ) {
            endOfWord = tabIndex;
        }
        if( carriageReturnIndex < endOfWord ) {
            endOfWord = carriageReturnIndex;

            // returns a carriage return as whole word
            if( position == carriageReturnIndex ) {
                // Check if the next character is a newline
                if( newlineIndex == carriageReturnIndex + 1 ) {
                    position = newlineIndex + 1;
                } else {
                    position++;
                }
                return "\n";
            }
        }

        // handle end of text case
        if( endOfWord == Integer.MAX_VALUE ) {
            finished = true;
            position = text.length();
            // The last token runs from the current position to the end of the text.
            return text.substring( lineStart );
        }

        // returns a newline as whole word
        if( endOfWord == newlineIndex ) {
            if( position == newlineIndex ) {
                position++;
                return "\n";
            }
        } else if( endOfWord == tabIndex ) {
            // returns a tab as whole word
            if( position == tabIndex ) {
                position++;
                return "\t";
            }
        }

        int oldPosition = position;
        position = endOfWord;

        // if position not moved, then increment it.
        if( oldPosition == position ) {
            // Guarantees progress when the break is at position, e.g. a lone space becomes a
            // one-char token.
            position++;
        }

        return text.substring( oldPosition, position );
    }

    final String remainingText() {
        return text.substring( lineStart );
    }

}
