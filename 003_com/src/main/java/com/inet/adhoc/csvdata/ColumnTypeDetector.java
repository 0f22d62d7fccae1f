/*
 * Infers a type code for each column of parsed CSV rows and replaces that column's string cells in
 * place with converted values (Number, Boolean, java.sql Date, Timestamp or Time). detectTypes
 * drives the work: it tests whether row 0 is a header, probes each column with a ColumnProbe, then
 * runs detectColumnType, which tries date, number, boolean and time in that order and falls back
 * to string. Conversions are gathered in the shared values list and copied back by storeValues, so
 * rowCount must match the rows being read. When no header row is kept, column names are generated
 * from the types; getTypes and getNames are meant to be read after detectTypes.
 */
package com.inet.adhoc.csvdata;

import java.sql.Time;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Detects the type of each CSV column and converts the values to that type.
 * Type codes: 0 number, 1 string, 2 date, 3 time, 4 datetime, 6 boolean.
 */
final class ColumnTypeDetector
{

    /**
     * Shared with the caller and changed in place: cells are converted, and the header row may be
     * removed and put back.
     */
    private final List<Object[]> rows;

    /**
     * One code per column; its length, set from the constructor's column count, bounds every
     * column loop.
     */
    private final int[] types;

    private final Locale locale;

    /**
     * Holds the header cells when a header is kept, otherwise the generated names such as
     * "Number2".
     */
    private final String[] names;

    private boolean hasHeader;

    /**
     * Number of data rows the parse loops visit; isHeaderRow sets it to 1 for a while so only row
     * 0 is converted.
     */
    private int rowCount;

    /**
     * Scratch list of converted values for the column being tested; storeValues reads its first
     * rowCount entries.
     */
    private ArrayList values;

    /**
     * Create a new instance.
     * 
     * @param rows the list of rows (of each row the columns), the data is also converted into a parsable type (see {@link #detectTypes()})
     * @param columnCount the number of columns
     * @param locale the locale to use
     */
    public ColumnTypeDetector( List<Object[]> rows, int columnCount, Locale locale )
    {
        this.rows = rows;
        this.types = new int[columnCount];
        this.locale = locale;
        this.names = new String[columnCount];
    }

    private boolean isHeaderRow()
    {
        // With no rows there is nothing that could be a header.
        if( rowCount <= 0 )
        {
            return false;
        }
        int savedRowCount = rowCount;
        try
        {
            // Limits detectColumnType and storeValues to row 0, so only the candidate header cell
            // is converted.
            rowCount = 1;
            for( int i = 0; i < types.length; i++ )
            {
                String val = cellValue( 0, i );
                if( val == null || val.length() == 0 )
                {
                    return false;
                }
                // A fresh probe for the single cell, so earlier columns do not affect the test.
                ColumnProbe cp = new ColumnProbe();
                cp.feed( val );
                if( cp.isDecided() )
                {
                    continue;
                }
                // May convert rows.get(0)[i] through storeValues, which is why the original string
                // is put back below.
                detectColumnType( i, cp );
                // A collected value or an IP-like cell means the cell is data, so the first row is
                // not a header.
                if( values.size() > 0 || cp.isIp() )
                {
                    // not a string detected, restore the original value
                    rows.get( 0 )[i] = val;
                    return false;
                }
            }
            return true;
        }
        finally
        {
            // Restored on every exit, including the early returns, so detectTypes goes on with the
            // real row count.
            rowCount = savedRowCount;
        }
    }

    /**
     * Detect the type of each column and also convert the CSV data to that type
     */
    final void detectTypes()
    {
        // Must be set before isHeaderRow, which saves and restores this value.
        rowCount = rows.size();
        values = new ArrayList( rowCount );
        hasHeader = isHeaderRow();
        Object[] headers = null;
        if( hasHeader )
        {
            // The header row leaves the data, so the type loops below only look at data rows.
            headers = rows.remove( 0 );
            rowCount--;
            System.arraycopy( headers, 0, names, 0, names.length );
        }

        // Stays true only if every column ends up a plain string, the one case where the header is
        // checked again below.
        boolean onlyStrings = true;

        ColumnProbe[] probes = new ColumnProbe[types.length];
        for( int i = 0; i < types.length; i++ )
        {
            ColumnProbe pr = probeColumn( i );
            probes[i] = pr;

            detectColumnType( i, pr );

            // Columns typed as string but flagged as IP count as non-strings, so the header check
            // below is skipped.
            if( types[i] != 1 || pr.isIp() )
            {
                onlyStrings = false;
            }
        }
        // Drops the scratch list once all columns are typed.
        values = null;

        if( hasHeader && onlyStrings )
        {
            // if a header value also occurs in its column, the first row is data and not a header
            searchForIDinHeader: for( int iCol = 0; iCol < names.length; iCol++ )
            {
                String header = names[iCol];
                ColumnProbe pr = probes[iCol];
                // The probe's length range is a cheap filter: a header of 5 characters is only
                // compared in a column whose values span a range that includes length 5.
                if( pr.minLength() <= header.length() && pr.maxLength() >= header.length() )
                {
                    for( int row = 0; row < rows.size(); row++ )
                    {
                        if( header.equalsIgnoreCase( (String)(rows.get( row )[iCol]) ) )
                        {
                            // Puts the header row back at the top as data; names are then
                            // overwritten by assignNames.
                            rows.add( 0, headers );
                            hasHeader = false;
                            break searchForIDinHeader;
                        }
                    }
                }
            }
        }

        if( !hasHeader )
        {
            assignNames( probes );
        }
    }

    /**
     * An array with the detected type of each column
     * 
     * @return the types
     */
    final int[] getTypes()
    {
        return types;
    }

    /**
     * Get the names detected.
     * 
     * @return the names
     */
    final String[] getNames()
    {
        return names;
    }

    private ColumnProbe probeColumn( int colNumber )
    {
        ColumnProbe pr = new ColumnProbe();
        // Stops feeding once the probe reports a decision, so long columns need not be scanned to
        // the end.
        for( int row = 0; row < rowCount; row++ )
        {
            String val = cellValue( row, colNumber );
            pr.feed( val );
            if( pr.isDecided() )
            {
                break;
            }
        }
        return pr;
    }

    private void detectColumnType( int colNumber, ColumnProbe pr )
    {
        // A column whose probe saw an IP or whose maximum length is 0 skips every conversion and
        // becomes string (code 1).
        if( rows.size() > 0 )
        {
            if( !pr.isIp() && pr.maxLength() != 0 )
            {
                //check for valid date
                if( pr.isDate() )
                {
                    // Dates are tried first; if a column fails, number, boolean and time are still
                    // tried in turn.
                    boolean b = tryParseDates( colNumber );
                    if( b )
                    {
                        return;
                    }
                }

                // check for valid number
                if( pr.isNumeric() )
                {
                    boolean b = tryParseNumbers( colNumber, pr );
                    if( b )
                    {
                        return;
                    }
                }

                //check for valid boolean
                if( pr.isBoolean() )
                {
                    // Accepts only "true" or "false" in any letter case, plus empty cells as null;
                    // "yes" fails the column.
                    values.clear();
                    boolean b = true;
                    for( int row = 0; row < rowCount; row++ )
                    {
                        String val = cellValue( row, colNumber );
                        if( val.length() == 0 )
                        {
                            values.add( null );
                        }
                        else if( val.equalsIgnoreCase( "true" ) )
                        {
                            values.add( Boolean.TRUE );
                        }
                        else if( val.equalsIgnoreCase( "false" ) )
                        {
                            values.add( Boolean.FALSE );
                        }
                        else
                        {
                            b = false;
                            break;
                        }
                    }
                    if( b )
                    {
                        // Code 6 marks boolean; the first failing cell leaves values incomplete,
                        // and nothing is stored.
                        storeValues( colNumber, 6 );
                        return;
                    }
                }

                //check for valid time
                if( pr.isTime() )
                {
                    // Time is the last conversion tried before the column falls back to string.
                    boolean b = tryParseTimes( colNumber, pr );
                    if( b )
                    {
                        return;
                    }
                }
            }
        }

        // naja, alles was anderes is n Text ...ist ja fix
        types[colNumber] = 1;
    }

    /**
     * Turns null cells into "", so callers only have to test the length.
     */
    private String cellValue( int row, int col )
    {
        String val = (String)rows.get( row )[col];
        if( val == null )
        {
            val = "";
        }
        return val;
    }

    /**
     * Writes values back into the rows, replacing each cell's string; values needs at least
     * rowCount entries.
     */
    private void storeValues( int colNumber, int type )
    {
        for( int row = 0; row < rowCount; row++ )
        {
            Object val = values.get( row );
            rows.get( row )[colNumber] = val;
        }
        types[colNumber] = type;
    }

    private boolean tryParseNumbers( int colNumber, ColumnProbe pr ) throws IllegalStateException
    {
        values.clear();
        NumberFormat nf;
        // Codes 0, 1, 4 and 6 parse with English grouping and 2, 3 and 5 with German; for example
        // "1,234.5" with English and "1.234,5" with German both give 1234.5. Any other code
        // throws.
        switch( pr.numberType() )
        {
            case 0:
                // no break
            case 1:
                // no break
            case 4:
                // no break
            case 6:
                nf = NumberFormat.getNumberInstance( Locale.ENGLISH );
                break;
            case 2:
                // no break
            case 3:
                // no break
            case 5:
                nf = NumberFormat.getNumberInstance( Locale.GERMAN );
                break;
            default:
                throw new IllegalStateException( "Invalid Number Type:" + pr.numberType() );
        }
        for( int row = 0; row < rowCount; row++ )
        {
            String val = cellValue( row, colNumber );
            // Empty cells and a lone "-" become null, not a parse failure.
            if( val.length() != 0 && !val.equals( "-" ) )
            {
                try
                {
                    Number num = nf.parse( val );
                    values.add( num );
                }
                catch( ParseException ex )
                {
                    // One cell that cannot be parsed rejects the whole column as a number.
                    return false;
                }
            }
            else
            {
                values.add( null );
            }
        }
        storeValues( colNumber, 0 );
        return true;
    }

    private boolean tryParseTimes( int colNumber, ColumnProbe pr )
    {
        values.clear();
        int format = pr.timeFormat();
        for( int row = 0; row < rowCount; row++ )
        {
            String val = cellValue( row, colNumber );
            if( val.length() == 0 )
            {
                values.add( null );
            }
            else
            {
                try
                {
                    // format 1: hours and minutes only
                    if( format == 1 )
                    {
                        // Splits at the first colon: "9:05" gives h=9 and m=5, so Time(9, 5, 0); a
                        // value with no colon gives index -1 and throws, which rejects the column.
                        int index = val.indexOf( ':' );
                        int h = Integer.parseInt( val.substring( 0, index ) );
                        int m = Integer.parseInt( val.substring( index + 1 ) );
                        Time t = new java.sql.Time( h, m, 0 );
                        values.add( t );
                    }
                    else
                    {
                        // Other formats go through Time.valueOf, which expects hh:mm:ss such as
                        // "09:05:30".
                        Time t = Time.valueOf( val );
                        values.add( t );
                    }
                }
                catch( Exception ex )
                {
                    // Any parse or format error rejects the whole column as time.
                    return false;
                }
            }
        }
        storeValues( colNumber, 3 );
        return true;
    }

    private boolean tryParseDates( int colNumber )
    {
        // Patterns are probed with English, the JVM default and the configured locale, plus three
        // fixed English patterns.
        DateFormatProbe dfr = new DateFormatProbe( Locale.ENGLISH, Locale.getDefault(), locale );
        dfr.addPattern( "yyyy-MM-dd", Locale.ENGLISH ); // yyyy-MM-dd (ISO8601)
        dfr.addPattern( "yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH );
        dfr.addPattern( "dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH );
        for( int row = 0; row < rowCount; row++ )
        {
            String val = cellValue( row, colNumber );
            if( val == null || val.length() == 0 )
            {
                continue;
            }
            dfr.check( val );
            // Empty cells are skipped, and a match count of 0 after any checked value rejects the
            // column.
            if( dfr.matchCount() == 0 )
            {
                return false;
            }
        }
        values.clear();
        // The first pattern the probe lists is used to parse every cell of the column.
        DateFormatProbe.DatePattern pattern = (DateFormatProbe.DatePattern)dfr.getPatterns().get( 0 );
        String pat = pattern.getPattern();
        Locale l = pattern.getLocale();
        // A colon after the first character marks a pattern with time: "yyyy-MM-dd" gives
        // java.sql.Date and code 2, "yyyy-MM-dd HH:mm:ss.S" gives Timestamp and code 4.
        boolean withTime = pat.indexOf( ':' ) > 0;
        SimpleDateFormat sdf = new SimpleDateFormat( pat, l );
        for( int row = 0; row < rowCount; row++ )
        {
            String val = cellValue( row, colNumber );
            if( val == null || val.length() == 0 )
            {
                values.add( null );
                continue;
            }
            Date date;
            try
            {
                date = sdf.parse( val );
            }
            catch( Exception ex )
            {
                return false;
            }
            Date d;
            if( withTime )
            {
                d = new java.sql.Timestamp( date.getTime() );
            }
            else
            {
                d = new java.sql.Date( date.getTime() );
            }
            values.add( d );
        }
        storeValues( colNumber, withTime ? 4 : 2 );
        return true;
    }

    private void assignNames( ColumnProbe[] probes )
    {
        // One counter per type name, so names are numbered per type rather than per column.
        int strings = 0;
        int ips = 0;
        int numbers = 0;
        int dates = 0;
        int times = 0;
        int datetimes = 0;
        int booleans = 0;
        for( int i = 0; i < types.length; i++ )
        {
            int type = types[i];
            String typeName;
            int number;
            switch( type )
            {
                case 0:
                    typeName = "Number";
                    number = ++numbers;
                    break;
                case 1:
                    // String columns flagged as IP by their probe are named "IP" and counted apart
                    // from strings.
                    if( probes[i].isIp() )
                    {
                        typeName = "IP";
                        number = ++ips;
                    }
                    else
                    {
                        typeName = "String";
                        number = ++strings;
                    }
                    break;
                case 2:
                    typeName = "Date";
                    number = ++dates;
                    break;
                case 3:
                    typeName = "Time";
                    number = ++times;
                    break;
                case 4:
                    typeName = "Datetime";
                    number = ++datetimes;
                    break;
                case 6:
                    typeName = "Boolean";
                    number = ++booleans;
                    break;
                default:
                    throw new IllegalStateException();
            }
            // The first column of a type gets the bare name and later ones a number: types {1, 0,
            // 1, 0} give String, Number, String2, Number2.
            if( number <= 1 )
            {
                names[i] = typeName;
            }
            else
            {
                names[i] = typeName + number;
            }
        }
    }

}
