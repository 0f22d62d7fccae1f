package com.inet.report.pool;

import com.inet.report.ReportException;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A connection pool is a list of entries or object pool from which connection and other objects can be obtained by
 * clients and returned at a later time.
 *
 */
public interface ConnectionPool
{
    /**
     * Returns a connection with a specified JDBC driver, database (URL) and informations (properties) from the pool. If
     * a free (idle) connection with the specified data exist, it is returned. Else a new connection is opened or a new
     * ReportException is thrown if the maximum connection number is reached.
     *
     * @param driverClass the Class name of the JDBC driver, if null the driver is searched by the database URL
     * @param url the database URL to open the connection
     * @param info the database informations
     * @return a PoolConnection with the specified data
     * @throws java.sql.SQLException the new connection cannot be created
     * @throws ReportException wrong connection data
     */
    PoolConnection getConnection( String driverClass, String url, Properties info )
        throws SQLException, ReportException;

    /**
     * Close all elements in the pool.
     */
    void shutdown();
}
