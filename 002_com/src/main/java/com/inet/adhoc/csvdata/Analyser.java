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
 * Analyse the data and collect metadata like delimiter and column types.
 */
public class Analyser
{

    private final byte[] data;

    private final Locale locale;

    private String encoding;

    private char delimiter;

    private int headerLineCount;

    private List<Object[]> rows;

    private int[] columnTypes;

    private String[] headers;

    /**
     * @param data the CSV raw data
     * @param locale the date locale to scan.
     * @param encoding the initial encoding of a unicode input detector.
     */
    public Analyser( byte[] data, Locale locale, String encoding )
    {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        // Detection must run first, since parseRows needs delimiter and headerLineCount.
        detectDelimiter();
        parseRows();

    }

    /**
     * @param data the CSV raw data
     * @param locale the date locale to scan.
     * @param encoding the initial encoding of a unicode input detector.
     * @param delim known delimiter. Could be '\0' if null not known.
     * @param header custom header.
     */
    public Analyser( byte[] data, Locale locale, String encoding, char delim, String[] header )
    {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        this.delimiter = delim;
        try
        {
            // The header line count is the delimiter count of the first line plus one, e.g.
            // "a;b;c" gives 3.
            headerLineCount = new LineDelimiterCounter( createReader().readLine() ).countDelimiter( delim ) + 1;
        }
        catch( IOException e )
        {
            e.printStackTrace();
            // On read failure one column is assumed.
            headerLineCount = 1;
        }
        parseRows();

    }

    /**
     * Get the delimiter.
     * 
     * @return the detected or given delimiter.
     */
    public char getDelimiter()
    {
        return delimiter;
    }

    /**
     * Returns the parsed data rows.
     * 
     * @return the collection of raw data rows
     */
    public List<Object[]> getRows()
    {
        return rows;
    }

    /**
     * Returns the array of detected column types.
     * 
     * @return array of detected column types.
     */
    public int[] getColumnTypes()
    {
        return columnTypes;
    }

    /**
     * Get the column headers.
     * 
     * @return array of column headers.
     */
    public String[] getHeaders()
    {
        return headers;
    }

    private BufferedReader createReader()
    {
        InputStreamReader sr;
        ByteArrayInputStream input = new ByteArrayInputStream( data );
        try
        {
            sr = new InputStreamReader( input, encoding );
        }
        catch( UnsupportedEncodingException e )
        {
            sr = new InputStreamReader( input );
            // The platform default charset is used for an unknown encoding name, and recorded so
            // later readers match.
            encoding = sr.getEncoding();
        }
        return new BufferedReader( sr );
    }

    /**
     * Detect CSV delimiter: the delimiter count of the first line must be the same in the following lines.
     * 
     */
    private void detectDelimiter()
    {
        BufferedReader reader = createReader();
        try
        {
            String line = reader.readLine();
            LineDelimiterCounter first = new LineDelimiterCounter( line );
            LineDelimiterCounter current = first;
            char delim = 0;
            int count = 0;
            // Each pass compares every delimiter's count in the first line against the current
            // line; candidates whose counts differ are reset and drop out.
            while( true )
            {
                int found = 0;
                for( CSVPropsVO.DELIMITER del : CSVPropsVO.DELIMITER.values() )
                {
                    char ch = del.getDelimiter();
                    int cnt = first.countDelimiter( ch );
                    if( cnt == 0 )
                    {
                        first.reset( ch );
                        continue;
                    }
                    if( cnt == current.countDelimiter( ch ) )
                    {
                        found++;
                        delim = ch;
                        count = cnt;
                    }
                    else
                    {
                        first.reset( ch );
                    }
                }
                // Stops once at most one candidate is left or input ends; if several still match,
                // the last one in DELIMITER order wins.
                if( found <= 1 )
                    break;
                // On the first pass the current line is the first line, so every delimiter present
                // survives into the next pass.
                line = reader.readLine();
                if( line == null )
                    break;
                current = new LineDelimiterCounter( line );
            }
            if( delim != 0 )
            {
                delimiter = delim;
                // The header line count is the delimiter count plus one, e.g. two commas per line
                // give 3.
                headerLineCount = count + 1;
                return;
            }
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        // Falls back to a tab and one column when no delimiter occurs or reading fails.
        delimiter = '\t';
        headerLineCount = 1;
    }

    private void parseRows()
    {
        rows = new CsvRowReader( createReader(), delimiter, headerLineCount ).readRows();
        ColumnAnalyser columns = new ColumnAnalyser( rows, headerLineCount, locale );
        columns.analyse();
        columnTypes = columns.getColumnTypes();
        headers = columns.getHeaders();
    }
}
