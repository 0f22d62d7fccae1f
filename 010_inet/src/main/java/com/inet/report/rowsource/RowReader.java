package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.ReportSettings;
import com.inet.report.list.DatabaseFieldList;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

/**
 * Read out the row of the ResultSet. The {@link DatabaseFieldList} can be used to decide which columns are needed. All
 * other columns of the retrieve ResultSet will be ignored.
 */
public class RowReader
{

    /**
     * SQL type of each column, indexed by column index minus one.
     */
    private final int[] columnTypes;

    private final int columnCount;

    private final boolean convertTimestamps;

    /**
     * 1-based column indices to read. Null means every column is read.
     */
    private IntList readColumns;

    /**
     * Create new instance.
     * 
     * @param resultSet The results of the database query
     * @param reportSettings report settings
     * @param list a list of all needed columns
     * @throws SQLException if the meta data can not be read
     */
    public RowReader( ResultSet resultSet, ReportSettings reportSettings, DatabaseFieldList list ) throws SQLException
    {
        convertTimestamps = reportSettings.getDataSettings().isTimestampToDate();
        ResultSetMetaData metaData = resultSet.getMetaData();
        columnCount = metaData.getColumnCount();
        readColumns = null;

        List<Field> readFieldList = reportSettings.getDataSettings().getReadFields();
        // The read fields end with the result set's columns. For example, 12 read fields and 10
        // columns give startIndex 2, so column 1 maps to read field 2.
        int startIndex = readFieldList.size() - columnCount;

        // add all individual columns of ResultSet, if needed
        if( list != null )
        {
            for( int i = 0; i < columnCount; i++ )
            {
                String columnName = readFieldList.get( startIndex + i ).getName();
                // A column is skipped only if it is a DatabaseField missing from the list. Columns
                // backed by other field kinds are always read.
                if( !list.contains( columnName ) && readFieldList.get( startIndex + i ) instanceof DatabaseField )
                {
                    // Ignore the columns. They are not Used and schould not readout.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[RowReader] ignore read out column " + columnName );
                    }
                }
                else
                {
                    // execute that (read the column out of the resultset)
                    if( readColumns == null )
                    {
                        readColumns = new IntList();
                    }
                    readColumns.addElement( (i + 1) );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[RowReader] read out column " + columnName );
                    }
                }
            }

            // If the list names more fields than were matched here, the filter is dropped and
            // every column is read.
            if( readColumns != null && list.size() > readColumns.size() )
            {
                // not all columns of the list are in the ResultSet
                BaseUtils.error( "[RowReader] There are not all required columns in the ResultSet." );
                readColumns = null; // read out all columns
            }
        }

        // Types are fetched once here, so readRow() does not query the meta data for every row.
        columnTypes = new int[columnCount];
        for( int i = 1; i <= columnCount; i++ )
        {
            columnTypes[i - 1] = metaData.getColumnType( i );
        }
    }

    /**
     * Read out the row of variables on the results
     * 
     * @param resultSet The results of the database query
     * @return an Object array of all row
     * @throws SQLException throw an exception if it was not possible to read out the result set
     */
    public Object[] readRow( ResultSet resultSet ) throws SQLException
    {
        Object[] row = new Object[columnCount];
        for( int i = 1; i <= columnCount; i++ )
        {
            // read only used columns, if given
            if( readColumns != null && !readColumns.contains( i ) )
            {
                // Skipped columns stay null, so each value keeps the position of its column.
                row[i - 1] = null;
            }
            else
            {
                row[i - 1] = getValue( columnTypes[i - 1], resultSet, i, convertTimestamps );
            }
        }
        return row;
    }

    /**
     * The implementation of the readRow method, to read out a single value of a column.
     * 
     * @param columnType the SQL type of the column
     * @param resultSet the result set to read from
     * @param columnIndex the 1-based index of the column
     * @param convertTimestamps if the timestamps should be converted
     * @return the value out of the result set
     * @throws SQLException if the value can not be read
     */
    public static Object getValue( int columnType, ResultSet resultSet, int columnIndex, boolean convertTimestamps )
            throws SQLException
    {
        Object value;
        switch( columnType )
        {
            case Types.BLOB:
                // If getBlob() or reading its bytes fails, the value is read again through
                // getObject() below.
                try
                {
                    Blob blob = resultSet.getBlob( columnIndex );
                    if( blob != null )
                    {
                        value = blob.getBytes( 1, (int)blob.length() );
                    }
                    else
                    {
                        value = null;
                    }
                    break;
                }
                catch( Throwable ex )
                {
                    // fall back to reading the plain object
                }
                value = resultSet.getObject( columnIndex );
                if( value == null && columnType == Types.OTHER )
                {
                    value = resultSet.getBytes( columnIndex );
                }
                if( value instanceof Blob )
                {
                    Blob blob = (Blob)value;
                    value = blob.getBytes( 1, (int)blob.length() );
                }
                break;
            case Types.CLOB:
            case Types.NCLOB:
                // The whole CLOB is read into a String. Clob positions start at 1.
                Clob clob = resultSet.getClob( columnIndex );
                if( clob != null )
                {
                    value = clob.getSubString( 1, (int)clob.length() );
                }
                else
                {
                    value = null;
                }
                break;
            default:
                value = resultSet.getObject( columnIndex );
                if( value != null )
                {
                    switch( columnType )
                    {
                        case -102: // vendor specific timestamp types
                        case -101:
                        case Types.TIMESTAMP:
                            // Drivers may return their own timestamp objects; anything that is not
                            // a Date is read again through getTimestamp().
                            if( !(value instanceof Date) )
                            {
                                value = resultSet.getTimestamp( columnIndex );
                            }
                            break;
                        case Types.NCHAR:
                        case Types.CHAR:
                            if( value instanceof String )
                            {
                                // remove trailing whitespace
                                String str = (String)value;
                                if( str.length() > 0 )
                                {
                                    // index ends at the last non-whitespace character, so "ab  "
                                    // becomes "ab" and "   " becomes "". Leading whitespace is
                                    // kept.
                                    int index = -1;
                                    for( int i = 0; i < str.length(); i++ )
                                    {
                                        if( !Character.isWhitespace( str.charAt( i ) ) )
                                        {
                                            index = i;
                                        }
                                    }
                                    value = str.substring( 0, index + 1 );
                                }
                            }
                            break;
                        case Types.DATE:
                            if( !(value instanceof Date) )
                            {
                                value = resultSet.getDate( columnIndex );
                            }
                            break;
                        case Types.TIME:
                            if( !(value instanceof Date) )
                            {
                                value = resultSet.getTime( columnIndex );
                            }
                            break;
                    }
                }
                // A null from getObject() on an OTHER column is tried once more as raw bytes.
                if( value == null && columnType == Types.OTHER )
                {
                    value = resultSet.getBytes( columnIndex );
                }
                if( value instanceof Blob )
                {
                    Blob blob = (Blob)value;
                    value = blob.getBytes( 1, (int)blob.length() );
                }
                // Streams are read fully into a byte array and closed. If reading fails, the value
                // stays the stream object.
                if( value instanceof InputStream )
                {
                    try
                    {
                        InputStream stream = (InputStream)value;
                        value = IOFunctions.readBytes( stream );
                        stream.close();
                    }
                    catch( IOException e )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Could not read InputStream. caused by:" );
                            BaseUtils.debug( e );
                        }
                    }
                }

                // for these column types fall back to the string value
                switch( columnType )
                {
                    case -10:
                    case Types.NVARCHAR:
                    case Types.ROWID:
                    {
                        // For these types, a null from getObject() is tried once more as a String.
                        if( value == null )
                        {
                            value = resultSet.getString( columnIndex );
                        }
                    }
                    break;
                }
                break;
        }

        //Convert Timestamp to java.sql.Date
        if( value instanceof Timestamp )
        {
            if( convertTimestamps )
            {
                // Keeps only year, month and day in the default time zone; the time of day is
                // dropped.
                value = new java.sql.Date( ((Timestamp)value).getYear(), ((Timestamp)value).getMonth(),
                        ((Timestamp)value).getDate() );
            }
        }

        return value;
    }

    /**
     * Get number of columns.
     * 
     * @return Number of columns.
     */
    int getColumnCount()
    {
        return columnCount;
    }

}
