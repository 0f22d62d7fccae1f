package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.RowSourceBase;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Helper class for reading data from a ResultSet.
 */
public class RowReader {
    
    private final int[] columnTypes;
    private final int columnCount;

    private final boolean isSqlServer6x;
    private final boolean convertDateTime;

    private IntList requiredColumnsIndices;

    /**
     * Create a new RowReader based on the set ResultSet. The ResultSet must be already open.
     *
     * @param resultSet the ResultSet to read data from
     * @param renderer the underlying rendering engine.
     * @param requiredColumns the columns that must be read, or null to read all columns.
     * @throws SQLException if the data can't be read from the ResultSet
     */
    public RowReader( ResultSet resultSet, RowSourceBase renderer, DatabaseFieldList requiredColumns ) throws SQLException {
        convertDateTime = renderer.getReport().getConvertDateTimeToDate();
        isSqlServer6x = renderer.getReport().isSqlServer6x();
        ResultSetMetaData meta = resultSet.getMetaData();
        columnCount = meta.getColumnCount();
        requiredColumnsIndices = null;
        FieldList databaseColumns = renderer.getReport().getDatabaseColumns();
        // The result set columns are assumed to match the last columnCount entries of the report's
        // database columns.
        int delta = databaseColumns.size() - columnCount;
        if( requiredColumns != null ) {
            for( int i = 0; i < columnCount; i++ ) {
                String name = databaseColumns.elementAt( delta + i ).getName();
                // Columns that are not DatabaseField entries are always read, because they cannot
                // be checked against the required list.
                if( requiredColumns.contains( name ) || !( databaseColumns.elementAt( delta + i ) instanceof DatabaseField ) ) {
                    if( requiredColumnsIndices == null ) {
                        requiredColumnsIndices = new IntList();
                    }
                    requiredColumnsIndices.addElement( i + 1 );
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[RowReader] read out column " + name );
                    }
                } else if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[RowReader] ignore read out column " + name );
                }
            }
            if( requiredColumnsIndices != null ) {
                // If fewer columns were found than were requested, the filter is dropped and every
                // column is read instead.
                if( requiredColumns.size() > requiredColumnsIndices.size() ) {
                    BaseUtils.error( "[RowReader] There are not all required columns in the ResultSet." );
                    requiredColumnsIndices = null;
                }
            }
        }
        columnTypes = new int[ columnCount ];
        // cache the column types
        for( int i = 1; i <= columnCount; i++ ) {
            columnTypes[ i - 1 ] = meta.getColumnType( i );
        }
    }

    /**
     * Read one record from the ResultSet.
     *
     * @param resultSet the ResultSet
     * @return the record
     * @throws SQLException if the record can't be read from the ResultSet.
     */
    public Object[] readRecord( ResultSet resultSet ) throws SQLException {
        Object[] entry = new Object[ columnCount ];
        for( int i = 1; i <= columnCount; i++ ) {
            // Indices are 1-based JDBC column numbers. Columns that are skipped stay null but
            // still keep their slot.
            if( requiredColumnsIndices != null && !requiredColumnsIndices.contains( i ) ) {
                entry[ i - 1 ] = null;
            } else {
                entry[ i - 1 ] = readObject( columnTypes[ i - 1 ], resultSet, i, isSqlServer6x, convertDateTime );
            }
        }
        return entry;
    }

    /**
     * Reads one database field from a ResultSet into a Java Object. Null values are stored as null. If trimString is set,
     * strings consisting only of whitespace are stored as empty strings.
     *
     * @param type the SQL type of the column
     * @param resultSet the current ResultSet (position is set by the calling method)
     * @param pos the column in the ResultSet
     * @param trimString specifies if whitespace-only strings get trimmed
     * @param convertTimestamp specifies if timestamp objects get converted to date objects
     * @return the read object
     * @throws SQLException if the field can't be read
     */
    public static Object readObject( int type, ResultSet resultSet, int pos, boolean trimString, boolean convertTimestamp ) throws SQLException {
        Object res = null;
        switch( type ) {
            case java.sql.Types.BLOB:
                try {
                    Blob blob = resultSet.getBlob( pos );
                    if( blob != null ) {
                        // The cast to int limits a blob to 2^31-1 bytes.
                        res = blob.getBytes( 1, (int)blob.length() );
                    }
                } catch( Throwable ignore ) {
                    // not readable as Blob, read it as a generic object
                    res = resultSet.getObject( pos );
                    // This check can never be true in this branch, because type is BLOB here.
                    if( res == null && type == java.sql.Types.OTHER ) {
                        res = resultSet.getBytes( pos );
                    }
                    if( res instanceof Blob ) {
                        Blob blob = (Blob)res;
                        res = blob.getBytes( 1, (int)blob.length() );
                    }
                }
                break;
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB: {
                Clob clob = resultSet.getClob( pos );
                if( clob != null ) {
                    res = clob.getSubString( 1, (int)clob.length() );
                }
                break;
            }
            default:
                res = resultSet.getObject( pos );
                if( res != null ) {
                    // if the driver does not return a Date object, read the value with the typed getter
                    switch( type ) {
                        // -101 and -102 are timestamp variants that some drivers report alongside
                        // TIMESTAMP.
                        case -102:
                        case -101:
                        case java.sql.Types.TIMESTAMP:
                            if( !( res instanceof Date ) ) {
                                res = resultSet.getTimestamp( pos );
                            }
                            break;
                        case java.sql.Types.NCHAR:
                        case java.sql.Types.CHAR:
                            if( res instanceof String ) {
                                String s = (String)res;
                                if( s.length() > 0 ) {
                                    // s.trim() is not sufficient -- additional unicode-based whitespace check is required
                                    int pos2 = -1;
                                    // pos2 ends up at the last non-whitespace character, so only
                                    // trailing whitespace is removed. For example, "ab  " becomes
                                    // "ab", and an all-whitespace string becomes "".
                                    for( int i = 0; i < s.length(); i++ ) {
                                        if( !Character.isWhitespace( s.charAt( i ) ) ) {
                                            pos2 = i;
                                        }
                                    }
                                    res = s.substring( 0, pos2 + 1 );
                                }
                            }
                            break;
                        case java.sql.Types.DATE:
                            if( !( res instanceof Date ) ) {
                                res = resultSet.getDate( pos );
                            }
                            break;
                        case java.sql.Types.TIME:
                            if( !( res instanceof Date ) ) {
                                res = resultSet.getTime( pos );
                            }
                            break;
                        default:
                            break;
                    }
                }

                if( res == null && type == java.sql.Types.OTHER ) {
                    res = resultSet.getBytes( pos );
                }

                if( res instanceof Blob ) {
                    Blob blob = (Blob)res;
                    res = blob.getBytes( 1, (int)blob.length() );
                }

                // Some jdbc driver return special objects for longvarchar that
                // represent binary data. At least we handle the standard java
                // InputStream.
                if( res instanceof InputStream ) {
                    try {
                        InputStream stream = (InputStream)res;
                        // The stream is consumed and replaced by a byte array. If reading fails,
                        // res remains the stream itself.
                        res = IOFunctions.readBytes( stream );
                        stream.close();
                    } catch( IOException e ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "Could not read InputStream. caused by:" );
                            BaseUtils.debug( e );
                        }
                    }
                }

                // fall back to getString() for these types if getObject() returned nothing
                if( res == null ) {
                    switch( type ) {
                        case -10:
                        case java.sql.Types.NVARCHAR:
                        case java.sql.Types.ROWID:
                            res = resultSet.getString( pos );
                            break;
                        default:
                            break;
                    }
                }
                break;
        }

        if( res instanceof String ) {
            // Whitespace-only strings become "", while other strings keep their whitespace. The
            // trimString flag is set from the SQL Server 6.x setting.
            if( trimString ) {
                String s = ( (String)res ).trim();
                if( s.length() == 0 ) {
                    res = s;
                }
            }
        } else if( res instanceof Timestamp ) {
            if( convertTimestamp ) {
                // Uses the deprecated year, month and date accessors, so the time of day is
                // dropped in the default time zone.
                res = new java.sql.Date( ( (Timestamp)res ).getYear(),
                                         ( (Timestamp)res ).getMonth(),
                                         ( (Timestamp)res ).getDate() );
            }
        }

        return res;
    }

    /**
     * Returns the number of columns in a row.
     *
     * @return the number of columns in one row.
     */
    int getColumnCount() {
        return columnCount;
    }
}
