package com.inet.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Special database support for database procedures.
 */
public class ProcedureDatabase extends Database {

    @Override
    public ResultSet getProcedures2( Datasource datasource, String catalog ) throws SQLException, ReportException {
        // A null datasource gives a null connection. The connection stays open, because the
        // returned result set is read from it.
        Connection con = datasource == null ? null : datasource.getConnection();
        if( con != null && !con.isClosed() ) {
            return con.getMetaData().getProcedures( catalog, null, "%" );
        }
        // Without an open connection, an empty result set is returned instead of an error.
        return DatabaseMetaDataFactory.createProceduresResultSet( new String[0], catalog );
    }

    @Override
    public ResultSet getProcedureColumns2( Datasource datasource, String catalog, String schema, String procedure ) throws SQLException, ReportException {
        Connection con = datasource == null ? null : datasource.getConnection();
        if( con != null && !con.isClosed() ) {
            // all columns of the procedure
            return con.getMetaData().getProcedureColumns( catalog, schema, procedure, "%" );
        }
        return DatabaseMetaDataFactory.createProcedureColumnsResultSet( null, new String[0], new int[0], new int[0] );
    }
}
