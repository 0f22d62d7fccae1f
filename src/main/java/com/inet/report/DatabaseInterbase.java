package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Database class contains all database dependent functions and identifiers for certain Interbase Database versions.
 */
public class DatabaseInterbase extends Database {

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getProcedures( final Datasource ds, String o ) throws SQLException, ReportException {
        // A null data source or a missing or closed connection gives an empty result instead of an
        // exception.
        final Connection con = ds == null ? null : ds.getConnection();
        if( con == null || con.isClosed() ) {
            // return an empty result set
            return DatabaseMetaDataFactory.getProcedures( new String[0], o );
        } else {
            DatabaseMetaData databaseMetaData = con.getMetaData();
            // The first argument is passed as the catalog, and the "%" pattern matches every
            // procedure name.
            return databaseMetaData.getProcedures( o, null, "%" ); // may not contain the schema pattern !
        }
    }

    /**
     * Before the JDBC call, check always if the Connection is not null or closed. {@inheritDoc}
     */
    @Override
    public ResultSet getProcedureColumns( final Datasource ds, String o, String i, String c ) throws SQLException, ReportException {
        final Connection con = ds == null ? null : ds.getConnection();
        // The same guard as getProcedures. Here it gives a column result with no rows.
        if( con == null || con.isClosed() ) {
            // return = a result set column without rows
            return DatabaseMetaDataFactory.getProcedureColumns( null, new String[0], new int[0], new int[0] );
        } else {
            DatabaseMetaData databaseMetaData = con.getMetaData();
            // The "%" pattern matches every column of the selected procedures.
            return databaseMetaData.getProcedureColumns( o, i, c, "%" );
        }
    }
}
