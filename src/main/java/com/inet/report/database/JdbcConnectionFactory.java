package com.inet.report.database;

import com.inet.report.Datasource;
import com.inet.report.ReportException;

import java.sql.Connection;

import javax.annotation.Nonnull;

/**
 * A data factory that gives the JDBC connection of a data source itself, instead of a connection opened from the
 * URL and the properties of the data source's configuration.
 */
public interface JdbcConnectionFactory
{
    /**
     * Returns the connection for the given data source.
     *
     * @param ds the data source that needs a connection
     * @return the connection
     * @throws ReportException if no connection can be given
     */
    @Nonnull
    Connection getConnection( Datasource ds ) throws ReportException;
}
