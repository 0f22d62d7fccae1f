package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseExcel extends Database {

    /**
     * getTables
     * @param datasource
     *            DataSource
     * @param pattern
     *            String
     * @return ResultSet
     * @throws SQLException
     *             SQLException
     * @throws ReportException
     * @see com.inet.report.Database#getTables(com.inet.report.Datasource, java.lang.String)
     */
    @Override
    public ResultSet getTables( Datasource datasource, String pattern ) throws SQLException, ReportException {
        ResultSet rs = super.getTables( datasource, pattern );

        DatabaseMetaDataFactory.ResultSetReader rsr = new DatabaseMetaDataFactory.ResultSetReader( rs );
        while( rsr.next() ) {
            // Column 4 of a JDBC getTables result is TABLE_TYPE; every entry is reported as
            // "TABLE".
            rsr.setColumnValue( "TABLE", 4 ); // table type
        }
        // Rewinds after the rewrite pass so callers iterate from the first row; the reader is
        // returned instead of the original result set.
        rsr.beforeFirst();
        return rsr;
    }
}
