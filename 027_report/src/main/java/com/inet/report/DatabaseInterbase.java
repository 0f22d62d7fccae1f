/*
 * Interbase overrides of the procedure metadata lookups. Both call the connection's
 * DatabaseMetaData directly, passing "%" as the last pattern, which matches all names.
 */
package com.inet.report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *  Interbase database specifics.
 *
 */
public class DatabaseInterbase extends Database {

    /**
     * @see com.inet.report.Database#getProcedures(java.sql.Connection, java.lang.String)
     */
    @Override
    public ResultSet getProcedures(Connection con, String catalog) throws SQLException {
        // Passes null as the schema pattern, so schemas are not used to narrow the search.
        ResultSet rs = con.getMetaData().getProcedures(catalog,null,"%");
        return rs;
    }

    /**
     * @see com.inet.report.Database#getProcedureColumns(java.sql.Connection, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ResultSet getProcedureColumns(Connection con, String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        ResultSet rs =  con.getMetaData().getProcedureColumns(catalog,schemaPattern,procedureNamePattern,"%");
        return rs;
    }

}
