/*
 * Counts, in one line, how often each of five candidate delimiters occurs outside quoted or
 * bracketed sections: space, pipe, tab, semicolon and comma. All counting happens in the
 * constructor. getDelimiterCount then reads a count, and clearDelimiter sets one to -1, below
 * every real count, which is at least 0. Both accessors throw IllegalArgumentException for any
 * other character.
 */
package com.inet.adhoc.csvdata;

/**
 * Count the field delimiter in a complete line.
 */
final class LineDelimiterCounter {

    private int tabCount;
    private int commaCount;
    private int semicolonCount;
    private int pipeCount;
    private int spaceCount;

    /**
     * Count the number of delimiters into the specified variables. But don't count them if they are enclosed by quotes.
     * @param line the line to test
     */
    LineDelimiterCounter( String line ) {
        // Holds the character that closes the current section, or 0 outside one.
        char quoteChar = 0;
        // A quote or bracket opens a section only at the start of the line or right after one of
        // the five counted characters. In "a,b",c the comma count is 1, while in O'Brien,x the
        // apostrophe is plain text and the comma count is also 1.
        boolean startsWithQuote = true;
        for( int i = 0, n = line.length(); i < n; i++ ) {
            char character = line.charAt( i );
            if( quoteChar != 0 ) {
                // Everything up to the matching closing character is skipped, delimiters included.
                if( quoteChar == character ) {
                    quoteChar = 0;
                }
                continue;
            }
            switch( character ) {
                case ' ':
                    spaceCount++;
                    startsWithQuote = true;
                    break;
                case '|':
                    pipeCount++;
                    startsWithQuote = true;
                    break;
                case '\t':
                    tabCount++;
                    startsWithQuote = true;
                    break;
                case ';':
                    semicolonCount++;
                    startsWithQuote = true;
                    break;
                case ',':
                    commaCount++;
                    startsWithQuote = true;
                    break;
                case '[':
                    if( startsWithQuote ) {
                        quoteChar = ']';
                    }
                    // After this character the field has started, so a quote later in the same
                    // field opens nothing.
                    startsWithQuote = false;
                    break;
                case '"':
                case '\'':
                    if( startsWithQuote ) {
                        quoteChar = character;
                    }
                    startsWithQuote = false;
                    break;
                default:
                    // Any other character also ends the field start, for the same reason.
                    startsWithQuote = false;
            }
        }
    }

    final int getDelimiterCount( char delimiter ) throws IllegalArgumentException {
        switch( delimiter ) {
            case ' ':
                return spaceCount;
            case '|':
                return pipeCount;
            case '\t':
                return tabCount;
            case ';':
                return semicolonCount;
            case ',':
                return commaCount;
            default:
                throw new IllegalArgumentException( "Illegal delimiter." );
        }
    }

    final void clearDelimiter( char delimiter ) throws IllegalArgumentException {
        switch( delimiter ) {
            case ' ':
                spaceCount = -1;
                break;
            case '|':
                pipeCount = -1;
                break;
            case '\t':
                tabCount = -1;
                break;
            case ';':
                semicolonCount = -1;
                break;
            case ',':
                commaCount = -1;
                break;
            default:
                throw new IllegalArgumentException( "Illegal delimiter." );
        }
    }
}
