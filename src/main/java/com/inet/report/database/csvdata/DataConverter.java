/*
 * Turns the string rows read from a CSV source into typed columns, in place. convert() first asks
 * columnHeaderPossible() whether row 0 looks like a header. Then, for each column, scanDataTypes()
 * collects the possible types and convertColumn() tries them in a fixed order through convert(col,
 * ...). That method stages results in the shared buffer before setValues() writes them back. The
 * rows list, rowCount and buffer are shared by these steps, and the getters hold zeros and nulls
 * until convert() has run.
 */
package com.inet.report.database.csvdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class DataConverter
{

    private final List<Object[]> rows;

    private final int[] columnTypes;

    private final Locale locale;

    private final String[] headers;

    /**
     * Set only by convert(); true when the first row was taken out of the rows and copied into
     * headers.
     */
    private boolean hasColumnHeader;

    /**
     * Number of data rows the helpers loop over; it differs from rows.size() during the one-row
     * header check.
     */
    private int rowCount;

    /**
     * Staging list for one column's converted values; setValues() copies it into the rows only
     * once every row succeeded, so a failed attempt leaves the strings in place. It is set to null
     * when convert() finishes.
     */
    private ArrayList<Object> buffer;

    public DataConverter( List<Object[]> rows, int columnCount, Locale locale )
    {
        super();
        this.rows = rows;
        columnTypes = new int[columnCount];
        this.locale = locale;
        headers = new String[columnCount];
    }

    /**
     * Row 0 counts as a header only if every column's first value is non-empty and none of them
     * converts to a typed value or looks like an IPv4 address.
     */
    private boolean columnHeaderPossible()
    {
        if( rowCount > 0 )
        {
            int oldRowCount = rowCount;
            try
            {
                // Limits the getValue, convert and setValues loops to row 0 for the trial
                // conversion; the finally block restores the real count on every return.
                rowCount = 1;
                for( int col = 0; col < columnTypes.length; col++ )
                {
                    String valueFirst = getValue( 0, col );
                    if( valueFirst == null || valueFirst.length() == 0 )
                    {
                        return false;
                    }
                    DataTypes types = new DataTypes( locale );
                    types.scanValue( valueFirst );
                    if( !types.isOnlyStringPossible() )
                    {
                        // A successful trial writes the converted object into row 0 and sets
                        // columnTypes as a side effect; convert() recomputes the type later.
                        convertColumn( col, types );
                        // The buffer is non-empty only when a trial conversion of row 0 succeeded,
                        // e.g. "42" became a number, so the text is put back and the row stays
                        // data.
                        if( buffer.size() > 0 || types.isIPv4Possible() )
                        {
                            rows.get( 0 )[col] = valueFirst;
                            return false;
                        }
                    }
                }
                return true;
            }
            finally
            {
                rowCount = oldRowCount;
            }
        }
        return false;
    }

    void convert()
    {
        int oldRowCount = rows.size();
        rowCount = oldRowCount;
        // The buffer must exist before columnHeaderPossible(), which runs trial conversions
        // through it.
        buffer = new ArrayList<Object>( rowCount );

        hasColumnHeader = columnHeaderPossible();
        Object[] columnHeader;
        if( hasColumnHeader )
        {
            // The removed row is kept in columnHeader so it can be reinserted below if it turns
            // out to be data.
            columnHeader = rows.remove( 0 );
            rowCount--;
            System.arraycopy( columnHeader, 0, headers, 0, headers.length );
        }
        else
        {
            columnHeader = null;
        }

        // Stays true only when every column ended as string type and none looks like IPv4; the
        // types then give no proof that the first row differs from the data, so the header values
        // are checked against the data instead.
        boolean withoutColumnHeaderPossible = true;
        DataTypes[] allTypes = new DataTypes[columnTypes.length];
        for( int col = 0; col < columnTypes.length; col++ )
        {
            DataTypes types = scanDataTypes( col );
            allTypes[col] = types;
            convertColumn( col, types );

            // 11 = string
            if( columnTypes[col] != 11 || types.isIPv4Possible() )
            {
                withoutColumnHeaderPossible = false;
            }
        }
        buffer = null;

        if( hasColumnHeader && withoutColumnHeaderPossible )
        {
            outer: for( int col = 0; col < headers.length; col++ )
            {
                String header = headers[col];
                DataTypes types = allTypes[col];
                // A header which also occurs as a value in that column is taken as data, so the row
                // is put back at index 0. The value lengths rule a header out only when the scan
                // saw every value, not when it stopped at the first plain string.
                if( types.isOnlyStringPossible() || ( types.getMinLength() <= header.length() && types.getMaxLength() >= header.length() ) )
                {
                    for( int row = 0; row < rows.size(); row++ )
                    {
                        if( header.equalsIgnoreCase( (String)rows.get( row )[col] ) )
                        {
                            // Reinserting restores the original order; no re-scan is needed
                            // because every column is already string.
                            rows.add( 0, columnHeader );
                            hasColumnHeader = false;
                            break outer;
                        }
                    }
                }
            }
        }

        if( !hasColumnHeader )
        {
            generateHeaderNames( allTypes );
        }
    }

    /**
     * @return the columnTypes
     */
    int[] getColumnTypes()
    {
        return columnTypes;
    }

    /**
     * @return the headers
     */
    String[] getHeaders()
    {
        return headers;
    }

    private DataTypes scanDataTypes( int col )
    {
        DataTypes types = new DataTypes( locale );
        // Stops at the first value that leaves only string possible, since later values cannot
        // change that outcome.
        for( int row = 0; row < rowCount; row++ )
        {
            String value = getValue( row, col );
            types.scanValue( value );
            if( types.isOnlyStringPossible() )
            {
                break;
            }
        }
        return types;
    }

    /**
     * Tries date, number, boolean and time in that order; the first type whose converter accepts
     * every row wins. An IPv4-like or all-empty column, or one no converter accepts, stays string
     * (11). A date column gets 15 when the converter reports a time part, else 9.
     */
    private void convertColumn( int col, DataTypes types )
    {
        if( rows.size() > 0 )
        {
            if( types.isIPv4Possible() || types.getMaxLength() == 0 )
            {
                columnTypes[col] = 11; // string
                return;
            }
            if( types.isDatePossible() )
            {
                DateValueConverter dvc = new DateValueConverter( types );
                // 15 = datetime, 9 = date
                if( convert( col, dvc, dvc.isDateTime() ? 15 : 9 ) )
                {
                    // date is ok
                    return;
                }
            }
            if( types.isNumberPossible() )
            {
                if( convert( col, new NumberValueConverter( types ), 6 ) )
                {
                    // number is ok
                    return;
                }
            }
            if( types.isBooleanPossible() )
            {
                if( convert( col, new BooleanValueConverter(), 8 ) )
                {
                    // boolean is ok
                    return;
                }
            }
            if( types.isTimePossible() )
            {
                if( convert( col, new TimeValueConverter( types ), 10 ) )
                {
                    // time is ok
                    return;
                }
            }
        }
        columnTypes[col] = 11; // string
    }

    private String getValue( int row, int col )
    {
        // Rows shorter than columnCount leave trailing entries null, and these are read as empty
        // strings.
        String value = (String)rows.get( row )[col];
        return value == null ? "" : value;
    }

    private void setValues( int col, int type )
    {
        for( int row = 0; row < rowCount; row++ )
        {
            rows.get( row )[col] = buffer.get( row );
        }
        columnTypes[col] = type;
    }

    private boolean convert( int col, ValueConverter<?> converter, int type )
    {
        // An exception from the converter for any row rejects the whole type for this column, and
        // the loop returns before setValues, so no row is changed.
        buffer.clear();
        for( int row = 0; row < rowCount; row++ )
        {
            String value = getValue( row, col );
            try
            {
                Object v = converter.convert( value );
                buffer.add( v );
            }
            catch( Exception e )
            {
                // try following type
                return false;
            }
        }

        setValues( col, type );
        return true;
    }

    /**
     * Names each column by its type and numbers repeats of a type from the second one on; types
     * number, string, number give "Number", "String", "Number2". An IPv4-like string column is
     * counted as "IP", apart from "String".
     */
    private void generateHeaderNames( DataTypes[] allTypes )
    {
        int countString = 0;
        int countIP = 0;
        int countNumber = 0;
        int countDate = 0;
        int countDatetime = 0;
        int countTime = 0;
        int countBoolean = 0;
        for( int col = 0; col < columnTypes.length; col++ )
        {
            String name;
            int count;
            switch( columnTypes[col] )
            {
                case 11: // string
                    if( allTypes[col].isIPv4Possible() )
                    {
                        name = "IP";
                        count = ++countIP;
                    }
                    else
                    {
                        name = "String";
                        count = ++countString;
                    }
                    break;
                case 6: // number
                    name = "Number";
                    count = ++countNumber;
                    break;
                case 8: // boolean
                    name = "Boolean";
                    count = ++countBoolean;
                    break;
                case 15: // datetime
                    name = "Datetime";
                    count = ++countDatetime;
                    break;
                case 9: // date
                    name = "Date";
                    count = ++countDate;
                    break;
                case 10: // time
                    name = "Time";
                    count = ++countTime;
                    break;
                default:
                    // Any type code other than those convertColumn sets ends here.
                    throw new IllegalStateException();
            }
            headers[col] = count > 1 ? name + count : name;
        }
    }
}
