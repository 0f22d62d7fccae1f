package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.ReportContext2;
import com.inet.report.list.DatabaseFieldList;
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
 * This class read out rows from a result set and convert the values, if configured.
 */
public class RowReader {

    /**
     * The database types of the columns (@see java.sql.Types).
     */
    private final int[] columnTypes;
    /**
     * The number of columns in the result set.
     */
    private final int columnCount;
    /**
     * True: Strings which contain only whitespace are replaced by an empty String.
     */
    private final boolean trimStrings;
    /**
     * True: convert all Timestamps to Dates.
     */
    private final boolean convertTimestamps;

    /**
     * The 1-based column indexes to read out, null to read out all columns.
     */
    private IntList columnIndexes;

    /**
     * @param resultSet    The result set from which the values will be read out.
     * @param context      The report context.
     * @param requiredColumns The columns (DatabaseFields) which are required for this instance, null otherwise.
     * @throws SQLException if a database access error occurs.
     */
    public RowReader( ResultSet resultSet, ReportContext2 context, DatabaseFieldList requiredColumns ) throws SQLException {
        convertTimestamps = context.isConvertTimestamps();
        trimStrings = context.isTrimStrings();
        ResultSetMetaData metaData = resultSet.getMetaData();
        columnCount = metaData.getColumnCount();

        columnIndexes = null;
        // Determine the column indexes which are read out from the result set.
        DatabaseFieldList resultColumns = requiredColumns;
        // The result set columns are assumed to be the last columnCount entries of the context's
        // field list, so colOffset maps result column i to field colOffset + i. With 10 fields and
        // 4 result columns the offset is 6.
        int colOffset = context.getFields().size() - columnCount;
        if( resultColumns != null ) {
            for( int i = 0; i < columnCount; i++ ) {
                String columnName = context.getFields().get( colOffset + i ).getName();
                // Fields that are not DatabaseFields are always read, whether or not they are
                // listed as required.
                if( resultColumns.containsName(columnName) || !( context.getFields().get( colOffset + i ) instanceof DatabaseField ) ) {
                    if( columnIndexes == null ) {
                        columnIndexes = new IntList();
                    }
                    columnIndexes.addElement( i + 1 );

                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug(( Object )( "[RowReader] read out column " + columnName ) );
                    }
                } else {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug(( Object )( "[RowReader] ignore read out column " + columnName ) );
                    }
                }
            }
            // A count check only: if fewer columns matched than were required, the filter is
            // dropped and every column is read.
            if( columnIndexes != null && resultColumns.size() > columnIndexes.size() ) {
                BaseUtils.debug( "[RowReader] There are not all required columns in the ResultSet." );
                // At least one required column is missing in the result set: Read out the full rows.
                columnIndexes = null;
            }
        }

        // Types are cached once per reader, so readRow does not touch the metadata again; index i
        // - 1 holds the type of 1-based column i.
        columnTypes = new int[columnCount];
        for( int i = 1; i <= columnCount; i++ ) {
            columnTypes[i - 1] = metaData.getColumnType( i );
        }
    }

    /**
     * @param resultSet The result set from which the values will be read out. The cursor of the <code>resultSet</code> must be set before reading (accessible) row not after the end (inaccessible row).
     * @return a row with column values based on the cursor position of the <code>resultSet</code>.
     * @throws SQLException if a database access error occurs.
     */
    public Object[] readRow( ResultSet resultSet ) throws SQLException {
        // The row always has columnCount slots; skipped columns stay null, so positions match the
        // result set.
        Object[] row = new Object[columnCount];
        for( int j = 1; j <= columnCount; j++ ) {
            // A null columnIndexes means every column is read.
            if( columnIndexes != null && !columnIndexes.contains( j ) ) {
                // this column is not required in this RowReader.
                row[j - 1] = null;
                continue;
            }
            Object o;
            try {
                switch( columnTypes[j - 1] ) {
                    case Types.CLOB:
                        {
                            Clob clob = resultSet.getClob( j );
                            if( clob != null ) {
                                // The length is cast to int, so this path only handles CLOBs whose
                                // length fits in an int.
                                o = clob.getSubString( 1, ( int )clob.length() );
                            } else {
                                o = null;
                            }
                            break;
                        }
                    case Types.BLOB:
                        // Any Throwable from the Blob calls, not only SQLException, switches to
                        // the getObject fallback below.
                        try {
                            Blob blob = resultSet.getBlob( j );
                            if( blob != null ) {
                                o = blob.getBytes( 1, ( int )blob.length() );
                            } else {
                                o = null;
                            }
                            break;
                        } catch( Throwable unused ) {
                            // the driver does not support the Blob interface, read the value as object
                            o = resultSet.getObject( j );
                            // Within the BLOB case the column type is BLOB, so this getBytes retry
                            // does not run here.
                            if( o == null && columnTypes[j - 1] == Types.OTHER ) {
                                o = resultSet.getBytes( j );
                            }
                            if( o instanceof Blob ) {
                                Blob blob = ( Blob )o;
                                o = blob.getBytes( 1, ( int )blob.length() );
                            }
                            break;
                        }
                    default:
                        // Falls back to the typed getters for date and time columns when the
                        // driver returns something other than a java.util.Date.
                        o = resultSet.getObject( j );
                        if( o != null ) {
                            switch( columnTypes[j - 1] ) {
                                case Types.DATE:
                                    if( !( o instanceof Date ) ) {
                                        o = resultSet.getDate( j );
                                    }
                                    break;
                                case Types.TIME:
                                    if( !( o instanceof Date ) ) {
                                        o = resultSet.getTime( j );
                                    }
                                    break;
                                case Types.TIMESTAMP:
                                    if( !( o instanceof Date ) ) {
                                        o = resultSet.getTimestamp( j );
                                    }
                                    break;
                                default:
                            }
                        }
                        // For Types.OTHER a null from getObject is retried as raw bytes.
                        if( o == null && columnTypes[j - 1] == Types.OTHER ) {
                            o = resultSet.getBytes( j );
                        }
                        if( o instanceof Blob ) {
                            Blob blob = ( Blob )o;
                            o = blob.getBytes( 1, ( int )blob.length() );
                        }
                        if( o instanceof InputStream ) {
                            // convert InputStream from the ResultSet into a byte array.
                            try {
                                InputStream in = ( InputStream )o;
                                // available() is only a sizing hint; when it reports nothing, the
                                // buffer starts at 8000 bytes and grows as the copy runs.
                                int len = in.available();
                                if( len < 1 ) {
                                    len = 8000;
                                }
                                ByteArrayOutputStream byteOut = new ByteArrayOutputStream( len );
                                new StreamCopier( in, byteOut ).copy();
                                o = byteOut.toByteArray();
                            } catch( IOException ex ) {
                                // don't throw exceptions
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug(( Object )"Could not read InputStream. caused by:" );
                                    BaseUtils.debug(( Object )ex );
                                }
                            }
                        }
                        // These string-like types are retried with getString when getObject
                        // returned null.
                        if( o == null ) {
                            // for these types the value is read out as String if getObject() returns null
                            switch( columnTypes[j - 1] ) {
                                case -10:
                                case Types.NVARCHAR:
                                case Types.ROWID:
                                    o = resultSet.getString( j );
                                    break;
                                default:
                            }
                        }
                }
            } catch( SQLException ex ) {
                // Only an SQLException that carries a message is rethrown; one with a null or
                // empty message turns the value into null.
                if( ex.getMessage() != null && ex.getMessage().length() != 0 ) {
                    throw ex;
                }
                // An SQLException without message: accept that the column value is null
                BaseUtils.info( ( Object )"SQL error with getObject." );
                o = null;
            }
            // With trimStrings on, a string that trims to empty is replaced by the empty string;
            // any other string keeps its original padding.
            if( o instanceof String ) {
                if( trimStrings ) {
                    String str = ( ( String )o ).trim();
                    if( str.length() == 0 ) {
                        o = str;
                    }
                }
            } else if( o instanceof Timestamp ) {
                if( convertTimestamps ) {
                    // The time of day is dropped, leaving a java.sql.Date built from the year,
                    // month and day of the timestamp.
                    o = new java.sql.Date( ( ( Timestamp )o ).getYear(), ( ( Timestamp )o ).getMonth(), ( ( Timestamp )o ).getDate() );
                }
            }
            row[j - 1] = o;
        }
        return row;
    }

    int getColumnCount(){
        return columnCount;
    }
}
