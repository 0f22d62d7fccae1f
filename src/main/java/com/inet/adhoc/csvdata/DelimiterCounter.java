/*
 * Counts how often each candidate delimiter (tab, space, comma, semicolon, pipe) occurs in one
 * line, skipping characters inside quoted or bracketed cells. All counting happens in the
 * constructor. getCount reads a count and disableDelimiter overwrites it with -1, which is below
 * any real count. Both methods accept only those five characters and throw
 * IllegalArgumentException for any other.
 */
package com.inet.adhoc.csvdata;

final class DelimiterCounter {

    private int tabCount;

    private int commaCount;

    private int semicolonCount;

    private int pipeCount;

    private int spaceCount;

    DelimiterCounter( String line )
    {
        // quote holds the expected closing character, or 0 outside a quote. newCell is true at the
        // line start and right after a delimiter, so a quote opens only at the start of a cell.
        char quote = 0;
        boolean newCell = true;
        for( int i = 0, n = line.length(); i < n; i++ )
        {
            char ch = line.charAt( i );
            // Inside a quote everything, delimiters included, is skipped until the closing
            // character, and an unclosed quote hides the rest of the line. Example: a;"b;c";d
            // counts 2 semicolons.
            if( quote != 0 )
            {
                if( quote == ch )
                {
                    quote = 0;
                }
                newCell = false;
                continue;
            }

            switch( ch )
            {
                case '\t':
                    tabCount++;
                    newCell = true;
                    break;
                // Space is counted and also starts a new cell, so in a, "b,c" the quote after ", "
                // still opens.
                case ' ':
                    spaceCount++;
                    newCell = true;
                    break;
                case '\'':
                case '"':
                    // A quote in the middle of a cell is ordinary text, so O'Neil does not open a
                    // quote.
                    if( newCell )
                    {
                        quote = ch;
                    }
                    newCell = false;
                    break;
                case ',':
                    commaCount++;
                    newCell = true;
                    break;
                case ';':
                    semicolonCount++;
                    newCell = true;
                    break;
                case '|':
                    pipeCount++;
                    newCell = true;
                    break;
                // A '[' at the start of a cell opens a section that ends only at ']'.
                case '[':
                    if( newCell )
                    {
                        quote = ']';
                    }
                    newCell = false;
                    break;
                default:
                    newCell = false;
                    break;
            }
        }
    }

    /**
     * Returns the count, or -1 once the delimiter has been disabled.
     */
    final int getCount( char ch )
        throws IllegalArgumentException
    {
        switch( ch )
        {
            case '\t':
                return tabCount;
            case ' ':
                return spaceCount;
            case ',':
                return commaCount;
            case ';':
                return semicolonCount;
            case '|':
                return pipeCount;
            default:
                throw new IllegalArgumentException( "Illegal delimiter." );
        }
    }

    final void disableDelimiter( char ch )
        throws IllegalArgumentException
    {
        switch( ch )
        {
            case '\t':
                tabCount = -1;
                break;
            case ' ':
                spaceCount = -1;
                break;
            case ',':
                commaCount = -1;
                break;
            case ';':
                semicolonCount = -1;
                break;
            case '|':
                pipeCount = -1;
                break;
            default:
                throw new IllegalArgumentException( "Illegal delimiter." );
        }
    }
}
