package com.inet.adhoc.csvdata;

import com.inet.adhoc.base.model.CSVPropsVO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * This class analyses the given byte array as CSV data.
 */
public class Analyser
{

    private final byte[] data;

    private final Locale locale;

    private String encoding;

    private char delimiter;

    private int headerLines;

    private List<Object[]> rows;

    private int[] columnTypes;

    private String[] headers;

    /**
     * Create a new Analyser, using the given locale and encoding.
     * 
     * @param data the data to use as CSV
     * @param locale the locale to use for the {@link ColumnTypeDetector data type detection}
     * @param encoding the encoding to use for the {@link #createReader() reader}; if it is not supported the default
     *            encoding is used
     */
    public Analyser( byte[] data, Locale locale, String encoding )
    {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        // Delimiter detection must run first, because parseRows uses the delimiter and headerLines
        // it sets.
        detectDelimiter();
        parseRows();
    }

    /**
     * Used to prepare the preview data.
     * 
     * @param data contains the csv data
     * @param locale the locale used for the {@link ColumnTypeDetector data type detection}
     * @param encoding the encoding used to read the content of the csv file
     * @param delimiter the chosen delimiter
     * @param headerNames header names chosen by the user
     */
    public Analyser( byte[] data, Locale locale, String encoding, char delimiter, String[] headerNames )
    {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        this.delimiter = delimiter;

        try
        {
            BufferedReader reader = createReader();
            String firstLine = reader.readLine();
            // headerLines actually holds the column count: a first line with 3 delimiters gives 4
            // columns.
            headerLines = new DelimiterCounter( firstLine ).count( delimiter ) + 1;
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
            // If the first line cannot be read, it falls back to a single column.
            headerLines = 1;
        }

        // A null first line from empty data makes DelimiterCounter receive null.
        parseRows();
    }

    /**
     * @return the delimiter
     */
    public char getDelimiter()
    {
        return delimiter;
    }

    /**
     * @return the values as 2 dim object array
     */
    public List<Object[]> getRows()
    {
        return rows;
    }

    /**
     * Array with the detected type of each column
     * 
     * @return the columnTypes
     */
    public int[] getColumnTypes()
    {
        return columnTypes;
    }

    /**
     * The headers (column names).
     * 
     * @return the headers
     */
    public String[] getHeaders()
    {
        return headers;
    }

    private BufferedReader createReader()
    {
        ByteArrayInputStream is = new ByteArrayInputStream( data );
        InputStreamReader isr;
        try
        {
            isr = new InputStreamReader( is, encoding );
        }
        catch( UnsupportedEncodingException ex )
        {
            isr = new InputStreamReader( is );
            // Records the encoding actually used, so callers can read back the platform default.
            encoding = isr.getEncoding();
        }
        return new BufferedReader( isr );
    }

    private void detectDelimiter()
    {
        BufferedReader reader = createReader();
        try
        {
            String line = reader.readLine();
            // counter of the first line; delimiters that do not match are reset in it
            DelimiterCounter counter = new DelimiterCounter( line );
            char lastDelim = 0;
            int lastLines = 0;

            DelimiterCounter lastCounter = counter;
            for( ;; )
            {
                int matches = 0;
                for( CSVPropsVO.DELIMITER d : CSVPropsVO.DELIMITER.values() )
                {
                    char delim = d.getDelimiter();
                    int lines;
                    lines = counter.count( delim );
                    if( lines == 0 )
                    {
                        counter.reset( delim );
                        continue;
                    }
                    // A delimiter is valid only if every line checked so far has the same count as
                    // the first line, e.g. 3 commas on each.
                    if( lines != lastCounter.count( delim ) )
                    {
                        counter.reset( delim );
                        continue;
                    }
                    // the delimiter seems valid..
                    matches++;
                    lastDelim = delim;
                    lastLines = lines;
                }
                // Stops once at most one candidate remains; further lines are read only to tell
                // several candidates apart.
                if( matches <= 1 )
                {
                    break;
                }
                line = reader.readLine();
                if( line == null )
                {
                    break;
                }
                lastCounter = new DelimiterCounter( line );
            }

            if( lastDelim != 0 )
            {
                delimiter = lastDelim;
                // Delimiter count plus one gives the column count; with several survivors at end
                // of data, the last one in DELIMITER order wins.
                headerLines = lastLines + 1;
                return;
            }
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
        }

        // fallback : detection failed, so assume tab seperated
        delimiter = '\t';
        headerLines = 1;
    }

    private void parseRows()
    {
        BufferedReader reader = createReader();
        // The third argument is the column count, not a number of header lines.
        CsvRowParser parser = new CsvRowParser( reader, delimiter, headerLines );
        rows = parser.readRows();

        // The detector may remove a header row from rows and converts cell values in place.
        ColumnTypeDetector detector = new ColumnTypeDetector( rows, headerLines, locale );
        detector.detectTypes();
        columnTypes = detector.getTypes();
        headers = detector.getNames();
    }

}
