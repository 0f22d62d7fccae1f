package com.inet.report.database;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * Information for a field in a table
 *
 * @see DataFactory#getColumns(TableSource)
 */
@PublicApi
public class ColumnInfo
{
    /**
     * All fields are final, so an instance never changes after construction.
     */
    @Nonnull
    private final String name;

    private final int dataType;

    private final int columnType;

    private final int sqlType;

    private final int scale;

    /**
     * Create a simple {@link ColumnInfo} with just name and dataType
     *
     * @param name the name of this field
     * @param dataType the data type of this field (see {@link com.inet.report.Field}).
     */
    public ColumnInfo( @Nonnull String name, int dataType )
    {
        // Leaves sql type and scale at 0. JdbcData builds its columns this way, so those columns
        // report 0 for both.
        this( name, dataType, 3, 0, 0 );
    }

    /**
     * @param name the name of the column
     * @param dataType the data type of this field (see {@link com.inet.report.Field}).
     * @param columnType the column type
     * @param sqlType the sql type (see {@link Types})
     * @param scale the scale of the value
     */
    public ColumnInfo( @Nonnull String name, int dataType, int columnType, int sqlType, int scale )
    {
        this.name = name;
        this.dataType = dataType;
        this.columnType = columnType;
        this.sqlType = sqlType;
        this.scale = scale;
    }

    /**
     * @return the name of the column
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * @return the data type of this field (see {@link com.inet.report.Field}).
     */
    public int getDataType()
    {
        return dataType;
    }

    /**
     * @return the column type
     */
    public int getColumnType()
    {
        return columnType;
    }

    /**
     * @return the sql type (see {@link Types})
     */
    public int getSqlType()
    {
        return sqlType;
    }

    /**
     * @return the scale of the value
     */
    public int getScale()
    {
        return scale;
    }

}
