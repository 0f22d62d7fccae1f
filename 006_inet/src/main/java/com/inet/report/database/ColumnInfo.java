package com.inet.report.database;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * Holds some table column information received from metadata.
 */
@PublicApi
public class ColumnInfo
{
    /**
     * All fields are final, so an instance does not change after construction.
     */
    @Nonnull
    private final String name;

    private final int dataType;

    private final int columnType;

    private final int sqlType;

    private final int scale;

    /**
     * Constructor with dact type and column type 3.
     *
     * @param name column name
     * @param dataType the data type from DataTypes
     */
    public ColumnInfo( @Nonnull String name, int dataType )
    {
        // Defaults are column type 3, sql type 0 and scale 0.
        this( name, dataType, 3, 0, 0 );
    }

    /**
     * Constructor.
     *
     * @param name name of column
     * @param dataType the data type from DataTypes
     * @param colType nullable, not nullable etc
     * @param sqlType sql type
     * @param scale scale information
     */
    public ColumnInfo( @Nonnull String name, int dataType, int colType, int sqlType, int scale )
    {
        // Values are stored as given, with no range or null checks.
        this.name = name;
        this.dataType = dataType;
        this.columnType = colType;
        this.sqlType = sqlType;
        this.scale = scale;
    }

    /**
     * @return the column name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * @return the data type of DataTypes
     */
    public int getDataType()
    {
        return dataType;
    }

    /**
     * @return the column type (nullable, not nullable etc)
     */
    public int getColumnType()
    {
        return columnType;
    }

    /**
     * @return the sql type
     */
    public int getSqlType()
    {
        return sqlType;
    }

    /**
     * @return the scale of the type
     */
    public int getScale()
    {
        return scale;
    }
}
