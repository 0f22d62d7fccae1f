/*
 * Reads every row of a JDBC ResultSet into an Object[][] while the object is being built, then
 * forwards each row-source operation to a delegate made from that array. readResultSetData reads
 * the column metadata, can narrow the columns to read through the column filter, and fetches each
 * row with readRecord. readRecord turns LOBs, streams and Blob objects into Strings or byte
 * arrays, fixes up date values, and can shorten whitespace-only strings or cut timestamps down to
 * dates. In streaming mode each fetched row is wrapped in a one-row delegate and tested against
 * the settings before it is kept. The Statement is closed once reading ends, whether it succeeded
 * or not.
 */
package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.a9;
import com.inet.report.bd;
import com.inet.report.bz;
import com.inet.report.zw.q;
import com.inet.report.zw.r;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The row source which was created by reading out a ResultSet
 */
public class TableRowSource implements i, Serializable {

    private static final long SERIAL_VERSION = 2686857404230353022L;

    /**
     * column filter for reading the {@link ResultSet}
     */
    private final com.inet.report.zw.j columnFilter;
    
    /**
     * true if the rows are fetched while retrieve else after
     */
    private final boolean streaming;

    /**
     * The delegate row source for the fetched data
     */
    private n delegate;
    /**
     * Settings given to the constructor; sort refuses to run while this is null.
     */
    private a9 settings;

    /**
     * constructor
     */
    public TableRowSource(ResultSet rs, Statement st, a9 settings, boolean saveOriginal) throws SQLException {
        this( rs, st, settings, saveOriginal, null );
    }
    
    /**
     * A null columnFilter means every column is read. The fields are assigned before
     * readResultSetData runs because it reads columnFilter and streaming. In streaming mode
     * delegate is replaced once per row during reading, and only then set to the delegate over the
     * full kept data.
     */
    public TableRowSource(ResultSet rs, Statement st, a9 settings, boolean saveOriginal, com.inet.report.zw.j columnFilter) throws SQLException {
        this.columnFilter = columnFilter;
        this.settings = settings;
        // streaming is the inverse of settings.q(); when true, rows are checked one by one as they
        // are fetched.
        this.streaming  = !settings.q();
        // settings must also be a bz, or this cast throws ClassCastException before any row is
        // read.
        delegate = new n( readResultSetData( rs, st, (bz) settings ), settings, saveOriginal );
    }

    /**
     * This and the navigation and accessor methods below pass straight through to the delegate
     * built from the fetched rows.
     */
    @Override
    public boolean isOriginalData() {
        return delegate.isOriginalData();
    }

    @Override
    public boolean isFirst() {
        return delegate.isFirst();
    }

    @Override
    public boolean isLast() {
        return delegate.isLast();
    }

    @Override
    public boolean next() {
        return delegate.next();
    }

    @Override
    public boolean previous() {
        return delegate.previous();
    }

    @Override
    public void last() {
        delegate.last();
    }

    @Override
    public void setRowPosition( int rowPosition ) {
        delegate.setRowPosition( rowPosition );
    }

    @Override
    public int getRowPosition() {
        return delegate.getRowPosition();
    }

    @Override
    public int getRowLength() {
        return delegate.getRowLength();
    }

    @Override
    public int getRowCount() {
        return delegate.getRowCount();
    }

    @Override
    public Object getObject( int col, boolean original ) throws ReportException {
        return delegate.getObject( col, original );
    }

    @Override
    public boolean sort() throws ReportException {
        // Without settings, a message goes to bd.j and false is returned; the delegate is not
        // sorted.
        if( settings == null ) {
            bd.j( "Renderer may not have been initialized" );
            return false;
        }

        return delegate.sort();
    }

    @Override
    public void removeRows( q indexes ) {
        delegate.removeRows( indexes );
    }

    /**
     * read all data out from ResultSet and close Statement
     * @throws SQLException
     */
    public Object[][] readResultSetData( ResultSet rs, Statement stmt, bz settings ) throws SQLException {

        // The outer try exists only so that the finally block closes the Statement even when
        // reading throws.
        try {
        r records = new r(); // collects the records from JDBC

        int recordCount = 0;
        int nbrdiscardedRecords = 0;
        ResultSetMetaData md;
        Object[] record = null;

        // dateOnly holds only when settings.c() returns exactly 1.
        boolean dateOnly = settings.c() == 1;
        boolean trimWhitespaces = settings.ad();
        try {
            md = rs.getMetaData();
            final int nbrFields = md.getColumnCount();

            // columnIndexes stays null, meaning read all columns, unless the filter accepts at
            // least one. start maps the result columns onto the last nbrFields entries of
            // settings.aj: with aj.f() of 10 and 4 columns, start is 6 and column i uses entry
            // 6+i.
            q columnIndexes = null;
            // process rule index for column filter
            int start = settings.aj.f() - nbrFields;
            // check columns to read from ResultSet
            if( columnFilter != null ) {
                for( int i = 0; i < nbrFields; i++ ) {
                    String name = settings.aj.a( start+i ).getName();
                    if( columnFilter.a( name ) ) {
                        if( columnIndexes == null ) {
                            columnIndexes = new q();
                        }
                        // i counts from zero here, but the stored index is i+1, the 1-based JDBC
                        // column number that readRecord tests with columnIndexes.a(i).
                        columnIndexes.j( i+1 );
                        if( bd.u() )
                            bd.c( "[TableRowSource] read out column "+name );
                    } else
                        if( bd.u() )
                            bd.c( "[TableRowSource] ignore read out column "+name );
                }
                if( columnIndexes != null ) {
                    // When columnFilter.g() is larger than columnIndexes.f(), the mask is dropped
                    // and the whole record is read.
                    if( columnFilter.g() > columnIndexes.f() ) {
                        // not all required indexes valid, use full record
                        columnIndexes = null;
                        bd.g( "[TableRowSource] There are not all requied columns read from ResultSet." );
                    }
                }
            }

            // virtRecord is a one-row table around the current record, so that the streaming check
            // can build a row source over just that row.
            Object[][] virtRecord = new Object[1][];
            record = virtRecord[ 0 ] = new Object[ nbrFields ];

            // The column types are read once, so readRecord does not query the metadata for every
            // row.
            int[] columnTypes = new int[nbrFields];
            for( int i = 1; i <= nbrFields; i++ )
                columnTypes[i - 1] = md.getColumnType(i);

            while( rs.next() ) {
                record = virtRecord[ 0 ] = readRecord(rs, columnTypes, nbrFields, trimWhitespaces, dateOnly, columnIndexes);

                recordCount++;
                // Each row gets its own one-row n, stored in settings.ak before settings.a(1) is
                // called. When settings.p() then returns true the row is counted as discarded and
                // not kept. recordCount includes discarded rows: 10 fetched with 3 discarded logs
                // Records:10 Discarded:3 and returns 7 rows.
                if( streaming ) {
                    // streaming mode
                    // create a temporary RowSource and check the record condition
                    delegate = new n(virtRecord, settings);
                    settings.ak = delegate;
                    settings.a(1);
                    // discard result record
                    if( settings.p() ) {
                        nbrdiscardedRecords++;
                        continue;
                    }
                }
                records.a( record ); // keep the current record
            }
            
            // A NullPointerException is ignored, so a null Statement is tolerated.
            try {
                stmt.close(); // the returned record are already put in records
            } catch( NullPointerException ne ) {
                // ignore
            } catch( SQLException sqe ) {
                bd.d( sqe );
            }
            bd.k( "Data fetched. Records:" + recordCount + " Discarded:" + nbrdiscardedRecords );

            return records.d();

        } catch( OutOfMemoryError memErr ) {
            // The wrapped error goes to bd.b and the original error is rethrown, so callers still
            // see the OutOfMemoryError.
            bd.b( settings.d_2.createWrapException( "readResultSetData", memErr ) );
            throw memErr;
        }
        } finally {
            // The Statement is closed again here on every exit path, and every failure is
            // swallowed so it cannot hide the result or the first exception.
            try {
            stmt.close(); // the returned record are already put in records
            } catch( NullPointerException ne ) {
                // ignore
            } catch( Throwable th ) {
            // ignore cant be closed
            }
        }
    }

    /**
     * Read a single Record.
     * 
     * @param rs the according ResultSet
     * @param columnTypes Types of all columns like specified at {@link java.sql.Types}
     * @param nbrFields number of columns
     * @param trim true = if whitespace-only string values should be reduced to an empty string
     * @param dateOnly true if timestamp-value should be trunced to date only
     * @param columnIndexes bit-mask for fields which should be read out
     * @return the record
     * @throws SQLException
     */
    public static Object[] readRecord( ResultSet rs, int[] columnTypes, final int nbrFields, boolean trim, boolean dateOnly, q columnIndexes ) throws SQLException {

        Object recordColumn;
        Object data;
        final Object[] record;
        record = new Object[nbrFields];
        // i is the 1-based JDBC column; the value is stored at i-1.
        for( int i = 1; i <= nbrFields; i++ ) {
            // Columns that the mask leaves out are never fetched and stay null.
            if( columnIndexes != null ) {
                if( !columnIndexes.a( i ) ) {
                    record[i-1] = null;
                    continue;
                }
            }
            try {
                switch( columnTypes[i - 1] ) {
                // A BLOB is copied whole into a byte array; a null Blob gives null.
                case java.sql.Types.BLOB : // BLOB (Binary)
                    // Any failure of getBlob or getBytes falls back to getObject, and a Blob that
                    // comes back from it is still turned into bytes.
                    try {
                        Blob blob = rs.getBlob( i );
                        data = (blob != null ? blob.getBytes( 1, (int)(blob.length()) ) : null);
                    } catch( Throwable e ) {
                        // getBlob is not supported, fall back to getObject
                            data =
                                rs.getObject( i );
                            if( data == null
                                    && columnTypes[i - 1] == java.sql.Types.OTHER ) {
                                data = rs.getBytes( i );
                            }
                            if( data instanceof Blob )
                                data = ((Blob) data).getBytes( 1, (int)(((Blob) data).length()) );
                    }
                    break;
                case java.sql.Types.CLOB:
                    // A CLOB is read whole as a String; a null Clob gives null.
                    Clob clob = rs.getClob( i );
                    data = ( clob != null ? clob.getSubString( 1, (int)clob .length() ) : null);
                    break;
                default:
                    // Determine the resultset Object
                    data = rs.getObject( i );

                    // For DATE, TIME and TIMESTAMP columns, a non-null value that is not a
                    // java.util.Date is fetched again with the typed getter. If a driver returns a
                    // String for a DATE column, getDate replaces it. isTimestamp is true for any
                    // java.util.Date subclass, not just Timestamp.
                    if( data != null ) {
                        // fetch date values with the matching getter if getObject did not return a date
                        final boolean isTimestamp = data instanceof Date;
                        switch( columnTypes[i - 1] ) {
                        case java.sql.Types.DATE:
                            if( !isTimestamp ) {
                                data = rs.getDate( i );
                            }
                            break;
                        case java.sql.Types.TIME:
                            if( !isTimestamp ) {
                                data = rs.getTime( i );
                            }
                            break;
                        case java.sql.Types.TIMESTAMP:
                            if( !isTimestamp ) {
                                data = rs.getTimestamp( i );
                            }
                            break;
                        }
                    }
                    
                    // A null from an OTHER column is tried again as raw bytes.
                    if( data == null 
                            && columnTypes[i-1] == java.sql.Types.OTHER ) {
                        data = rs.getBytes( i );
                    }
                    if( data instanceof Blob )
                        data = ((Blob) data).getBytes( 1, (int)(((Blob) data).length()) );
                        
                    // A stream is drained fully into a byte array. The buffer starts at
                    // available(), or at 8000 when that reports less than 1. On IOException the
                    // value stays the InputStream itself.
                    if( data instanceof InputStream ) {
                        try {
                            InputStream in = (InputStream) data;
                            final int available = in.available();
                            int bufferSize = available < 1 ? 8000 : available;
                            ByteArrayOutputStream o = new ByteArrayOutputStream( bufferSize );
                            new com.inet.report.util.b( in, o ).a();
                            data = o.toByteArray();
                        } catch( IOException ex ) {
                            if( bd.u() ) {
                                bd.c( "Could not read InputStream. caused by:" );
                                bd.c( (Object) ex );
                            }
                        }
                    }

                    // A value still null for these type codes is tried once more with getString.
                    if( data == null ) {
                        // for these types fall back to getString()
                        switch( columnTypes[i - 1] ) {
                        case -10:
                        case -9:
                        case -8:
                            data = rs.getString( i );
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                }
            } catch( SQLException sqe ) {
                // An SQLException with a null or empty message is treated as a null value and
                // reading goes on; any other is rethrown to the caller.
                if( sqe.getMessage() == null || sqe.getMessage().length() == 0 ) {
                    bd.k( "SQL error with getObject." );
                    data = null;
                } else
                    throw sqe;
            }
            
            // Only whitespace-only strings change: "   " becomes "", while " abc " is kept as is.
            if (data instanceof String) {
                if( trim ) {
                    // reduce whitespace-only string values to an empty string
                    String trimmedValue = ((String) data).trim();
                    if( trimmedValue.length() == 0 )
                        data = trimmedValue;
                }
            } else if (data instanceof Timestamp) {
                // check settings to create a date instead of a time object
                if(dateOnly) {
                    // The Timestamp becomes a java.sql.Date with the same year, month and day and
                    // no time. getYear counts from 1900, the same base this constructor expects,
                    // so the date round-trips unchanged.
                    data = new java.sql.Date(((Timestamp) data).getYear(), ((Timestamp) data).getMonth(), ((Timestamp) data).getDate());
                }
            }
            recordColumn = data;
            record[i - 1] = recordColumn; // index data to table-line (i-1)
        }


        return record;
    }

    /**
     * Group-change marks and sorted-data handling are passed on as well, and after construction
     * they always reach the delegate over the full kept data.
     */
    @Override
    public byte getGroupChangeMarksElement( int element ) {
        return delegate.getGroupChangeMarksElement( element );
    }
    
    @Override
    public int getGroupChangeMarksLength() {
        return delegate.getGroupChangeMarksLength();
    }
    
    @Override
    public void handleSortedData() throws ReportException {
        delegate.handleSortedData();
    }

}
