package com.inet.report;

import com.inet.report.database.ResultSetWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Database that reports every entry of the table list as type TABLE.
 */
public class TableListDatabase extends Database
{
    /**
     * Assumes the base result can be wrapped and that each row is an Object[] with at least 4
     * entries.
     */
    @Override
    protected ResultSet getTableList( Datasource datasource, String defsql ) throws SQLException, ReportException
    {
        ResultSet rs = super.getTableList( datasource, defsql );
        ResultSetWrapper wrs = new ResultSetWrapper( rs );
        List<?> originalCols = wrs.getRows();
        for( int i = 0; i < originalCols.size(); i++ )
        {
            Object[] col = (Object[])originalCols.get( i );
            // Changes the buffered rows in place, so the returned wrapper yields "TABLE" in every
            // row.
            col[3] = "TABLE"; // table type column
        }
        return wrs;
    }
}
