/*
 * Adapts the generic Database for Sunopsis: the constructor turns off ORDER BY, WHERE clause and
 * SQL-92 syntax in the configuration, and tables are listed from JDBC metadata for every schema
 * matching "%" with no table type filter.
 */
package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wrapper for the Sunopsis database.
 *
 */
public class DatabaseSunopsis extends Database {

    private static final long serialVersionUID = 5937350639435778699L;

    /**
     * Creates a new Database implementation.
     */
    public DatabaseSunopsis() {
        getConfiguration().setUseOrderBy( false, false );
        getConfiguration().setUseWhereClause( false, false );
        getConfiguration().setUseSQL92syntax( false, false, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource ds, String catalog ) throws SQLException, ReportException {
        return ds.getConnection().getMetaData().getTables( catalog, "%", "%", null );
    }
}
