package com.inet.report;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class is needed to provide the functionality to build a correct query for <code>SunOpsis</code>. Otherwise the
 * default class <code>DataBase</code> is used.
 * 
 */
public class DatabaseSunopsis extends Database {

    /**
     * create a sunopsis database object and disable not working features.
     */
    public DatabaseSunopsis() {
        // ORDER BY, WHERE and SQL92 joins are switched off for this database.
        configuration.setUseOrderBy( false, false );
        configuration.setUseWhereClause( false, false );
        configuration.setUseSQL92syntax( false, false, false );
    }

    /**
     * Get a list of tables of this datasource.
     * 
     * @param datasource the datasource
     * @param serverCatalog return only table names on this catalog
     * @return the result set
     * @throws SQLException if an error occurs
     * @throws ReportException if the database driver not supports a required method
     */
    @Override
    public ResultSet getTables( final Datasource datasource, final String serverCatalog ) throws SQLException,
            ReportException {
        // Schema pattern "%" lists tables in every schema of the catalog; the null types argument
        // requests all table types.
        return datasource.getConnection().getMetaData().getTables( serverCatalog, "%", "%", null );
    }

}
