package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class provides some properties of the Sunopsis Database.
 */
public class DatabaseSunopsis extends Database {
    /**
     * Creates a new instance and configures it for SUNOPSIS.
     */
    public DatabaseSunopsis() {
        // Statements for this database are built without ORDER BY, without WHERE, and without
        // SQL-92 syntax.
        configuration.setUseOrderBy( false, false );
        configuration.setUseWhereClause( false, false );
        configuration.setUseSQL92syntax( false, false, false );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#getTables(com.inet.report.Datasource, java.lang.String)
     */
    @Override
    public ResultSet getTables( final Datasource ds, final String catalog ) throws SQLException, ReportException {
        // Using "%" for schema and table lists every schema and table. A null types argument
        // includes all table types.
        ResultSet all = ds.getConnection().getMetaData().getTables( catalog, "%", "%", null );
        return all;
    }
}
