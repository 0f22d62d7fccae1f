/*
 * Builds in-memory JDBC result sets shaped like DatabaseMetaData answers for tables, procedures,
 * procedure columns and columns, from plain name arrays and java.sql.Types codes. Each static
 * factory creates a SimpleResultSet with a fixed header, then adds one Object[] row per input
 * entry, leaving the fields it has no data for null. SimpleResultSet keeps the rows in a list and
 * a single cursor index that all navigation and getter methods share, so a navigation call must
 * place the cursor on a row before any value can be read. The set is read-only: update, stream,
 * date and most other accessors throw SQLException, and the typed getters convert by parsing each
 * value's toString text.
 */
package com.inet.report;

import com.inet.report.list.RowList;
import com.inet.report.list.StringList;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class DatabaseMetaDataFactory {
    /**
     * Header for getTables rows; each row built in getTables supplies exactly these ten values, in
     * this order.
     */
    private static final String[] tableColumnNames = {"TABLE_CAT", "TABLE_SCHEM",
            "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
            "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
    /**
     * Header for column rows: twenty-two names, with COLUMN_NAME fourth and DATA_TYPE fifth, which
     * are the only positions that createColumnRows and getColumns fill.
     */
    private static final String[] columnColumnNames = {"TABLE_CAT", "TABLE_SCHEM",
            "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
            "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
            "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
            "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATLOG", "SCOPE_SCHEMA",
            "SCOPE_TABLE", "SOURCE_DATA_TYPE"};
    /**
     * Header for procedure rows; the three reserved slots keep PROCEDURE_TYPE in position eight,
     * where createProcedureRows puts its one value besides catalog and name.
     */
    private static final String[] procedureColumnNames = {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "reserved for future use 1",
            "reserved for future use 2", "reserved for future use 3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"};

    /**
     * Twenty names, with COLUMN_NAME, COLUMN_TYPE and DATA_TYPE in positions four to six, the only
     * slots besides PROCEDURE_NAME that createProcedureColumnRows fills.
     */
    private static final String[] procedureResultColumnNames = {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
            "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE",
            "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
            "IS_NULLABLE", "SPECIFIC_NAME"};

    /**
     * Static utility method to produce ResultSet containing name and catalog
     * for a list of tabel names.
     *
     * @param tables the names of the tables
     * @param catalog the name of the catalog
     * @return the result set
     */
    public static ResultSet getTables(final String[] tables,final String catalog) {
        final SimpleResultSet rows = new SimpleResultSet(tableColumnNames);
        // A zero-length array yields an empty result set whose first next() returns false; a null
        // array throws NullPointerException on the length read.
        for (int i = 0; i < tables.length; i++) {
            // Only TABLE_CAT, TABLE_NAME and TABLE_TYPE carry data: every entry is reported as
            // type TABLE, and the same catalog value, possibly null, goes into each row.
            rows.addRow(new Object[]{catalog, null, tables[i], "TABLE", null,
                                     null, null, null, null, null});
        }
        return rows;
    }

    /**
     * Creates rows in a DatabaseMetaData.getProcedures conform SimpleResultSet
     * @param procedures the names of the procedures
     * @param catalog the name of the catalog
     * @return the SimpleResultSet
     */
    static ResultSet createProcedureRows(String[] procedures, String catalog) {
        final SimpleResultSet rows = new SimpleResultSet(procedureColumnNames);
        for (int i = 0; i < procedures.length; i++) {
            // Every procedure is marked procedureReturnsResult in PROCEDURE_TYPE; the schema, the
            // three reserved slots, remarks and specific name stay null.
            rows.addRow(new Object[]{catalog, null, procedures[i],
                                     null, null, null, null, new Integer(java.sql.DatabaseMetaData.procedureReturnsResult), null});
        }
        return rows;
    }

    /**
     * Builds procedure-column rows from three parallel inputs: entry i of columnNames pairs with
     * columnTypes[i] and dataTypes[i], so both int arrays need at least as many entries as
     * columnNames or the loop throws ArrayIndexOutOfBoundsException. The procedure name repeats in
     * every row, while catalog and schema stay null.
     */
    static ResultSet createProcedureColumnRows(String procedure, String[] columnNames, int[] columnTypes, int[] dataTypes) {
        final SimpleResultSet rows = new SimpleResultSet(procedureResultColumnNames);
        for (int i = 0; i < columnNames.length; i++) {
            // Twenty values match procedureResultColumnNames. Values past the sixth are null.
            rows.addRow(new Object[]{null, null, procedure, columnNames[i], new Integer(columnTypes[i]), new Integer(dataTypes[i]),
                                     null, null, null, null, null, null, null,
                                     null, null, null, null, null, null, null});
        }
        return rows;
    }

    /**
     * Turns the columns described by existing result metadata into getColumns-shaped rows, keeping
     * only each name and its java.sql.Types code; a column count of zero gives an empty set.
     */
    static ResultSet createColumnRows(ResultSetMetaData rsMetaData) throws SQLException {
        final SimpleResultSet rows = new SimpleResultSet(columnColumnNames);
        // The loop index is zero-based while ResultSetMetaData counts from one, hence i + 1: for
        // three columns the calls read positions 1, 2 and 3.
        for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
            rows.addRow(new Object[]{null, null, null,
                                     rsMetaData.getColumnName(i + 1),
                                     new Integer(rsMetaData.getColumnType(i + 1)),
                                     null, null, null, null, null, null, null,
                                     null, null, null, null, null, null, null, null, null, null});
        }
        return rows;
    }

    /**
     * Creates SimpleResultSet for DatabaseMetaData.getColumns().
     * @param columnNames - the names of the columns
     * @param dataTypes  - java.sql.Types of matching column
     * @return SimpleResultSet for DatabaseMetaData.getColumns()
     */
    public static ResultSet getColumns(final String[] columnNames, final int[] dataTypes) {
        final SimpleResultSet rows = new SimpleResultSet(columnColumnNames);
        // columnNames and dataTypes are parallel arrays, so dataTypes needs at least
        // columnNames.length entries.
        for (int i = 0; i < columnNames.length; i++) {
            // Example: names {"ID"} with types {Types.INTEGER} give one row where getString(4)
            // returns "ID" and getInt(5) parses the stored Integer back to 4.
            rows.addRow(new Object[]{null, null, null,
                                     columnNames[i], new Integer(dataTypes[i]),
                                     null, null, null, null, null, null, null,
                                     null, null, null, null, null, null, null, null, null, null});
        }
        return rows;
    }

    /**
     * Read-only, scrollable ResultSet over rows held in memory. cursorRow encodes the position: -1
     * is before the first row, -2 after the last, and 0 to size-1 a zero-based row index. The
     * navigation methods clamp moves past either end to one of the two markers, and getObject and
     * setValueAt refuse to read or write while the cursor sits on a marker.
     */
    static class SimpleResultSet implements ResultSet {

        /**
         * Uppercased column names in column order; a name's list index plus one is the JDBC column
         * number the name-based getters read. Null when the no-argument constructor is used.
         */
        final StringList columns;
        /**
         * One Object[] per row in insertion order, each array's slots lining up with columns.
         */
        RowList rows = new RowList();
        /**
         * Starts before the first row, so callers must move the cursor before reading, as with any
         * JDBC result set.
         */
        int cursorRow = -1;

        SimpleResultSet(String[] columnNames) {
            int size = columnNames.length;
            columns = new StringList(size);
            for (int i = 0; i < columnNames.length; i++) {
                // Uppercasing here is what makes the name-based getters case-insensitive, since
                // they uppercase the requested name before looking it up.
                columns.add(columnNames[i].toUpperCase());
            }
        }

        /**
         * copy constructor
         * @param resultSet copy from
         * @throws SQLException could happen
         */
        SimpleResultSet(ResultSet resultSet) throws SQLException {
            // Takes header names from the source metadata, uppercased as in the array constructor,
            // then drains the source forward, copying each value through getObject into a fresh
            // array per row.
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int size = rsmd.getColumnCount();
            columns = new StringList(size);
            for (int i = 0; i < size; i++) {
                columns.add(rsmd.getColumnName(i + 1).toUpperCase());
            }
            // Copying starts from the source's current position, so rows the caller has already
            // moved past are not copied.
            while (resultSet.next()) {
                Object[] row = new Object[size];
                for (int i = 0; i < size; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                addRow(row);
            }
            // The source is closed here once all rows are copied; the caller hands it over and
            // should not read from it afterwards.
            try {
                resultSet.close();
            } catch (SQLException ex) {
                // a failed close does not affect the copied rows
            }
        }


        /**
         * Creates a set with no header; name-based getters rely on columns, so they suit sets
         * built by the other two constructors.
         */
        public SimpleResultSet() {
            columns = null;
        }

        /**
         * Rows can be added at any time without moving the cursor; each array must be long enough
         * for every column later read, since getObject indexes it directly.
         */
        final void addRow(Object[] row) {
            rows.add(row);
        }


        public int getConcurrency() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public int getFetchDirection() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        /**
         * Rows are already in memory, so there is no fetch batching; setFetchSize below ignores
         * its argument for the same reason.
         */
        public int getFetchSize() throws SQLException {
            return 0;
        }



        /**
         * Converts the zero-based cursor to the one-based JDBC row number and reports 0 on either
         * marker: cursor 2 gives row 3.
         */
        public int getRow() throws SQLException {
            if (cursorRow == -1 || cursorRow == -2){
                return 0;
            } else {
                return cursorRow+1;
            }
        }


        public int getType() throws SQLException {
            // Scroll-insensitive matches the in-memory rows, over which absolute, relative,
            // previous and last can all move.
            return TYPE_SCROLL_INSENSITIVE;
        }


        public void afterLast() throws SQLException {
            // Sets the after-last marker without checking the row count, so it also applies to an
            // empty set; previous() from here lands on the last row.
            cursorRow = -2;
        }


        public void beforeFirst() throws SQLException {
            // Resets to the starting position, letting the rows be read again from the top with
            // next().
            cursorRow = -1;
        }


        public void cancelRowUpdates() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void clearWarnings() throws SQLException {
        }


        /**
         * Does nothing: rows and cursor stay intact, so the set can still be read after close.
         */
        public void close() throws SQLException {
        }

        public void deleteRow() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void insertRow() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void moveToCurrentRow() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void moveToInsertRow() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void refreshRow() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateRow() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public boolean first() throws SQLException {
            // On an empty set the cursor is left where it was and false is returned.
            if (rows.size() > 0) {
                cursorRow = 0;
                return true;
            }
            return false;
        }


        public boolean isAfterLast() throws SQLException {
            if (cursorRow == -2){
                return true;
            } else {
                return false;
            }
        }


        public boolean isBeforeFirst() throws SQLException {
            if (cursorRow == -1){
                return true;
            } else {
                return false;
            }
        }


        public boolean isFirst() throws SQLException {
            if (cursorRow == 0){
                return true;
            } else {
                return false;
            }
        }


        public boolean isLast() throws SQLException {
            // True when the cursor sits on index size-1: with three rows, cursor 2.
            if (cursorRow == rows.size()-1){
                return true;
            } else {
                return false;
            }
        }


        public boolean last() throws SQLException {
            // The cursor is set before the size test: with no rows, size-1 is -1, the before-first
            // marker, so the set ends up before-first and false is returned. With four rows the
            // cursor becomes 3.
            cursorRow = rows.size()-1;
            if (rows.size() > 0){
                return true;
            } else {
                return false;
            }
        }


        public boolean next() throws SQLException {
            // Trace with two rows: -1 to 0 (true), 0 to 1 (true), 1 to 2, which reaches the size
            // and becomes -2 (false). With no rows the first call goes from -1 straight to -2 and
            // returns false.
            cursorRow++;
            if (cursorRow >= rows.size()){
                cursorRow = -2;
            }
            if ((rows.size() > 0)
                && (cursorRow != -2)){
                return true;
            } else {
                return false;
            }
        }


        /**
         * Moving back from row 0, or from before the first row, clamps the cursor to -1. Called in
         * the after-last state (-2), the cursor moves to the last row, or to -1 when there are no
         * rows.
         */
        public boolean previous() throws SQLException {
            if (cursorRow == -2){
                // Setting the cursor to the row count makes the decrement below land on the last
                // index: three rows give 3, then 2.
                cursorRow = rows.size();
            }
            cursorRow--;
            // Any index below zero becomes the before-first marker, so repeated calls at the start
            // keep returning false.
            if (cursorRow < 0){
                cursorRow = -1;
            }
            if ((rows.size() > 0)
                && (cursorRow != -1)){
                return true;
            } else {
                return false;
            }
        }


        public boolean rowDeleted() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public boolean rowInserted() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public boolean rowUpdated() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        /**
         * Throws, so callers must detect null through getObject or getString returning null; the
         * numeric getters report null as 0, which can't be told apart from a stored zero.
         */
        public boolean wasNull() throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public byte getByte(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public double getDouble(int i) throws SQLException {
            // Parses the value's toString text, so a stored Integer 5 reads as 5.0.
            Object object = getObject(i);
            return Double.parseDouble(object.toString());
        }


        /**
         * Null reads as 0.0; any other value is parsed from its toString text, so text that isn't
         * a number makes Float.parseFloat throw NumberFormatException rather than SQLException.
         */
        public float getFloat(int i) throws SQLException {
            Object object = getObject(i);
            if (object != null) {
                return (Float.parseFloat(object.toString()));
            }
            return 0.0F;
        }


        /**
         * Values round-trip through their string form: an Integer placed in DATA_TYPE by the
         * factories prints as, say, "12" and parses back to 12; null gives 0.
         */
        public int getInt(int i) throws SQLException {
            Object object = getObject(i);
            if (object != null) {
                return Integer.parseInt(object.toString());
            }
            return 0;
        }


        public long getLong(int i) throws SQLException {
            Object object = getObject(i);
            if (object != null) {
                return Long.parseLong(object.toString());
            }
            return 0L;
        }


        /**
         * Short.parseShort rejects text outside -32768 to 32767 with NumberFormatException, so a
         * stored 40000 fails here although getInt reads it.
         */
        public short getShort(int i) throws SQLException {
            Object object = getObject(i);
            if (object != null) {
                return Short.parseShort(object.toString());
            }
            return 0;
        }


        public void setFetchDirection(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void setFetchSize(int i) throws SQLException {
        }


        public void updateNull(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        /**
         * Treats the argument as a one-based row number counted from the start: with three rows,
         * absolute(3) moves to index 2 and returns true; absolute(4) gives index 3, beyond size-1,
         * so after-last and false; absolute(0) or any negative value gives before-first and false.
         */
        public boolean absolute(int i) throws SQLException {
            cursorRow = i-1;
            if (cursorRow < 0){
                cursorRow = -1;
            }
            if (cursorRow > rows.size()-1){
                cursorRow = -2;
            }
            if ((cursorRow == -1)
                || (cursorRow == -2)){
                return false;
            } else {
                return true;
            }

        }


        /**
         * Boolean.parseBoolean yields true only for the text "true" in any letter case; every
         * other value, including "1", reads as false.
         */
        public boolean getBoolean(int i) throws SQLException {
            Object object = getObject(i);
            return Boolean.parseBoolean(object.toString());
        }


        /**
         * Adds the offset to the current index and clamps as absolute does: with three rows and
         * the cursor on index 0, relative(2) reaches index 2 (true), relative(5) reaches 5 and
         * becomes after-last (false), and relative(-1) drops below zero and becomes before-first
         * (false). From before-first the raw -1 enters the sum, so relative(1) there moves to
         * index 0.
         */
        public boolean relative(int i) throws SQLException {
            cursorRow = cursorRow+i;
            if (cursorRow < 0){
                cursorRow = -1;
            }
            if (cursorRow > rows.size()-1){
                cursorRow = -2;
            }
            if ((cursorRow == -1)
                || (cursorRow == -2)){
                return false;
            } else {
                return true;
            }
        }


        public byte[] getBytes(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateByte(int i, byte b) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateDouble(int i, double v) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateFloat(int i, float v) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateInt(int i, int i1) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateLong(int i, long l) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateShort(int i, short s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBoolean(int i, boolean b) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBytes(int i, byte[] bytes) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public InputStream getAsciiStream(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public InputStream getBinaryStream(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public InputStream getUnicodeStream(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateAsciiStream(int i, InputStream inputStream, int i1)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBinaryStream(int i, InputStream inputStream, int i1)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Reader getCharacterStream(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateCharacterStream(int i, Reader reader, int i1)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }

        /**
         * The cursor indexes the row list and the one-based column indexes the row array, so
         * column 1 reads slot 0. Only the marker positions are rejected with SQLException; a
         * column beyond the row's array makes the array access throw
         * ArrayIndexOutOfBoundsException.
         */
        public Object getObject(int i) throws SQLException {
            if ((cursorRow == -1) || (cursorRow == -2)){
                throw new SQLException("Cursor position is not in a valid row");
            }
            return rows.get(cursorRow)[i-1];
        }

        /**
         * Writes into the row under the cursor with the same one-based numbering as getObject, and
         * changes a stored value in place while the public update methods throw. Example: with the
         * cursor on the first row, setValueAt("X", 3) replaces slot 2 of that row's array.
         */
        final void setValueAt(Object object, int col) throws SQLException {
            if ((cursorRow == -1) || (cursorRow == -2)){
                throw new SQLException("Cursor position is not in a valid row");
            }
            rows.get(cursorRow)[col-1] = object;
        }

        public void updateObject(int i, Object o) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateObject(int i, Object o, int i1) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public String getCursorName() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        /**
         * A null value gives null rather than an empty string; other values use their own
         * toString, so an Integer reads as its decimal text.
         */
        public String getString(int i) throws SQLException {
            Object object = getObject(i);
            if (object != null) {
                return object.toString();
            }
            return null;
        }


        public void updateString(int i, String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public byte getByte(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public double getDouble(String s) throws SQLException {
            // Name lookups uppercase the name to match the stored header and add one to the list
            // index to get the JDBC column number: getDouble("column_size") on a column set finds
            // COLUMN_SIZE at index 6 and reads column 7.
            return getDouble(1 + columns.indexOf(s.toUpperCase()));
        }


        public float getFloat(String s) throws SQLException {
            return getFloat(1 + columns.indexOf(s.toUpperCase()));
        }


        public int findColumn(String s) throws SQLException {
            // Passes the name as given to the name list's own find, without the uppercasing and
            // plus-one step that the name-based getters apply.
            return columns.find(s);
        }


        public int getInt(String s) throws SQLException {
            // Example on a column set: getInt("data_type") finds DATA_TYPE at index 4, reads
            // column 5 and parses its Integer.
            return getInt(1 + columns.indexOf(s.toUpperCase()));
        }


        public long getLong(String s) throws SQLException {
            return getLong(1 + columns.indexOf(s.toUpperCase()));
        }


        public short getShort(String s) throws SQLException {
            return getShort(1 + columns.indexOf(s.toUpperCase()));
        }


        public void updateNull(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public boolean getBoolean(String s) throws SQLException {
            return getBoolean(1 + columns.indexOf(s.toUpperCase()));
        }


        public byte[] getBytes(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateByte(String s, byte b) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateDouble(String s, double v) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateFloat(String s, float v) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateInt(String s, int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateLong(String s, long l) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateShort(String s, short s1) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBoolean(String s, boolean b) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBytes(String s, byte[] bytes) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public BigDecimal getBigDecimal(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public BigDecimal getBigDecimal(int i, int i1) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBigDecimal(int i, BigDecimal bigDecimal)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public URL getURL(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Array getArray(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateArray(int i, Array array) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Blob getBlob(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public void updateBlob(int i, Blob blob) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Clob getClob(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateClob(int i, Clob clob) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Date getDate(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateDate(int i, Date date) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Ref getRef(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateRef(int i, Ref ref) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public ResultSetMetaData getMetaData() throws SQLException {
            // Throws, so callers must know the column layout from the header arrays at the top of
            // the class rather than discover it from the set.
            throw new SQLException("unsupported method call");
        }

        public SQLWarning getWarnings() throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Statement getStatement() throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Time getTime(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateTime(int i, Time time) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Timestamp getTimestamp(int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateTimestamp(int i, Timestamp timestamp)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public InputStream getAsciiStream(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public InputStream getBinaryStream(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public InputStream getUnicodeStream(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateAsciiStream(String s, InputStream inputStream, int i)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBinaryStream(String s, InputStream inputStream, int i)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Reader getCharacterStream(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateCharacterStream(String s, Reader reader, int i)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Object getObject(String s) throws SQLException {
            // Uses the same lookup as the typed getters; the name-based readers all end in the
            // index-based ones, so the cursor checks in getObject apply to them too.
            return getObject(1 + columns.indexOf(s.toUpperCase()));
        }


        public void updateObject(String s, Object o) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public void updateObject(String s, Object o, int i)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Object getObject(int i, Map map) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public String getString(String s) throws SQLException {
            return getString(1 + columns.indexOf(s.toUpperCase()));
        }


        public void updateString(String s, String s1) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public BigDecimal getBigDecimal(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public BigDecimal getBigDecimal(String s, int i) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBigDecimal(String s, BigDecimal bigDecimal)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public URL getURL(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Array getArray(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateArray(String s, Array array) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Blob getBlob(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateBlob(String s, Blob blob) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Clob getClob(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateClob(String s, Clob clob) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Date getDate(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public void updateDate(String s, Date date) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Date getDate(int i, Calendar calendar)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Ref getRef(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public void updateRef(String s, Ref ref) throws SQLException {
            throw new SQLException("unsupported method call");
        }


        public Time getTime(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public void updateTime(String s, Time time) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Time getTime(int i, Calendar calendar)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Timestamp getTimestamp(String s) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public void updateTimestamp(String s, Timestamp timestamp)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Timestamp getTimestamp(int i, Calendar calendar)
            throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Object getObject(String s, Map map) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Date getDate(String s, Calendar calendar) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Time getTime(String s, Calendar calendar) throws SQLException {
            throw new SQLException("unsupported method call");
        }

        public Timestamp getTimestamp(String s, Calendar calendar) throws SQLException {
            throw new SQLException("unsupported method call");
        }

    }

}
