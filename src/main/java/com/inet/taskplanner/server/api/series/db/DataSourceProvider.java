package com.inet.taskplanner.server.api.series.db;

import java.sql.Connection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An extension that offers database connections to the database series. Registered with
 * <code>ServerPluginManager.register( DataSourceProvider.class, provider )</code>.
 */
public interface DataSourceProvider
{
    /**
     * @return the names of the data sources the current user may use
     */
    @Nonnull
    List<String> getDataSourceNames();

    /**
     * @param name the name of a data source
     * @return a new connection; the caller closes it
     */
    @Nonnull
    Connection getConnection( String name );
}
