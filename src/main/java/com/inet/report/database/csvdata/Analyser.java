package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.CsvDelimiters;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * This class analyses the data from a CSV file. It calculates the value types
 * and the separator. A CSV file can be a tabulator separated file (TSV) too.
 */
public class Analyser {

    private final byte[] data;

    private final Locale locale;

    private String encoding;

    private char delimiter;

    private int columnCount;

    private List<Object[]> rows;

    private int[] columnTypes;

    private String[] headers;

    /**
     * @param data the file data
     * @param locale the locale to read date and time values
     * @param encoding the default encoding
     */
    public Analyser( byte[] data, Locale locale, String encoding )
    {
        super();
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        findDelimiter();
        read();
    }

    /**
     * @param data the file data
     * @param locale the locale to read date and time values
     * @param encoding the default encoding
     * @param delimiter the delimiter
     * @param headers the column headers
     */
    public Analyser( byte[] data, Locale locale, String encoding, char delimiter, String[] headers )
    {
        super();
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        this.delimiter = delimiter;

        try
        {
            // The column count comes from the first line alone; later lines with more delimiters
            // have their surplus fields dropped by DataReader.
            String line = createReader().readLine();
            DelimiterCounter dc = new DelimiterCounter( line );
            columnCount = dc.getCount( delimiter ) + 1;
        }
        catch( IOException e )
        {
            columnCount = 1;
            BaseUtils.printStackTrace( e );
        }

        read();
    }

    /**
     * The found delimiter char.
     * 
     * @return the delimiter
     */
    public char getDelimiter()
    {
        return delimiter;
    }

    /**
     * Gets the rows.
     * 
     * @return the rows
     */
    public List<Object[]> getRows()
    {
        return rows;
    }

    /**
     * Gets the column types.
     * 
     * @return the columnTypes
     */
    public int[] getColumnTypes()
    {
        return columnTypes;
    }

    /**
     * Gets the column headers.
     * 
     * @return the headers
     */
    public String[] getHeaders()
    {
        return headers;
    }

    private BufferedReader createReader()
    {
        ByteArrayInputStream bais = new ByteArrayInputStream( data );
        InputStreamReader reader;
        try
        {
            reader = new InputStreamReader( bais, encoding );
        }
        catch( UnsupportedEncodingException e )
        {
            reader = new InputStreamReader( bais );
            // The platform default replaces an unknown encoding so that later readers and getters
            // report the charset actually used.
            encoding = reader.getEncoding();
        }
        return new BufferedReader( reader );
    }

    /**
     * Find the delimiter and read the first line
     */
    private void findDelimiter()
    {
        BufferedReader reader = createReader();
        try
        {
            String line = reader.readLine();
            DelimiterCounter dc = new DelimiterCounter( line );
            // Each round compares this line's counts with the next line's; only delimiters whose
            // count stays the same and non-zero survive.
            DelimiterCounter lastDC = dc;
            char lastDL = 0;
            int lastCount = 0;

            while( true )
            {
                int found = 0;
                for( CsvDelimiters delimiters : CsvDelimiters.values() )
                {
                    char c = delimiters.getDelimiter();
                    int count = dc.getCount( c );
                    if( count == 0 )
                    {
                        dc.setInvalid( c );
                    }
                    else if( count == lastDC.getCount( c ) )
                    {
                        found++;
                        // With several survivors, the one latest in CsvDelimiters order is kept.
                        lastDL = c;
                        lastCount = count;
                    }
                    else
                    {
                        dc.setInvalid( c );
                    }
                }

                // More than one candidate survived, so a further line is read to narrow the
                // choice; at end of input the last surviving candidate wins.
                if( found > 1 )
                {
                    String line2 = reader.readLine();
                    if( line2 != null )
                    {
                        lastDC = new DelimiterCounter( line2 );
                        continue;
                    }
                }
                if( lastDL != '\0' )
                {
                    this.delimiter = lastDL;
                    // Columns are one more than delimiters; for example two commas in a line give
                    // three columns.
                    columnCount = lastCount + 1;
                    return;
                }
                break;
            }
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
        // With no usable delimiter the whole line is one column; tab is only a placeholder that
        // also reads as single values.
        delimiter = '\t';
        columnCount = 1;
    }

    private void read()
    {
        // Reads the data again from the start; findDelimiter consumed its own reader.
        DataReader reader = new DataReader( createReader(), delimiter, columnCount );
        rows = reader.read();
        DataConverter converter = new DataConverter( rows, columnCount, locale );
        converter.convert();
        columnTypes = converter.getColumnTypes();
        headers = converter.getHeaders();
    }
}
