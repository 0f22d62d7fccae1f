package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ETL, SunOopsis Agent.
 */
public class DatabaseSunopsis extends Database {

    private static final long serialVersionUID = 5937350639435778699L;

    /**
     * creates a new <code>Database Sunopsis</code> Object.
     * It makes sure that SQL92 is always disabled.
     */
    public DatabaseSunopsis() {
        super();

        // ORDER BY, WHERE and SQL92 syntax are all turned off, so queries stay plain.
        configuration.setUseOrderBy(false, false);
        configuration.setUseWhereClause(false, false);
        configuration.setUseSQL92syntax(false, false, false);
    }

    /**
     * Get the list of tables.
     *
     * @see com.inet.report.Database#getTables(com.inet.report.Datasource, java.lang.String)
     */
    @Override
    public ResultSet getTables(Datasource datasource, String schemaPattern) throws SQLException, ReportException {
        // The schema pattern is passed as the catalog argument, and every schema and table is
        // matched.
        return datasource.getConnection().getMetaData().getTables(schemaPattern, "%", "%", null);
    }
}
