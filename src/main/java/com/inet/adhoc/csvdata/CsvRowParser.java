package com.inet.adhoc.csvdata;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses all elements from the whole csv data using the given delimiter and additionally removes the escape characters.
 */
final class CsvRowParser
{

    private final BufferedReader reader;

    private final char delimiter;

    private final int columnCount;

    /**
     * Create a new CsvRowParser.
     * 
     * @param reader the reader that is used the to read the lines
     * @param delimiter the delimiter
     * @param columnCount the number of columns
     */
    CsvRowParser( BufferedReader reader, char delimiter, int columnCount )
    {
        this.reader = reader;
        this.delimiter = delimiter;
        this.columnCount = columnCount;
    }

    /**
     * Reads all rows and columns
     * 
     * @return every row with its columns
     */
    final List<Object[]> readRows()
    {
        List<Object[]> data = new ArrayList<>();
        try
        {
            for( ;; )
            {
                String line = reader.readLine();
                if( line == null )
                {
                    break;
                }
                Object[] cols = parseLine( line );
                data.add( cols );
            }
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Parses a single line
     * 
     * @param line the complete line that should be parsed
     * @return all columns in the given line
     */
    private Object[] parseLine( String line )
    {
        char isInQuotes = 0;
        boolean inQuotations = false;
        int col = 0;
        Object[] cols = new Object[columnCount];
        StringBuilder sb = new StringBuilder();
        for( int i = 0, len = line.length(); i < len; i++ )
        {
            char c = line.charAt( i );
            if( isInQuotes != 0 )
            {
                if( isInQuotes == c )
                {
                    // A quote directly followed by another quote adds one literal quote, so
                    // "a""b" gives a"b.
                    if( i + 1 < len && line.charAt( i + 1 ) == c )
                    {
                        sb.append( c ); // add escaped quote char (" in "")
                        i++;
                    }
                    else
                    {
                        isInQuotes = 0;
                    }
                }
                else
                {
                    sb.append( c );
                }
                continue;
            }

            switch( c )
            {
                case '"':
                    // no break
                case '\'':
                    // Opening quotes are not added to the value; delimiters inside quotes are kept
                    // as text.
                    isInQuotes = c;
                    inQuotations = true;
                    break;
                case '[':
                    // A '[' is closed by ']', not by another '['.
                    isInQuotes = ']';
                    inQuotations = true;
                    break;
                default:
                    if( c == delimiter )
                    {
                        // column complete
                        String colval = sb.toString();
                        sb.setLength( 0 );
                        // Quoted columns keep their spaces; unquoted columns are trimmed.
                        if( !inQuotations )
                        {
                            // trim non-quoted column
                            colval = colval.trim();
                        }
                        inQuotations = false;
                        cols[col++] = colval;
                        if( col == cols.length )
                        {
                            // Text after the last expected column is ignored, so extra delimiters
                            // never overflow the array.
                            return cols; // no more columns
                        }
                        continue;
                    }
                    sb.append( c );
                    break;
            }
        }

        String colval = sb.toString();
        if( !inQuotations )
        {
            colval = colval.trim();
        }
        // Lines with fewer columns leave the remaining slots null, which cellValue reads as "".
        cols[col] = colval;

        return cols;
    }

}
