package com.inet.report.config.datasource;

import com.inet.report.ReportException;

/**
 * Contract for a place that saves, lists and removes data source configurations. Every operation
 * may fail with ReportException.
 */
public interface DataSourceConfigurationStore
{

    /**
     * Save a data source configuration in the store.
     *
     * @param config the configuration to save
     * @throws ReportException
     */
    void save( DataSourceConfiguration config ) throws ReportException;

    /**
     * @return all configurations from the store.
     */
    DataSourceConfiguration[] loadAll() throws ReportException;

    /**
     * Remove the configuration from the store.
     *
     * @param value the value to remove
     */
    void remove( DataSourceConfiguration value ) throws ReportException;
}
