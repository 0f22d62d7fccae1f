/*
 * Builds in-memory JDBC ResultSet objects shaped like the results of DatabaseMetaData calls for
 * tables, procedures, procedure parameters and columns. The input is either plain name arrays or
 * another result set's metadata. Each static factory creates a SimpleResultSet with one of the
 * fixed column-name arrays and appends one Object[] per input name, with null in the unused
 * positions. SimpleResultSet keeps those rows in a list and moves a single cursor over them,
 * scrolling both ways, with read access by one-based index or by case-insensitive name. Every
 * public update method and most typed getters throw SQLException; data enters through addRow,
 * called by the factories or by the constructor that copies another ResultSet.
 */
package com.inet.report;

import com.inet.lib.list.StringList;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class DatabaseMetaDataFactory {
    /**
     * Column layout for table rows. getTables builds each row with exactly ten values in this
     * order, so adding or moving a name here needs the same change in its row array.
     */
    private static final String[] TABLE_COLUMNS =
        new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
                "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };

    /**
     * Column layout shared by getColumns and fromMetaData. Both build 22-value rows, with the
     * column name in the fourth position and the type code in the fifth. Name lookups match this
     * exact spelling apart from letter case, so SCOPE_CATLOG must be asked for as written.
     */
    private static final String[] COLUMN_COLUMNS =
        new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
                "SCOPE_CATLOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };

    /**
     * Layout for getProcedures rows. The three placeholder entries are real column names here, so
     * they take positions four to six and hold null in every row.
     */
    private static final String[] PROCEDURE_COLUMNS =
        new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "reserved for future use 1",
                "reserved for future use 2", "reserved for future use 3", "REMARKS", "PROCEDURE_TYPE",
                "SPECIFIC_NAME" };

    /**
     * Layout for getProcedureColumns rows, twenty entries. Only positions three to six are filled:
     * procedure name, column name, column type and data type.
     */
    private static final String[] PROCEDURE_COLUMN_COLUMNS = new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM",
                                                                           "PROCEDURE_NAME", "COLUMN_NAME",
                                                                           "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME",
                                                                           "PRECISION", "LENGTH", "SCALE", "RADIX",
                                                                           "NULLABLE", "REMARKS", "COLUMN_DEF",
                                                                           "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                                                                           "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
                                                                           "IS_NULLABLE", "SPECIFIC_NAME" };

    /**
     * Each name in tables becomes one row. The tableType argument is stored in the first column,
     * TABLE_CAT, while TABLE_TYPE always holds the literal TABLE. An empty array gives a result
     * set with the column layout and no rows, so the first next() returns false.
     */
    public static ResultSet getTables( String[] tables, String tableType ) {
        SimpleResultSet srs = new SimpleResultSet( TABLE_COLUMNS );

        for( int i = 0; i < tables.length; i++ ) {
            srs.addRow( new Object[] { tableType, null, tables[i], "TABLE", null, null, null, null, null, null } );
        }

        return srs;
    }

    /**
     * Same shape as getTables, but with the procedure layout: tableType fills PROCEDURE_CAT and
     * the name fills PROCEDURE_NAME. PROCEDURE_TYPE is DatabaseMetaData.procedureReturnsResult in
     * every row, so readers see each entry as one that returns a result.
     */
    static ResultSet getProcedures( String[] tables, String tableType ) {
        SimpleResultSet srs = new SimpleResultSet( PROCEDURE_COLUMNS );

        for( int i = 0; i < tables.length; i++ ) {
            srs.addRow( new Object[] { tableType, null, tables[i], null, null, null, null, new Integer(
                    DatabaseMetaData.procedureReturnsResult ), null } );
        }

        return srs;
    }

    /**
     * Builds one row per parameter of a single procedure. The three arrays are read in parallel by
     * position: columns[i] becomes COLUMN_NAME, preMapped[i] becomes COLUMN_TYPE and datatypes[i]
     * becomes DATA_TYPE. preMapped and datatypes must be at least as long as columns, or the loop
     * throws ArrayIndexOutOfBoundsException; extra entries are ignored.
     */
    static ResultSet getProcedureColumns( String procedure, String[] columns, int[] preMapped, int[] datatypes ) {
        SimpleResultSet srs = new SimpleResultSet( PROCEDURE_COLUMN_COLUMNS );

        for( int i = 0; i < columns.length; i++ ) {
            srs.addRow( new Object[] { null, null, procedure, columns[i], new Integer( preMapped[i] ),
                    new Integer( datatypes[i] ), null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null } );
        }

        return srs;
    }

    /**
     * Turns the columns described by a ResultSetMetaData into rows of the column layout, filling
     * only COLUMN_NAME and DATA_TYPE. The loop counts from zero while JDBC metadata counts from
     * one, hence i + 1: for a three-column reference the calls read columns 1, 2 and 3. An
     * SQLException from the reference propagates to the caller.
     */
    static ResultSet fromMetaData( ResultSetMetaData reference ) throws SQLException {
        SimpleResultSet srs = new SimpleResultSet( COLUMN_COLUMNS );

        for( int i = 0; i < reference.getColumnCount(); i++ ) {
            srs.addRow( new Object[] { null, null, null, reference.getColumnName( i + 1 ),
                    new Integer( reference.getColumnType( i + 1 ) ), null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null } );
        }

        return srs;
    }

    /**
     * Builds column rows from parallel arrays: columns[i] goes to COLUMN_NAME and preMapped[i] to
     * DATA_TYPE, so DATA_TYPE in the second row is preMapped[1]. preMapped needs at least as many
     * entries as columns.
     */
    public static ResultSet getColumns( String[] columns, int[] preMapped ) {
        SimpleResultSet srs = new SimpleResultSet( COLUMN_COLUMNS );

        for( int i = 0; i < columns.length; i++ ) {
            srs.addRow( new Object[] { null, null, null, columns[i], new Integer( preMapped[i] ), null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null, null, null, null } );
        }

        return srs;
    }

    /**
     * Read-only, list-backed ResultSet. Rows are Object[] arrays reached through a zero-based
     * cursor that can also hold two negative sentinel values. getObject(int) is the only reader
     * that maps a one-based column index to an array slot. The string, numeric, boolean and
     * name-based getters all route through it, so the cursor check there guards them too.
     */
    static class SimpleResultSet implements ResultSet {
        /**
         * Holds one Object[] per row, in insertion order. The arrays are stored as given, not
         * copied, so a caller that keeps a reference to a row sees later setValue writes.
         */
        ArrayList rows=new ArrayList();
        /**
         * Upper-cased column names in column order. The name-based getters upper-case their
         * argument and look it up here, so entry n of this list must line up with slot n of every
         * row array.
         */
        final StringList columnNames;
        /** index of the current row; -1 is before the first row, -2 is after the last row */
        int cursor=-1;

        /**
         * Upper-casing every name here is what makes the name-based getters case-insensitive:
         * "table_name" and "TABLE_NAME" both resolve to the same entry.
         */
        SimpleResultSet( String[] columnNames ) {
            int count = columnNames.length;
            this.columnNames = new StringList( count );
            for( int i = 0; i < columnNames.length; i++ ) {
                this.columnNames.addElement( columnNames[i].toUpperCase() );
            }
        }

        /**
         * Copies another ResultSet eagerly. Column names come from its metadata, and each
         * remaining row is read with getObject into a fresh array, so the copy stays usable after
         * the source is closed. Reading starts from the source's current position, and a failure
         * while reading propagates. A failure in close is swallowed, because by then all rows have
         * been copied.
         */
        SimpleResultSet( ResultSet rows ) throws SQLException {
            ResultSetMetaData rsmd = rows.getMetaData();
            int columns = rsmd.getColumnCount();
            this.columnNames = new StringList( columns );
            for( int i = 0; i < columns; i++ ) {
                this.columnNames.addElement( rsmd.getColumnName( i + 1 ).toUpperCase() );
            }
            while( rows.next() ) {
                Object[] newRow = new Object[columns];
                for( int i = 0; i < columns; i++ ) {
                    newRow[i] = rows.getObject( i + 1 );
                }
                addRow( newRow );
            }

            try {
                rows.close();
            } catch( SQLException ignore ) {}
        }

        /**
         * Leaves columnNames null, so rows added to such an instance can be read only by column
         * index.
         */
        public SimpleResultSet() {
            this.columnNames = null;
        }

        /**
         * Appends without checking the length. The array should have one slot per column name, or
         * index reads may fall outside it.
         */
        void addRow( Object[] newRow ) {
            rows.add( newRow );
        }

        /**
         * Operations that do not fit this read-only list throw SQLException with the same message,
         * as do the unsupported getters and updaters further down.
         */
        @Override
        public int getConcurrency() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public int getFetchDirection() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        /**
         * The rows already sit in memory, so there is no fetch size to report. This returns 0, and
         * setFetchSize ignores its argument.
         */
        @Override
        public int getFetchSize() throws SQLException {
            return 0;
        }

        /**
         * Converts the zero-based cursor to JDBC's one-based row number, returning 0 on either
         * sentinel; cursor 0 gives row 1.
         */
        @Override
        public int getRow() throws SQLException {
            if( cursor == -1 || cursor == -2 ) {
                return 0;
            }
            return cursor + 1;
        }

        /**
         * Reports scroll-insensitive because the rows are a fixed in-memory list that absolute,
         * relative, previous, first and last can all reach.
         */
        @Override
        public int getType() throws SQLException {
            return ResultSet.TYPE_SCROLL_INSENSITIVE;
        }

        /**
         * Moving to a sentinel needs no bounds check; getObject throws until a row is selected
         * again.
         */
        @Override
        public void afterLast() throws SQLException {
            cursor = -2;
        }

        @Override
        public void beforeFirst() throws SQLException {
            cursor = -1;
        }

        @Override
        public void cancelRowUpdates() throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void clearWarnings() throws SQLException {

        }

        /**
         * Does nothing: the data lives in the rows list, so reads still work after close.
         */
        @Override
        public void close() throws SQLException {

        }

        @Override
        public void deleteRow() throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void insertRow() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void moveToCurrentRow() throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void moveToInsertRow() throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void refreshRow() throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateRow() throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        /**
         * On an empty set this returns false and leaves the cursor where it was, since there is no
         * row zero to land on.
         */
        @Override
        public boolean first() throws SQLException {
            if( rows.size() > 0 ) {
                cursor = 0;
                return true;
            }
            return false;
        }

        @Override
        public boolean isAfterLast() throws SQLException {
            return cursor == -2;
        }

        @Override
        public boolean isBeforeFirst() throws SQLException {
            return cursor == -1;
        }

        @Override
        public boolean isFirst() throws SQLException {
            return cursor == 0;
        }

        /**
         * Compares against the last valid index, so with three rows cursor 2 counts as last.
         */
        @Override
        public boolean isLast() throws SQLException {
            return cursor == rows.size() - 1;
        }

        /**
         * On an empty set rows.size() - 1 is -1, which is the before-first sentinel, so the cursor
         * stays in a defined state and false is returned.
         */
        @Override
        public boolean last() throws SQLException {
            cursor = rows.size() - 1;
            return rows.size() > 0;
        }

        /**
         * Advances by one and switches to the after-last sentinel once past the end. With three
         * rows, calls from before-first visit 0, 1 and 2; the fourth call sets -2 and returns
         * false. On an empty set the first call goes straight to -2.
         */
        @Override
        public boolean next() throws SQLException {
            cursor = cursor + 1;
            if( cursor >= rows.size() ) {
                cursor = -2;
            }
            return rows.size() > 0 && cursor != -2;
        }

        /**
         * Stepping back from the first row clamps to the -1 sentinel, so the call returns false
         * rather than landing on a negative index. From after the last row it moves to the last row.
         */
        @Override
        public boolean previous() throws SQLException {
            // Resuming from after-last starts one past the end, so the decrement lands on the last
            // row: with three rows the cursor becomes 3, then 2.
            if( cursor == -2 ) {
                cursor = rows.size();
            }
            cursor = cursor - 1;
            if( cursor < 0 ) {
                cursor = -1;
            }
            return rows.size() > 0 && cursor != -1;
        }

        @Override
        public boolean rowDeleted() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public boolean rowInserted() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public boolean rowUpdated() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public boolean wasNull() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public byte getByte( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        /**
         * The numeric getters share one pattern: fetch the raw object, parse its toString text,
         * and return 0 for a null cell. An Integer 12 read through getDouble gives 12.0. Text that
         * does not parse, such as "abc", throws NumberFormatException rather than SQLException.
         */
        @Override
        public double getDouble( int colIdx ) throws SQLException {
            Object v = getObject( colIdx );
            return v != null ? Double.parseDouble( v.toString() ) : 0;
        }

        @Override
        public float getFloat( int index ) throws SQLException {
            Object v = getObject( index );
            return v != null ? Float.parseFloat( v.toString() ) : 0;
        }

        /**
         * Because this parses text, an Integer or the String "7" works, but a stored Double 1.5
         * makes parseInt throw NumberFormatException.
         */
        @Override
        public int getInt( int index ) throws SQLException {
            Object v = getObject( index );
            return v != null ? Integer.parseInt( v.toString() ) : 0;
        }

        @Override
        public long getLong( int index ) throws SQLException {
            Object v = getObject( index );
            return v != null ? Long.parseLong( v.toString() ) : 0;
        }

        @Override
        public short getShort( int index ) throws SQLException {
            Object v = getObject( index );
            return v != null ? Short.parseShort( v.toString() ) : 0;
        }

        @Override
        public void setFetchDirection( int direction ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void setFetchSize( int size ) throws SQLException {
        }

        @Override
        public void updateNull( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        /**
         * Takes a one-based row number, so absolute(2) selects cursor 1. Zero or any negative
         * value clamps to before-first. A number past the end, such as 5 with three rows, gives
         * after-last. The result is true only when a real row is selected.
         */
        @Override
        public boolean absolute( int newCursor ) throws SQLException {
            cursor = newCursor - 1;
            if( cursor < 0 ) {
                cursor = -1;
            }
            if( cursor > rows.size() - 1 ) {
                cursor = -2;
            }
            return cursor != -1 && cursor != -2;
        }

        /**
         * Boolean.parseBoolean yields true only for the text "true" in any letter case, so a
         * stored Integer 1 reads as false.
         */
        @Override
        public boolean getBoolean( int index ) throws SQLException {
            return Boolean.parseBoolean( getObject( index ).toString() );
        }

        /**
         * Moves from the current cursor and clamps the same way as absolute. From cursor 0 with
         * three rows, relative(2) lands on cursor 2 and returns true, relative(5) ends at
         * after-last, and relative(-1) ends at before-first. The sentinels are plain negative
         * numbers, so starting from one of them adds the offset to -1 or -2.
         */
        @Override
        public boolean relative( int rows ) throws SQLException {
            cursor = cursor + rows;
            if( cursor < 0 ) {
                cursor = -1;
            }
            if( cursor > this.rows.size() - 1 ) {
                cursor = -2;
            }
            return cursor != -1 && cursor != -2;
        }

        @Override
        public byte[] getBytes( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateByte( int columnIndex, byte x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateDouble( int columnIndex, double x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateFloat( int columnIndex, float x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateInt( int columnIndex, int x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateLong( int columnIndex, long x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateShort( int columnIndex, short x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateBoolean( int columnIndex, boolean x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateBytes( int columnIndex, byte[] x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public InputStream getAsciiStream( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public InputStream getBinaryStream( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public InputStream getUnicodeStream( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Reader getCharacterStream( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateCharacterStream( int columnIndex, Reader x, int length ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        /**
         * The one place that reads cell data. index is one-based, so getObject(4) returns slot 3
         * of the current row. On a sentinel it throws SQLException, and an index outside the row
         * array throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public Object getObject( int index ) throws SQLException {
            if( cursor == -1 || cursor == -2 ) {
                throw new SQLException( "Cursor position is not in a valid row" );
            }
            return ( (Object[])rows.get( cursor ) )[index - 1];
        }

        /**
         * Package-private write path, separate from the unsupported update methods. It replaces
         * one cell of the current row in place, using the same one-based column numbering and the
         * same sentinel check as getObject.
         */
        void setValue( Object newValue, int column ) throws SQLException {
            if( cursor == -1 || cursor == -2 ) {
                throw new SQLException( "Cursor position is not in a valid row" );
            }
            ( (Object[])rows.get( cursor ) )[column - 1] = newValue;
        }

        /**
         * The public update methods stay unsupported, so cell values change only through setValue
         * from code in this package.
         */
        @Override
        public void updateObject( int index, Object value ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public String getCursorName() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        /**
         * Returns null for a null cell, unlike the numeric getters, which turn null into 0. Any
         * other object gives its toString text, so an Integer 4 reads as "4".
         */
        @Override
        public String getString( int index ) throws SQLException {
            Object v = getObject( index );
            return v != null ? v.toString() : null;
        }

        @Override
        public void updateString( int columnIndex, String x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public byte getByte( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        /**
         * The name-based getters upper-case the label to match the stored names, then add 1 to the
         * position from indexOf to get the index that the int overloads expect.
         */
        @Override
        public double getDouble( String colIdx ) throws SQLException {
            return getDouble( 1 + columnNames.indexOf( colIdx.toUpperCase() ) );
        }

        @Override
        public float getFloat( String colIdx ) throws SQLException {
            return getFloat( 1 + columnNames.indexOf( colIdx.toUpperCase() ) );
        }

        @Override
        public int findColumn( String columnLabel ) throws SQLException {
            return columnNames.indexOfIgnoreCase( columnLabel );
        }

        @Override
        public int getInt( String index ) throws SQLException {
            return getInt( 1 + columnNames.indexOf( index.toUpperCase() ) );
        }

        @Override
        public long getLong( String index ) throws SQLException {
            return getLong( 1 + columnNames.indexOf( index.toUpperCase() ) );
        }

        @Override
        public short getShort( String index ) throws SQLException {
            return getShort( 1 + columnNames.indexOf( index.toUpperCase() ) );
        }

        @Override
        public void updateNull( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public boolean getBoolean( String index ) throws SQLException {
            return getBoolean( 1 + columnNames.indexOf( index.toUpperCase() ) );
        }

        @Override
        public byte[] getBytes( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateByte( String columnLabel, byte x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateDouble( String columnLabel, double x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateFloat( String columnLabel, float x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateInt( String columnLabel, int x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateLong( String columnLabel, long x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateShort( String columnLabel, short x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateBoolean( String columnLabel, boolean x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateBytes( String columnLabel, byte[] x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public URL getURL( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Array getArray( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateArray( int columnIndex, Array x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Blob getBlob( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateBlob( int columnIndex, Blob x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Clob getClob( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateClob( int columnIndex, Clob x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Date getDate( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateDate( int columnIndex, Date x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Ref getRef( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateRef( int columnIndex, Ref x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        /**
         * No ResultSetMetaData is built, so column names are reachable only through the name-based
         * getters.
         */
        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public SQLWarning getWarnings() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Statement getStatement() throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Time getTime( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateTime( int columnIndex, Time x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Timestamp getTimestamp( int columnIndex ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public InputStream getAsciiStream( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public InputStream getBinaryStream( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public InputStream getUnicodeStream( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Reader getCharacterStream( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateCharacterStream( String columnLabel, Reader x, int length ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        /**
         * Resolves the upper-cased name through columnNames and reads the matching slot of the
         * current row. For example, "column_name" on a column-layout set reads the value the
         * factory put in COLUMN_NAME.
         */
        @Override
        public Object getObject( String columnName ) throws SQLException {
            return getObject( 1 + columnNames.indexOf( columnName.toUpperCase() ) );
        }

        @Override
        public void updateObject( String columnLabel, Object x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Object getObject( int columnIndex, Map map ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public String getString( String columnName ) throws SQLException {
            return getString( 1 + columnNames.indexOf( columnName.toUpperCase() ) );
        }

        @Override
        public void updateString( String columnLabel, String x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public BigDecimal getBigDecimal( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public URL getURL( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Array getArray( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateArray( String columnLabel, Array x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Blob getBlob( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateBlob( String columnLabel, Blob x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Clob getClob( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateClob( String columnLabel, Clob x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Date getDate( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateDate( String columnLabel, Date x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Date getDate( int columnIndex, Calendar cal ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Ref getRef( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateRef( String columnLabel, Ref x ) throws SQLException {
            throw new SQLException( "unsupported method call" );

        }

        @Override
        public Time getTime( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateTime( String columnLabel, Time x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Time getTime( int columnIndex, Calendar cal ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Timestamp getTimestamp( String columnLabel ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        /**
         * The type-map and calendar variants throw as well. Values come back only as the stored
         * objects, their text, or numbers and booleans parsed from that text.
         */
        @Override
        public Object getObject( String columnLabel, Map<String, Class<?>> map )
                throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Date getDate( String columnLabel, Calendar cal ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Time getTime( String columnLabel, Calendar cal ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }

        @Override
        public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException {
            throw new SQLException( "unsupported method call" );
        }
    }
}
