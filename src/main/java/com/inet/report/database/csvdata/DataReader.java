/*
 * Splits the character stream from a BufferedReader into rows of at most columnCount string
 * values. read() calls readQuoteLine() to gather one logical line, which keeps line breaks that
 * fall inside quotes, and splitLine() to cut that line at the delimiter. The skipLF flag carries a
 * pending CR from one call to the next, so a CRLF pair ends only one line. An IOException stops
 * reading, and the rows gathered so far are returned.
 */
package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class DataReader
{

    private final BufferedReader reader;

    private final char delimiter;

    private final int columnCount;

    /**
     * Set after a CR ends a line, so the next read swallows a directly following LF; any other
     * character clears it.
     */
    private boolean skipLF;

    DataReader( BufferedReader reader, char delimiter, int columnCount )
    {
        super();
        this.reader = reader;
        this.delimiter = delimiter;
        this.columnCount = columnCount;
    }

    List<Object[]> read()
    {
        List<Object[]> rows = new ArrayList<Object[]>();

        try
        {
            while( true )
            {
                StringBuilder line = readQuoteLine();
                if( line == null )
                {
                    break;
                }
                Object[] row = splitLine( line );
                rows.add( row );
            }
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return rows;
    }

    private StringBuilder readQuoteLine() throws IOException
    {
        StringBuilder line = new StringBuilder();
        char quote = 0;
        int r;
        // A line break outside quotes ends the line; inside a ' or " section it is appended, so a
        // quoted value may span several physical lines.
        while( ( r = reader.read() ) >= 0 )
        {
            char c = (char)r;
            switch( c )
            {
                case '\n':
                    if( skipLF )
                    {
                        skipLF = false;
                        continue;
                    }// else fall through

                case '\r':
                    if( quote == 0 )
                    {
                        skipLF = c == '\r';
                        // An empty line is returned as an empty, non-null builder and becomes a
                        // row; only the end of input with nothing read gives null.
                        return line;
                    }
                    line.append( c );
                    break;

                case '\'':
                case '"':
                    // A doubled quote such as "" closes and reopens the section, leaving the quote
                    // state as it was.
                    if( quote == 0 && !isApostrophe( c, line, line.length() ) )
                    {
                        quote = c;
                    }
                    else if( quote == c )
                    {
                        quote = 0;
                    }
                    line.append( c );
                    break;

                default:
                    line.append( c );
                    break;
            }
            skipLF = false;
        }
        // Input that ends inside an open quote still yields the gathered text as the last line.
        return line.length() == 0 ? null : line;
    }

    /**
     * Outside quotes, ' and " open a section closed by the same char, and '[' opens one closed by
     * ']'; the quote chars themselves are dropped. With delimiter ';' the line x;"a;b";y gives
     * "x", "a;b", "y".
     */
    private Object[] splitLine( StringBuilder line )
    {
        char quote = 0;
        int valueCount = 0;
        Object[] row = new Object[columnCount];
        StringBuilder sb = new StringBuilder();
        boolean oneItemIsQuoted = false;

        int length = line.length();
        for( int i = 0; i < length; i++ )
        {
            char c = line.charAt( i );
            if( quote != 0 )
            {
                // A doubled closing char inside the section stands for one literal char, so "say
                // ""hi""" yields say "hi".
                if( quote == c )
                {
                    // due to escaping
                    if( i + 1 < length && line.charAt( i + 1 ) == c )
                    {
                        sb.append( c );
                        i++;
                    }
                    else
                    {
                        quote = 0;
                    }
                }
                else
                {
                    sb.append( c );
                }
            }
            else
            {
                switch( c )
                {
                    case '\'':
                    case '"':
                        if( isApostrophe( c, line, i ) )
                        {
                            break;
                        }
                        quote = c;
                        oneItemIsQuoted = true;
                        continue;

                    case '[':
                        quote = ']';
                        oneItemIsQuoted = true;
                        continue;
                }

                if( c == delimiter )
                {

                    String value = sb.toString();
                    sb.setLength( 0 );
                    // Unquoted values are trimmed; a value with any quoted part keeps its spaces,
                    // including text outside the quotes.
                    if( !oneItemIsQuoted )
                    {
                        value = value.trim();
                    }
                    oneItemIsQuoted = false;
                    row[valueCount++] = value;
                    // Once the row is full, the rest of the line is ignored, so extra values are
                    // dropped; a short line leaves the remaining entries null.
                    if( valueCount == row.length )
                    {
                        return row;
                    }
                    continue;
                }
                sb.append( c );
            }
        }

        String value = sb.toString();
        if( !oneItemIsQuoted )
        {
            value = value.trim();
        }
        // The early return above keeps valueCount below row.length here.
        row[valueCount++] = value;
        return row;
    }

    /**
     * A single quote right after a letter or digit, as in O'Brien, is plain text and opens no
     * quoted section.
     */
    private static boolean isApostrophe( char c, StringBuilder line, int pos )
    {
        return c == '\'' && pos > 0 && Character.isLetterOrDigit( line.charAt( pos - 1 ) );
    }
}
