/*
 * A read-only JDBC ResultSetMetaData that describes columns only by name. The count, name and
 * label come from the array passed in, and getColumnType answers 0 for every column. Every other
 * method, including unwrap and isWrapperFor, throws SQLException, so a caller that needs types,
 * precision or table names gets an exception instead of a default.
 */
package com.inet.report.database.rs;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * SimpleResultSetMetaData that only knows the column names.
 *
 */
public class SimpleResultSetMetaData implements ResultSetMetaData
{

    /**
     * Array index 0 holds column 1, following the one-based column numbering of JDBC.
     */
    private final String[] columns;

    /**
     * @param columns the column names
     */
    public SimpleResultSetMetaData( String[] columns )
    {
        // The caller's array reference is kept without a copy, so later changes to that array show
        // up in the names returned here. A null array makes every lookup fail with
        // NullPointerException.
        this.columns = columns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        // This throws instead of returning false, so generic code that probes for wrapped
        // interfaces gets an exception.
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() throws SQLException
    {
        // The count is simply the array length. An empty array reports 0 columns, and any name
        // lookup on it then fails.
        return columns.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoIncrement( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCaseSensitive( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSearchable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCurrency( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int isNullable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSigned( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnDisplaySize( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnLabel( int column ) throws SQLException
    {
        // The label is the same string as the name, because no separate labels exist. Column
        // numbers are one-based: with names {"a","b"}, column 1 gives "a", and column 3 or column
        // 0 throws ArrayIndexOutOfBoundsException rather than SQLException.
        return columns[column - 1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName( int column ) throws SQLException
    {
        return columns[column - 1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemaName( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPrecision( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScale( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTableName( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCatalogName( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnType( int column ) throws SQLException
    {
        // Unlike the other detail methods, this never throws. It returns 0 for any column number,
        // even one past the end of the array.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnTypeName( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnly( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefinitelyWritable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnClassName( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }
}
