package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * InterBase specific behavior.
 */
public class DatabaseInterbase extends Database {

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getProcedures(Datasource datasource, String catalog) throws SQLException, ReportException {
        // A null datasource yields a null connection, and an empty procedure list is returned.
        // The connection belongs to the datasource and stays open.
        Connection con = datasource == null
                ? null
                : datasource.getConnection();
        if (con == null || con.isClosed()) {
            return DatabaseMetaDataFactory.createProcedures(new String[0], catalog);
        }

        DatabaseMetaData dmd = con.getMetaData();
        // Lists all procedures with any schema.
        return dmd.getProcedures(catalog, null, "%");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getProcedureColumns(Datasource datasource, String catalog, String schema, String proc) throws SQLException,
            ReportException {
        Connection con = datasource == null
                ? null
                : datasource.getConnection();
        if (con == null || con.isClosed()) {
            // Without a usable connection, an empty column list is returned instead of an
            // error.
            return DatabaseMetaDataFactory.createProcedureColumns(null, new String[0], new int[0], new int[0]);
        }

        DatabaseMetaData dmd = con.getMetaData();
        return dmd.getProcedureColumns(catalog, schema, proc, "%"); //$NON-NLS-1$
    }
}
