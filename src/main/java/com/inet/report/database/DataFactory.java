package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.database.sql.SqlSyntax;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Interface to implement for any data source.
 * @see BaseDataFactory
 */
@PublicApi
public interface DataFactory extends Serializable
{
    /**
     * Returns whether the report data is loaded per report instance.
     *
     * @return <code>true</code> if the {@link DataFactory} wants to do the record loading
     *         with {@link #fetchData(Engine, FetchTables, DataCollector)}.
     */
    boolean getReportDataPerInstance();

    /**
     * Gets the data of a table source.
     *
     * @param ts The table source that specifies which table to use.
     * @return the record data
     * @throws ReportException to specify what exception should be shown to the user.
     */
    @Nonnull
    TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException;

    /**
     * Gets information for all tables and views in a given Datasource .
     *
     * @param datasource the datasource connection (may be shared between threads)
     * @param schema schema
     * @return a map of all found records with the keys of the table qualified names.
     * @throws ReportException in case of problems.
     */
    @Nonnull
    Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource datasource,
                                                      String schema ) throws ReportException;

    /**
     * Gets information for all fields for a given table source.
     *
     * @param tableSource the table source to get the columns for
     * @return a list of all columns in the given table
     * @throws ReportException in case of problems.
     */
    @Nonnull
    List<ColumnInfo> getColumns( @Nonnull TableSource tableSource ) throws ReportException;

    /**
     * Sets the configuration of this factory.
     *
     * @param configuration the configuration for this {@link DataFactory}
     */
    void setConfiguration( @Nonnull DatabaseConfiguration configuration );

    /**
     * Returns the configuration of this factory.
     *
     * @return the configuration.
     */
    DatabaseConfiguration getConfiguration();

    /**
     * Loads the data of the given tables into the collector.
     *
     * @param engine the current Engine
     * @param fetchTables the tables that needs to be read
     * @param dataCollector the collector of all data
     * @throws ReportException in case of problems.
     */
    void fetchData( @Nonnull Engine engine, @Nonnull FetchTables fetchTables, @Nonnull DataCollector dataCollector )
                    throws ReportException;

    /**
     * Returns the version of the driver or library behind this factory.
     *
     * @return the implementation version of the factory's package, or an empty string if it is not known
     */
    @Nonnull
    default String getVersion() {
        Package pack = getClass().getPackage();
        String version = pack != null ? pack.getImplementationVersion() : null;
        return version != null ? version : "";
    }

    /**
     * Returns whether table sources of this factory may be user commands (type command).
     *
     * @return true if commands are supported
     */
    default boolean supportsCommands() {
        return false;
    }

    /**
     * Returns the syntax to check and build commands of this factory.
     *
     * @return the syntax, or null if this factory has no command syntax
     */
    default SqlSyntax getSqlSyntax() {
        return this instanceof SqlSyntax ? (SqlSyntax)this : null;
    }
}
