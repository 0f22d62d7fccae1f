package com.inet.classloader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver that forwards every call to a driver of the plugin class loader. The {@link DriverManager} only hands
 * out drivers whose class is visible from the class loader of the caller; this wrapper is loaded by the core class
 * loader and makes the wrapped driver visible to all callers.
 */
class DriverWrapper implements Driver
{

    private final Driver driver;

    /**
     * Create a wrapper.
     *
     * @param driver the driver to register
     */
    DriverWrapper( Driver driver )
    {
        this.driver = driver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection connect( String url, Properties info ) throws SQLException
    {
        return driver.connect( url, info );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsURL( String url ) throws SQLException
    {
        return driver.acceptsURL( url );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) throws SQLException
    {
        return driver.getPropertyInfo( url, info );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMajorVersion()
    {
        return driver.getMajorVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinorVersion()
    {
        return driver.getMinorVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean jdbcCompliant()
    {
        return driver.jdbcCompliant();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        return driver.getParentLogger();
    }

    /**
     * @return the name of the wrapped driver
     */
    @Override
    public String toString()
    {
        return driver.toString();
    }
}
