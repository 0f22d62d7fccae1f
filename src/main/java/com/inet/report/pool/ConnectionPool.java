package com.inet.report.pool;

import com.inet.report.ReportException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * <code>ConnectionPool</code> is an interface for connection pool implementation.
 */
public interface ConnectionPool
{

    /**
     * Getting a <code>Connection</code> for the specified dataSource (defined by a driver name, an url and properties).
     *
     * @param driverName The driver class name.
     * @param url The url used for connection.
     * @param props The properties for the connection.
     * @return The opened connection.
     * @throws SQLException It's thrown when <code>InternalPoolManager.getConnection()</code> was not possible.
     * @throws ReportException It's thrown when <code>InternalPoolManager.getConnection()</code> was not possible.
     */
    Connection getConnection( String driverName, String url, Properties props ) throws SQLException, ReportException;

    /**
     * Sets the time after which unused pooled connections are closed.
     *
     * @param seconds
     *            the timeout in seconds.
     */
    void setPoolTimeout( int seconds );

    /**
     * Gets the time after which unused pooled connections are closed.
     *
     * @return the timeout in seconds.
     */
    int getPoolTimeout();

    /**
     * Sets the maximum connecion count to each data source.
     *
     * @param count
     *            the maximum connection count to the same data source.
     */
    void setMaxConnectionCount( int count );

    /**
     * Gets the maximum connecion count to each data source.
     *
     * @return the maximum connection count to the same data source.
     */
    int getMaxConnectionCount();

    /**
     * Sets the login timeout in seconds.
     *
     * @param timeout
     *            the login timeout in seconds.
     */
    void setLoginTimeout( int timeout );

    /**
     * Gets the login timeout in seconds.
     *
     * @return the login timeout in seconds.
     */
    int getLoginTimeout();

    /**
     * Shuts down the inner structures created by the connection pool.
     */
    void shutdown();

}
