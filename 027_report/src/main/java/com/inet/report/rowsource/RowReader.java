package com.inet.report.rowsource;

import com.inet.report.ReportContext;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.IntList;
import com.inet.report.util.StreamCopier;

import java.io.ByteArrayOutputStream;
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

/**
 * The RowReader reads one row of values from a ResultSet. Columns that are not needed can be skipped.
 * 
 *
 */
public final class RowReader
{

    private final int columnCount;

    private IntList columnFilter;

    private final int[] columnTypes;

    private final boolean trimStrings;

    private final boolean convertTimestamps;

    /**
     * Creates a new RowReader and analyses the meta data of the ResultSet.
     * 
     * @param rs ResultSet
     * @param context  is reports render definition
     * @param filter The DataBaseFieldList which is used to limit the list of columns in the ResultSet
     * @throws SQLException thrown on SQL errors
     */
    public RowReader( ResultSet rs, ReportContext context, DatabaseFieldList filter ) throws SQLException
    {
        this.convertTimestamps = context.isConvertTimestampToDate();
        this.trimStrings = context.isTrimStrings();
        ResultSetMetaData metaData = rs.getMetaData();
        this.columnCount = metaData.getColumnCount();
        this.columnFilter = null;

        // The ResultSet columns are taken as the last columnCount database fields, e.g. 10 fields
        // and 4 columns map column 1 to field 6.
        int columnOffset = context.getDatabaseFields().size() - columnCount;
        if( filter != null )
        {
            // calculate the columns that should be read out from the ResultSet 
            for( int col = 0; col < columnCount; col++ )
            {
                String fieldName = context.getDatabaseFields().get( columnOffset + col ).getName();
                if( filter.contains( fieldName ) )
                {
                    if(columnFilter == null)
                    {
                        columnFilter = new IntList();
                    }
                    // The filter holds 1-based ResultSet column numbers.
                    columnFilter.add( col + 1 );
                    if( ReportViewerSupport.isDebug() )
                    {
                        ReportViewerSupport.debug( (Object)("[RowReader] read out column " + fieldName) );
                    }
                }
                else
                {
                    if( ReportViewerSupport.isDebug() )
                    {
                        ReportViewerSupport.debug( (Object)("[RowReader] ignore read out column " + fieldName) );
                    }
                }
            }
            if( columnFilter != null )
            {
                // If the filter names more fields than were found, the filter is dropped and all
                // columns are read.
                if( filter.size() > columnFilter.size() )
                {
                    ReportViewerSupport.error( "[RowReader] There are not all requied columns read from ResultSet." );
                    columnFilter = null;
                }
            }
        }
        this.columnTypes = new int[columnCount];
        for( int col = 1; col <= columnCount; col++ )
        {
            columnTypes[col - 1] = metaData.getColumnType( col );
        }
    }

    /**
     * Reads the values of the current row from the ResultSet and returns them. Columns that are filtered out are null.
     * If the trimStrings definition of the context is set, a String of only blanks becomes an empty String.
     * 
     * @param rs ReportResult
     * @return Object[] the row 
     * @throws SQLException thrown on SQL errors
     * 
     */
    public Object[] readRow( ResultSet rs ) throws SQLException
    {
        Object[] row = new Object[columnCount];
        for( int col = 1; col <= columnCount; col++ )
        {
            // Filtered columns stay null and their values are never fetched.
            if(columnFilter != null && !columnFilter.contains( col ))
            {
                row[col-1] = null;
                continue;
            }
            Object value;
            try
            {
                switch( columnTypes[col - 1] )
                {
                    case Types.CLOB:
                    {
                        // read the whole content of the Clob
                        Clob c;
                        // The length is cut to int, so content beyond Integer.MAX_VALUE characters
                        // does not fit.
                        value = ((c = rs.getClob( col )) != null) ? c.getSubString( 1, (int)c.length() ) : null;
                        break;
                    }
                    case Types.BLOB:
                    {
                        // read the whole content of the Blob
                        try
                        {
                            Blob b;
                            value = ((b = rs.getBlob( col )) != null) ? b.getBytes( 1, (int)b.length() ) : null;
                            break;
                        }
                        catch( Throwable t )
                        {
                            // fallback if getBlob fails
                            value = rs.getObject( col );

                            if( value == null && columnTypes[col - 1] == Types.OTHER )
                            {
                                value = rs.getBytes( col );
                            }

                            if( value instanceof Blob )
                            {
                                Blob b = (Blob)value;
                                value = b.getBytes( 1, (int)b.length() );
                            }
                            break;
                        }
                    }
                    default:

                        value = rs.getObject( col );
                        if( value != null )
                        {
                            // for date types that are not returned as Date the specific getter is used
                            switch( columnTypes[col - 1] )
                            {
                                case Types.DATE:
                                    // Some drivers return date values as other types, so the
                                    // specific getter is used then.
                                    if( !(value instanceof Date) )
                                    {
                                        value = rs.getDate( col );
                                    }
                                    break;
                                case Types.TIME:
                                    if( !(value instanceof Date) )
                                    {
                                        value = rs.getTime( col );
                                    }
                                    break;
                                case Types.TIMESTAMP:
                                    if( !(value instanceof Date) )
                                    {
                                        value = rs.getTimestamp( col );
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        if( value == null && columnTypes[col - 1] == Types.OTHER )
                        {
                            value = rs.getBytes( col );
                        }

                        if( value instanceof Blob )
                        {
                            Blob b = (Blob)value;
                            value = b.getBytes( 1, (int)b.length() );
                        }

                        // the content of an InputStream is read into a byte array
                        if( value instanceof InputStream )
                        {
                            try
                            {
                                InputStream inStream = (InputStream)value;
                                int count;
                                // The available count is only a start size for the buffer; below 1
                                // a start size of 8000 bytes is used.
                                if( (count = inStream.available()) < 1 )
                                {
                                    count = 8000;
                                }
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream( count );
                                StreamCopier s = new StreamCopier( inStream, outStream );
                                s.copy();
                                value = outStream.toByteArray();
                            }
                            catch( IOException e )
                            {
                                if(ReportViewerSupport.isDebug())
                                {
                                    ReportViewerSupport.debug( (Object)"Could not read InputStream. caused by:");
                                    ReportViewerSupport.debug( (Object)e );
                                }
                            }
                        }
                        if( value == null )
                        {
                            // for the types -8, -9 and -10 a missing value is read again as String
                            if( columnTypes[col - 1] == -8 || columnTypes[col - 1] == -9 || columnTypes[col - 1] == -10 )
                            {
                                value = rs.getString( col );
                            }
                        }
                        break;
                }
            }
            catch( SQLException e )
            {
                // Only an SQLException without a message turns the value into null; any other is
                // thrown again.
                if( e.getMessage() == null || e.getMessage().length() == 0 )
                {
                    ReportViewerSupport.info( (Object)"SQL error with getObject.");
                    value = null;
                }
                else
                {
                    throw e;
                }
            }

            if( value instanceof String )
            {
                if( trimStrings )
                {
                    String tmp = ((String)value).trim();
                    // Only an all-blank String is replaced; other Strings keep their blanks, so "
                    // a " stays unchanged.
                    if( tmp.length() == 0 )
                    {
                        // a String of only blanks becomes an empty String
                        value = tmp;
                    }
                }
            }
            else if( value instanceof Timestamp )
            {
                if( convertTimestamps )
                {
                    // The deprecated getters keep only year, month and day, dropping the time.
                    value = new java.sql.Date( ((Timestamp)value).getYear(), ((Timestamp)value).getMonth(), ((Timestamp)value).getDate() );
                }
            }
            row[col - 1] = value;
        }
        return row;
    }

    /**
     * Provides access to the number of columns
     * 
     * @return int the number of columns
     */
    final int getColumnCount()
    {
        return this.columnCount;
    }

}
