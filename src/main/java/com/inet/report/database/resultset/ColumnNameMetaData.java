/*
 * Supplies JDBC result set metadata backed only by an array of column names. Column count, names
 * and labels come from that array, getTableName returns null and getColumnType returns 0. Every
 * other method, including unwrap and isWrapperFor, throws SQLException, so callers may ask only
 * for names, count, table name and type.
 */
package com.inet.report.database.resultset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Meta data that only knows the names of the columns.
 */
public class ColumnNameMetaData implements ResultSetMetaData {

    /**
     * Index 0 holds JDBC column 1.
     */
    private final String[] columnNames;

    /**
     * @param columnNames The names of all columns.
     * all other information are not supported in this implementation
     */
    public ColumnNameMetaData(final String[] columnNames) {
        super();
        // The array is stored by reference, not copied, so later changes by the caller show
        // through.
        this.columnNames = columnNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        // Wrapping is unsupported, so even this query throws rather than returning false.
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() throws SQLException {
        // The array length is the column count; an empty array reports zero columns.
        return columnNames.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoIncrement( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCaseSensitive( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSearchable(final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCurrency( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int isNullable( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSigned( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnDisplaySize( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnLabel( final int column ) throws SQLException {
        // JDBC columns are 1-based, so column 1 maps to index 0. With three names, column 4 reads
        // index 3 and throws ArrayIndexOutOfBoundsException, not SQLException.
        return columnNames[column-1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName( final int column ) throws SQLException {
        // Name and label are the same string. With names {"id","state"}, column 2 gives "state"
        // from both methods.
        return columnNames[column-1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemaName( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPrecision( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScale( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTableName( final int column ) throws SQLException {
        // Returns null for any column instead of throwing, so callers get no table rather than an
        // error.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCatalogName( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnType( final int column ) throws SQLException {
        // 0 is the value of java.sql.Types.NULL, returned for every column index, including
        // out-of-range ones.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnTypeName( final int column ) throws SQLException {
        // The type name is unsupported even though getColumnType answers.
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnly( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefinitelyWritable( final int column ) throws SQLException {
        throw new SQLException("unsupported method call");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnClassName( final int column ) throws SQLException {
        // No Java class name is known, so callers must derive value classes from the data itself.
        throw new SQLException("unsupported method call");
    }
}
