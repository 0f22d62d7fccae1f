package com.inet.report.database;

import java.sql.ResultSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Generic table data. This class can be used for special JDBC like data sources.
 */
public class TableData
{

    /**
     * Either a SimpleResultSet built here or a result set supplied by the caller. It is handed out
     * as is by getData.
     */
    private final ResultSet rs;

    /**
     * @param columnNames column names
     * @param rows rows
     */
    public TableData( String[] columnNames, Object[][] rows )
    {
        SimpleResultSet rs = new SimpleResultSet( columnNames );
        for( int i = 0; i < rows.length; i++ )
        {
            rs.addRow( rows[i] );
        }
        this.rs = rs;
    }

    /**
     * @param columnNames column names
     * @param rows rows
     */
    public TableData( String[] columnNames, List<Object[]> rows )
    {
        rs = new SimpleResultSet( columnNames, rows );
    }

    /**
     * @param columnNames column names
     * @param rows rows
     */
    public TableData( List<String> columnNames, List<Object[]> rows )
    {
        rs = new SimpleResultSet( columnNames, rows );
    }

    /**
     * @param rs resultset of the data
     */
    public TableData( @Nonnull ResultSet rs )
    {
        this.rs = rs;
    }

    /**
     * Returns the data
     *
     * @return data
     */
    @Nonnull
    public ResultSet getData()
    {
        return rs;
    }

}
