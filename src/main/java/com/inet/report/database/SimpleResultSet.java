/*
 * Implements the JDBC ResultSet interface over rows held in memory, each row an Object array, with
 * the column names kept both as given and upper-cased for label lookup. Rows come from a caller's
 * list, from addRow, or are copied out of another ResultSet, which is then closed. next() takes
 * the first remaining row off the list and makes it current, so reading consumes the list and
 * getRowCount shrinks as the cursor moves forward. The supported typed getters all go through
 * getObject(int), directly or via findColumn for labels, and convert a cell through its toString()
 * text. Other cursor moves and most getters and update methods throw SQLException, while the later
 * stream, reader, N-type, RowId and SQLXML update overloads do nothing and several getters return
 * null or fixed values.
 */
package com.inet.report.database;

import com.inet.report.database.rs.SimpleResultSetMetaData;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * creates a very simple resultset
 */
public class SimpleResultSet implements ResultSet
{

    /**
     * Names as given, in column order; entry i belongs to JDBC column i + 1. Null only after the
     * no-argument constructor.
     */
    private final String[] columnNames;

    /**
     * Upper-cased copy of columnNames in the same order, so findColumn can match a label
     * regardless of case by list position; it must stay aligned with columnNames.
     */
    private final List<String> columnNamesUppcase;

    /**
     * Rows still ahead of the cursor. When a list is passed in, this is that very list, so next()
     * also removes rows from the caller's list.
     */
    private final List<Object[]> rows;

    /**
     * Current row, set by next(); null before the first next() and after next() has returned
     * false, which getObject reports as an invalid cursor position.
     */
    private Object[] row;

    public SimpleResultSet( String[] columnNames )
    {
        // Delegates with a new, growable ArrayList so rows can be appended afterwards through
        // addRow.
        this( columnNames, new ArrayList<>() );
    }

    /**
     * The upper-cased lookup list is built once here, so findColumn only has to upper-case the
     * requested label on each call.
     */
    public SimpleResultSet( String[] columnNames, List<Object[]> rows )
    {
        int length = columnNames.length;
        this.columnNames = columnNames;
        this.columnNamesUppcase = new ArrayList<>( length );
        for( int i = 0; i < columnNames.length; i++ )
        {
            // toUpperCase() without arguments follows the default locale; findColumn uses the same
            // call, so both sides of the lookup are converted the same way.
            columnNamesUppcase.add( columnNames[i].toUpperCase() );
        }
        // Keeps the caller's list by reference without copying it; the Object arrays in it are not
        // checked against the column count.
        this.rows = rows;
    }

    /**
     * Reads the source to its end during construction, so all rows are copied only if the source
     * cursor is still before its first row.
     */
    public SimpleResultSet( ResultSet rs ) throws SQLException
    {
        try
        {
            ResultSetMetaData rm = rs.getMetaData();
            // Names come from getColumnName, not getColumnLabel, with JDBC's 1-based indexes: for
            // cc = 3 the loop asks for columns 1, 2 and 3 and stores them at 0, 1 and 2.
            int cc = rm.getColumnCount();
            columnNames = new String[cc];
            this.columnNamesUppcase = new ArrayList<>( cc );
            for( int i = 0; i < cc; i++ )
            {
                String cn = rm.getColumnName( i + 1 );
                columnNames[i] = cn;
                columnNamesUppcase.add( cn.toUpperCase() );
            }
            rows = new ArrayList<>();
            while( rs.next() )
            {
                // Each source row becomes a fresh array of cc values read with getObject, so the
                // copy holds whatever Java objects the driver returned for each column.
                Object[] r = new Object[cc];
                for( int i = 0; i < cc; i++ )
                {
                    r[i] = rs.getObject( i + 1 );
                }
                // addRow appends to the fresh list, so the copy keeps the source's row order.
                addRow( r );
            }
        } finally
        {
            try
            {
                // Closes the source whether copying succeeded or not; an error on close is
                // swallowed so it cannot replace an SQLException thrown while reading rows.
                rs.close();
            } catch( SQLException ignore )
            {
                // ignore
            }
        }
    }

    /**
     * No column names: getColumnNames and getMetaData see null and label lookup has no list to
     * search, so rows can be read only by index.
     */
    public SimpleResultSet()
    {
        columnNames = null;
        columnNamesUppcase = null;
        rows = new ArrayList<>();
    }

    public SimpleResultSet( List<String> columnNames, List<Object[]> rows )
    {
        // Converts the name list to an array and delegates; the row list is still kept by
        // reference.
        this( columnNames.toArray( new String[columnNames.size()] ), rows );
    }

    /**
     * The list of rows not yet read by next(); rows added to it are returned by later next() calls.
     *
     * @return the row list, kept by reference
     */
    public List<Object[]> getRows()
    {
        return rows;
    }

    /**
     * @param row the row to add
     */
    public void addRow( Object[] row )
    {
        // Appends to the end of the shared list, so a row added after reading has begun is still
        // returned by a later next().
        rows.add( row );
    }

    /**
     * Returns the column names this result set was created with.
     *
     * @return the column names
     */
    public String[] getColumnNames()
    {
        // Returns the stored array itself, not a copy; null after the no-argument constructor.
        return columnNames;
    }

    /**
     * @return the number of rows
     */
    public int getRowCount()
    {
        // Counts only rows not yet consumed: with 5 rows added and two next() calls made, this
        // returns 3.
        return rows.size();
    }

    /**
     * @return rows
     */
    public List<Object[]> getAllRows()
    {
        // Same list as getRows, so it too holds only the rows next() has not yet taken.
        return rows;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        // Reports 0; setFetchSize stores nothing, so this value never changes.
        return 0;
    }

    @Override
    public int getRow() throws SQLException
    {
        // No position counter is kept, since consumed rows are removed from the list rather than
        // counted.
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public int getType() throws SQLException
    {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public void afterLast() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        throw new SQLException( "unsupported method call" );

    }

    @Override
    public void clearWarnings() throws SQLException
    {
        // ignore
    }

    @Override
    public void close() throws SQLException
    {
        // ignore
    }

    @Override
    public void deleteRow() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void insertRow() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void refreshRow() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateRow() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * Only next() moves the cursor; rows already read are no longer in the list, and every other
     * positioning call throws.
     */
    @Override
    public boolean first() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean isLast() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean last() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean next() throws SQLException
    {
        // When no rows remain the current row is cleared as well, so a getter called after the
        // final false result throws instead of returning the previous row's values.
        if( rows.size() == 0 )
        {
            row = null;
            return false;
        }
        // Takes the head of the list and drops it, so the result set can be walked only once.
        // Example: rows [A, B] give true with A current, then true with B, then false.
        row = rows.remove( 0 );
        return true;
    }

    @Override
    public boolean previous() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Throws, so callers cannot tell a null cell from 0 through the numeric getters; getObject
        // returns the null itself.
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public byte getByte( int columnIndex ) throws SQLException
    {
        // getByte throws, so a byte-sized value has to be read with getShort, getInt or getObject.
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public double getDouble( int columnIndex ) throws SQLException
    {
        // Parses the cell's toString() text, e.g. an Integer 7 gives "7" and then 7.0; unlike
        // getFloat there is no null branch here, so a null cell is not mapped to 0.
        return Double.parseDouble( getObject( columnIndex ).toString() );
    }

    @Override
    public float getFloat( int columnIndex ) throws SQLException
    {
        Object object = getObject( columnIndex );
        // A null cell gives 0; otherwise the toString() text is parsed, so a String "2.5" works,
        // while non-numeric text throws NumberFormatException rather than SQLException.
        return object != null ? Float.parseFloat( object.toString() ) : 0;
    }

    @Override
    public int getInt( int columnIndex ) throws SQLException
    {
        Object object = getObject( columnIndex );
        // Integer.parseInt accepts only whole-number text: a Long 12 gives "12" and then 12, but a
        // Double 3.0 gives "3.0" and throws NumberFormatException, as does text beyond int range.
        return object != null ? Integer.parseInt( object.toString() ) : 0;
    }

    @Override
    public long getLong( int columnIndex ) throws SQLException
    {
        Object object = getObject( columnIndex );
        // Same pattern as getInt with long range; a BigDecimal 10.00 has the text "10.00", which
        // Long.parseLong does not accept.
        return object != null ? Long.parseLong( object.toString() ) : 0;
    }

    @Override
    public short getShort( int columnIndex ) throws SQLException
    {
        Object object = getObject( columnIndex );
        // Short.parseShort accepts only -32768 to 32767, so an Integer 40000 throws
        // NumberFormatException.
        return object != null ? Short.parseShort( object.toString() ) : 0;
    }

    @Override
    public void setFetchDirection( int direction ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * Accepts any size and keeps nothing, so getFetchSize keeps reporting 0.
     */
    @Override
    public void setFetchSize( int rows ) throws SQLException
    {
        // ignore
    }

    @Override
    public void updateNull( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean absolute( int row ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException
    {
        // Boolean.parseBoolean yields true only for the text "true" in any letter case, so an
        // Integer 1 or the String "yes" gives false; like getDouble, there is no null branch.
        return Boolean.parseBoolean( getObject( columnIndex ).toString() );
    }

    @Override
    public boolean relative( int rows ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public byte[] getBytes( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateByte( int columnIndex, byte x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateDouble( int columnIndex, double x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateFloat( int columnIndex, float x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateInt( int columnIndex, int x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateLong( int columnIndex, long x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateShort( int columnIndex, short x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBoolean( int columnIndex, boolean x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBytes( int columnIndex, byte[] x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public InputStream getAsciiStream( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public InputStream getBinaryStream( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Reader getCharacterStream( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, int length ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException
    {
        // Fails with an SQLException when next() has not been called yet or has already returned
        // false.
        if( row == null )
        {
            throw new SQLException( "Cursor position is not in a valid row" );
        }
        // columnIndex is 1-based as in JDBC, so index 1 reads row[0]; an index of 0 or past the
        // current row array's own length throws ArrayIndexOutOfBoundsException rather than
        // SQLException.
        return row[columnIndex - 1];
    }

    @Override
    public void updateObject( int columnIndex, Object x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public String getCursorName() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public String getString( int columnIndex ) throws SQLException
    {
        Object o = getObject( columnIndex );
        // A null cell stays null; any other value is rendered by its toString(), e.g. an Integer 5
        // becomes "5".
        return o != null ? o.toString() : null;
    }

    @Override
    public void updateString( int columnIndex, String x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public byte getByte( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public double getDouble( String columnLabel ) throws SQLException
    {
        // Label getters resolve the name to an index with findColumn and then call the index
        // variant, so they share its conversions and null handling.
        return getDouble( findColumn( columnLabel ) );
    }

    @Override
    public float getFloat( String columnLabel ) throws SQLException
    {
        return getFloat( findColumn( columnLabel ) );
    }

    @Override
    public int findColumn( String columnLabel ) throws SQLException
    {
        // Compares upper-cased forms, so "name", "Name" and "NAME" find the same column, and with
        // duplicate names indexOf picks the first. An unknown label gives indexOf -1 and thus 0,
        // which getObject then reads as row[-1].
        return 1 + columnNamesUppcase.indexOf( columnLabel.toUpperCase() );
    }

    @Override
    public int getInt( String columnLabel ) throws SQLException
    {
        return getInt( findColumn( columnLabel ) );
    }

    @Override
    public long getLong( String columnLabel ) throws SQLException
    {
        return getLong( findColumn( columnLabel ) );
    }

    @Override
    public short getShort( String columnLabel ) throws SQLException
    {
        return getShort( findColumn( columnLabel ) );
    }

    @Override
    public void updateNull( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public boolean getBoolean( String columnLabel ) throws SQLException
    {
        return getBoolean( findColumn( columnLabel ) );
    }

    @Override
    public byte[] getBytes( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateByte( String columnLabel, byte x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateDouble( String columnLabel, double x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateFloat( String columnLabel, float x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateInt( String columnLabel, int x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateLong( String columnLabel, long x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateShort( String columnLabel, short x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBoolean( String columnLabel, boolean x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBytes( String columnLabel, byte[] x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
    {
        // Decimal cells can be read through getObject or getDouble; this getter throws.
        throw new SQLException( "unsupported method call" );
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public URL getURL( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Array getArray( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateArray( int columnIndex, Array x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Blob getBlob( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBlob( int columnIndex, Blob x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Clob getClob( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateClob( int columnIndex, Clob x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Date getDate( int columnIndex ) throws SQLException
    {
        // The date, time and timestamp getters all throw; such a cell can still be read as its
        // stored object through getObject.
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateDate( int columnIndex, Date x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Ref getRef( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateRef( int columnIndex, Ref x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        // Builds a new metadata object on each call from the stored column names; no row data is
        // passed to it.
        return new SimpleResultSetMetaData( columnNames );
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // Throws rather than returning null, so a caller that routinely fetches warnings has to
        // catch SQLException here.
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Time getTime( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateTime( int columnIndex, Time x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public InputStream getAsciiStream( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public InputStream getBinaryStream( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Reader getCharacterStream( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader reader, int length ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Object getObject( String columnLabel ) throws SQLException
    {
        // Resolves the label through findColumn and reads the current row; an unknown label
        // reaches getObject with index 0.
        return getObject( findColumn( columnLabel ) );
    }

    @Override
    public void updateObject( String columnLabel, Object x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public String getString( String columnLabel ) throws SQLException
    {
        // Uses getString(int), so a null cell comes back as null and anything else as its
        // toString() text.
        return getString( findColumn( columnLabel ) );
    }

    @Override
    public void updateString( String columnLabel, String x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public BigDecimal getBigDecimal( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public URL getURL( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Array getArray( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateArray( String columnLabel, Array x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Blob getBlob( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateBlob( String columnLabel, Blob x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Clob getClob( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateClob( String columnLabel, Clob x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Date getDate( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateDate( String columnLabel, Date x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Date getDate( int columnIndex, Calendar cal ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Ref getRef( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateRef( String columnLabel, Ref x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Time getTime( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateTime( String columnLabel, Time x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Time getTime( int columnIndex, Calendar cal ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Date getDate( String columnLabel, Calendar cal ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Time getTime( String columnLabel, Calendar cal ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return 0;
    }

    @Override
    public Reader getNCharacterStream( int columnIndex ) throws SQLException
    {
        // From here on several getters return null instead of throwing, so a caller gets null with
        // no error even when the current row holds data.
        return null;
    }

    @Override
    public Reader getNCharacterStream( String columnLabel ) throws SQLException
    {
        return null;
    }

    @Override
    public NClob getNClob( int columnIndex ) throws SQLException
    {
        return null;
    }

    @Override
    public NClob getNClob( String columnLabel ) throws SQLException
    {
        return null;
    }

    @Override
    public String getNString( int columnIndex ) throws SQLException
    {
        return null;
    }

    @Override
    public String getNString( String columnLabel ) throws SQLException
    {
        return null;
    }

    @Override
    public Object getObject( int columnIndex, Map<String, Class<?>> map ) throws SQLException
    {
        // Ignores the type map and returns null, not the cell; only getObject(int) and
        // getObject(String) read the row.
        return null;
    }

    @Override
    public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException
    {
        // Returns null whatever class is requested; the cell is neither read nor converted.
        return null;
    }

    @Override
    public Object getObject( String columnLabel, Map<String, Class<?>> map ) throws SQLException
    {
        return null;
    }

    @Override
    public <T> T getObject( String columnLabel, Class<T> type ) throws SQLException
    {
        return null;
    }

    @Override
    public RowId getRowId( int columnIndex ) throws SQLException
    {
        return null;
    }

    @Override
    public RowId getRowId( String columnLabel ) throws SQLException
    {
        return null;
    }

    @Override
    public SQLXML getSQLXML( int columnIndex ) throws SQLException
    {
        return null;
    }

    @Override
    public SQLXML getSQLXML( String columnLabel ) throws SQLException
    {
        return null;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Always false, in line with close(), which changes no state.
        return false;
    }

    /**
     * The update overloads from here on return silently and change nothing, unlike the earlier
     * update methods, which throw SQLException; the row data stays as it was.
     */
    @Override
    public void updateAsciiStream( int columnIndex, InputStream x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBlob( int columnIndex, InputStream inputStream ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBlob( String columnLabel, InputStream inputStream ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBlob( int columnIndex, InputStream inputStream, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateBlob( String columnLabel, InputStream inputStream, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader reader ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader reader, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateClob( int columnIndex, Reader reader ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateClob( String columnLabel, Reader reader ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateClob( int columnIndex, Reader reader, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateClob( String columnLabel, Reader reader, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader reader ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader reader, long length ) throws SQLException
    {
        // do nothing
    }

    /**
     * Ignored like its neighbours, although updateClob(int, Clob) earlier throws instead.
     */
    @Override
    public void updateNClob( int columnIndex, NClob nClob ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNClob( String columnLabel, NClob nClob ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNClob( int columnIndex, Reader reader ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNClob( String columnLabel, Reader reader ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNClob( int columnIndex, Reader reader, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNClob( String columnLabel, Reader reader, long length ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNString( int columnIndex, String nString ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateNString( String columnLabel, String nString ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateRowId( int columnIndex, RowId x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateRowId( String columnLabel, RowId x ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateSQLXML( int columnIndex, SQLXML xmlObject ) throws SQLException
    {
        // do nothing
    }

    @Override
    public void updateSQLXML( String columnLabel, SQLXML xmlObject ) throws SQLException
    {
        // do nothing
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        // Reports no wrapped interface, which agrees with unwrap returning null.
        return false;
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        // Returns null for any requested interface, even ResultSet or this class itself.
        return null;
    }

}
