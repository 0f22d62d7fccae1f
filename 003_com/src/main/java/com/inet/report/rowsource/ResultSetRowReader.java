package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.GroupSource;
import com.inet.report.list.FieldList;
import com.inet.report.list.StringList;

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
 * Is the implementation of the RowReader to read out a row from the
 * ResultSet.
 */
public class ResultSetRowReader {

    /**
     * All column types from the ResultSet as table: colTypes[columnNr].
     */
    private final int[]    columnTypes;

    /**
     * Gives the number of table columns, determines the array length of <code>resultSetObjects</code>.
     */
    private final int      columnCount;

    /**
     * Whether strings which are empty after trimming are replaced by the trimmed value.
     */
    private final boolean  trimStrings;

    /**
     * Whether timestamp values are converted to date values.
     */
    private final boolean  convertTimestamps;

    /** contains those columns numbers which should be read or null if all columns are to be read  */
    private IntList        readColumns;

    /**
     * Builds the per-column read plan from the result set metadata. When exportFields is null or
     * cannot be fully satisfied, readColumns stays null and every column is read.
     */
    public ResultSetRowReader( ResultSet rs, GroupSource source, StringList exportFields ) throws SQLException {
        convertTimestamps = source.getEngine().isConvertTimestamps();
        trimStrings = source.getEngine().isTrimStrings();

        // load column types of every column to get the type of the object which is returned by the call res.gettype(colNumber).
        ResultSetMetaData md = rs.getMetaData();
        columnCount = md.getColumnCount();
        readColumns = null;
        FieldList exportedFieldList = source.getEngine().getFields();
        // this field list contains also formula fields, but the result set does not so the different in the length have to
        // be compensated
        int fieldIndexOffset = exportedFieldList.size() - columnCount;
        if( exportFields != null ) {
            for( int i = 0; i < columnCount; i++ ) {
                // determine the order of the fields. Note that the order of the column the must be equal to field order
                String fieldName = exportedFieldList.getField( fieldIndexOffset + i ).getName();
                // exportedFieldList may contain also formula fields. These are ignored.
                if( !exportFields.contains( fieldName ) && ( exportedFieldList.getField( fieldIndexOffset + i ) instanceof DatabaseField ) ) {
                    //ignore column
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[RowReader] ignore read out column " + fieldName );
                    }
                } else {
                    // Created lazily, so readColumns stays null when no column qualifies and then
                    // every column is read.
                    if( readColumns == null ) {
                        readColumns = new IntList();
                    }
                    // create/extend the list of columns which needed
                    readColumns.addElement( i + 1 );
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[RowReader] read out column " + fieldName );
                    }
                }
            }
            // If fewer columns matched than fields were requested, some export field has no
            // column. The filter is then dropped and every column is read.
            if( readColumns != null && exportFields.size() > readColumns.size() ) {
                BaseUtils.error( "[RowReader] There are not all required columns in the ResultSet." );
                // thera are not all required columns in the resultset
                readColumns = null;
            }
        }
        // Caches the JDBC type of each column once, so readRow does not query the metadata for
        // every row.
        columnTypes = new int[columnCount];
        for( int i = 1; i <= columnCount; i++ ) {
            columnTypes[i - 1] = md.getColumnType( i );
        }
    }

    /**
     * Reads a row form the result set.
     *
     * @param res the result set
     * @return the values of the row
     * @throws SQLException if a value could not be read
     */
    public Object[] readRow( ResultSet res ) throws SQLException {
        // Returns one slot per result set column. Columns that are skipped stay null, so positions
        // always match column numbers.
        Object[] resultSetObjects = new Object[columnCount];
        for( int i = 1; i <= columnCount; i++ ) {
            Object value = null;
            if( readColumns == null || readColumns.contains( i ) ) {
                try {
                    switch( columnTypes[i - 1] ) {
                        case Types.BLOB: {
                            try {
                                Blob blob = res.getBlob( i );
                                if( blob != null ) {
                                    // Copies the whole blob into memory. The length is narrowed to
                                    // int, so a blob longer than Integer.MAX_VALUE does not fit.
                                    value = blob.getBytes( 1, (int)blob.length() );
                                }
                            } catch( Throwable th ) {
                                // Fallback for drivers whose getBlob fails: the value is read as a
                                // plain object, and a Blob returned that way is still copied to
                                // bytes.
                                value = res.getObject( i );
                                if( value == null && ( columnTypes[i - 1] == Types.OTHER ) ) {
                                    value = res.getBytes( i );
                                }
                                if( value instanceof Blob ) {
                                    Blob blob = (Blob)value;
                                    value = blob.getBytes( 1, (int)blob.length() );
                                }
                            }
                            break;
                        }

                        case Types.CLOB:
                        case Types.NCLOB: {
                            Clob clob = res.getClob( i );
                            if( clob != null ) {
                                value = clob.getSubString( 1, (int)clob.length() );
                            }
                            break;
                        }

                        default:
                            // For all types, get the object directly.
                            value = res.getObject( i );

                            if( value != null ) {
                                switch( columnTypes[i - 1] ) {
                                    // vendor specific timestamp types
                                    case -102:
                                    // These negative type codes are treated the same as TIMESTAMP,
                                    // so a non-Date value is fetched again through getTimestamp.
                                    case -101:
                                    case Types.TIMESTAMP:
                                        if( !( value instanceof Date ) ) {
                                            // value seems not to be a DateTime, call again.
                                            value = res.getTimestamp( i );
                                        }
                                        break;
                                    case Types.CHAR: {
                                        // trim the value
                                        if( ( value instanceof String ) ) {
                                            String tmp = (String)value;
                                            if( tmp.length() > 0 ) {
                                                // endPos holds the index of the last non-whitespace
                                                // character. If the string is all whitespace it
                                                // stays -1 and the result is empty. Example: "ab  "
                                                // gives endPos 1 and becomes "ab".
                                                int endPos = -1;
                                                for( int j = 0; j < tmp.length(); j++ ) {
                                                    if( !Character.isWhitespace( tmp.charAt( j ) ) ) {
                                                        endPos = j;
                                                    }
                                                }
                                                tmp = tmp.substring( 0, endPos + 1 );
                                                value = tmp;
                                            }
                                        }
                                        break;
                                    }
                                    case Types.DATE:
                                        if( !( value instanceof Date ) ) {
                                            // value seems not to be a Date, call again.
                                            value = res.getDate( i );
                                        }
                                        break;
                                    case Types.TIME:
                                        if( !( value instanceof Date ) ) {
                                            // value seems not to be a Time, call again.
                                            value = res.getTime( i );
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // An OTHER column that yields null through getObject is read once more
                            // as raw bytes.
                            if( value == null && ( columnTypes[i - 1] == Types.OTHER ) ) {
                                value = res.getBytes( i );
                            }
                            if( value instanceof Blob ) {
                                Blob blob = (Blob)value;
                                value = blob.getBytes( 1, (int)blob.length() );
                            }

                            // A stream value is read fully into a byte array and closed. If
                            // reading fails, the stream object itself is left as the value.
                            if( value instanceof InputStream ) {
                                try {
                                    InputStream valueStream = (InputStream)value;
                                    value = IOFunctions.readBytes( valueStream );
                                    valueStream.close();
                                } catch( IOException ex ) {
                                    if( BaseUtils.isDebug() ) {
                                        BaseUtils.debug( "Could not read InputStream. caused by:" );
                                        BaseUtils.debug( ex );
                                    }
                                }
                            }

                            // For these types, a null from getObject is retried with getString.
                            if( value == null ) {
                                switch( columnTypes[i - 1] ) {
                                    case -10:
                                    case Types.NVARCHAR:
                                    case Types.ROWID: {
                                        value = res.getString( i );
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            break;
                    }
                } catch( SQLException e ) {
                    // An SQLException with an empty message is logged and the column becomes null.
                    // Any other SQLException aborts the row.
                    if( e.getMessage() == null || e.getMessage().length() == 0 ) {
                        BaseUtils.info( "SQL error with getObject." );
                        value = null;
                    } else {
                        throw e;
                    }
                }
                // Applied to every column that is read, including null values and values returned
                // by the fallbacks.
                value = adaptValue( value );
            }
            resultSetObjects[i - 1] = value;
        }
        return resultSetObjects;
    }

    /**
     * Ensure that value have a well known value.
     *
     * @param value the value, may be null
     * @return the adapted value.
     */
    private Object adaptValue( Object value ) {
        // With trimStrings set, only strings that trim to empty are replaced, by the single empty
        // string. Other strings keep their surrounding whitespace.
        if( value instanceof String ) {
            if( trimStrings ) {
                String tmp = (String)value;
                tmp = tmp.trim();
                if( tmp.length() == 0 ) {
                    // use one value for the empty string
                    value = tmp;
                }
            }
        } else if( ( value instanceof Timestamp ) && convertTimestamps ) {
            // Keeps only the year, month and day of the timestamp and drops the time of day.
            value = new java.sql.Date( ( (Timestamp)value ).getYear(), ( (Timestamp)value ).getMonth(), ( (Timestamp)value ).getDate() );
        }
        return value;
    }

    /**
     * The number of columns in the ResultSet
     */
    int getColumnCount() {
        return columnCount;
    }
}
