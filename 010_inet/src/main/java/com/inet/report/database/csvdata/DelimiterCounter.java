/*
 * Counts tabs, commas, semicolons, pipes and spaces of one line outside quoted or bracketed areas,
 * all in the constructor, so each instance describes a single line. getCount reads a count back
 * and resetCount sets one to -1; both reject other characters with IllegalArgumentException.
 */
package com.inet.report.database.csvdata;

/**
 * Counts occurrences of various delimiters within a string, like in a tab-delimited line. Delimiters inside a quoted or bracketed area are
 * not counted; such an area only starts at the beginning of the line or directly after a delimiter or space.
 */
class DelimiterCounter
{

    /**
     * Per-character counts, -1 once resetCount has run for that character.
     */
    private int tabCount, commaCount, semicolonCount, pipeCount, spaces;

    DelimiterCounter( String line )
    {
        // quoteChar holds the character that closes the open area, or 0 outside one;
        // whiteSpaceAllowed is true at the line start and right after a delimiter or space, the
        // only places an area can open.
        char quoteChar = 0, currentChar;
        boolean whiteSpaceAllowed = true;
        int length = line.length();
        for( int i = 0; i < length; i++ )
        {
            currentChar = line.charAt( i );
            if( quoteChar != 0 )
            {
                // Nothing is counted until the closing character, so a line with an unclosed area
                // counts nothing after its opening.
                if( quoteChar == currentChar )
                {
                    quoteChar = 0;
                }
            }
            else
            {
                switch( currentChar )
                {
                    case '\t':
                        tabCount++;
                        whiteSpaceAllowed = true;
                        break;
                    case ',':
                        commaCount++;
                        whiteSpaceAllowed = true;
                        break;
                    case ';':
                        semicolonCount++;
                        whiteSpaceAllowed = true;
                        break;
                    case '|':
                        pipeCount++;
                        whiteSpaceAllowed = true;
                        break;
                    case ' ':
                        spaces++;
                        whiteSpaceAllowed = true;
                        break;
                    case '\'':
                    case '"':
                        // A quote inside a value, as in it's, opens no area. Example: a,"b,c",d
                        // counts two commas.
                        if( whiteSpaceAllowed )
                        {
                            quoteChar = currentChar;
                            // Stays false after the area closes until the next delimiter or space,
                            // so a quote directly after a closing one opens no new area.
                            whiteSpaceAllowed = false;
                        }
                        break;
                    case '[':
                        if( whiteSpaceAllowed )
                        {
                            quoteChar = ']';
                            whiteSpaceAllowed = false;
                        }
                        break;
                    default:
                        whiteSpaceAllowed = false;
                }
            }
        }
    }

    int getCount( char delimiter ) throws IllegalArgumentException
    {
        switch( delimiter )
        {
            case '\t':
                return tabCount;
            case ',':
                return commaCount;
            case ';':
                return semicolonCount;
            case ' ':
                return spaces;
            case '|':
                return pipeCount;
        }
        throw new IllegalArgumentException( "Illegal delimiter." );
    }

    // marks the given delimiter as excluded by setting its count to -1
    void resetCount( char delimiter ) throws IllegalArgumentException
    {
        switch( delimiter )
        {
            case '\t':
                tabCount = -1;
                return;
            case ',':
                commaCount = -1;
                return;
            case ';':
                semicolonCount = -1;
                return;
            case ' ':
                spaces = -1;
                return;
            case '|':
                pipeCount = -1;
                return;
        }
        // Rejects the same characters as getCount, so only counted characters can be marked
        // excluded.
        throw new IllegalArgumentException( "Illegal delimiter." );
    }

}
