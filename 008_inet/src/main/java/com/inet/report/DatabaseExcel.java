package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <P>
 * Database class for MS Excel data sources.
 * </P>
 */
public class DatabaseExcel extends Database
{
    /**
     * {@inheritDoc}
     */
    public ResultSet getTables( Datasource datasource, String pattern ) throws SQLException, ReportException
    {
        ResultSet tableInfo = super.getTables( datasource, pattern );
        //set the table type of every row to "TABLE"
        DatabaseMetaDataFactory.SimpleResultSet tableInfoWrapper = new DatabaseMetaDataFactory.SimpleResultSet( tableInfo );
        while( tableInfoWrapper.next() )
        {
            // Column 4 of a JDBC getTables result is TABLE_TYPE. Every row gets "TABLE".
            tableInfoWrapper.setValue( "TABLE", 4 );
        }
        // Rewound so the caller reads from the first row.
        tableInfoWrapper.beforeFirst();
        return tableInfoWrapper;
    }
}
