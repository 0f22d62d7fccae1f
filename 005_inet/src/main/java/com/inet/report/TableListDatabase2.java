package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database that reads the table list with {@link DatabaseMetaData#getTables} over all schemas.
 */
public class TableListDatabase2 extends Database {
    
    /**
     * Constructor.
     */
    public TableListDatabase2() {
        // All query, join and SQL options are switched off for this database type.
        getConfiguration().setQueryOptions(false, false);
        getConfiguration().setJoinOptions(false, false);
        getConfiguration().setSqlOptions(false, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet queryTables(final Datasource datasource, String hint) throws SQLException, ReportException{
        // The connection stays open so that the caller can still read the returned result set.
        Connection con = datasource.getConnection();
        DatabaseMetaData meta = con.getMetaData();
        // The hint is used as the catalog; "%" for schema and table matches every schema and
        // table, and null types returns all table types.
        return meta.getTables(hint, "%", "%", null);
    }

}
