package com.inet.report.config.datasource;

import com.inet.report.ReportException;

/**
 * Interface for a class that provides persistence for
 * {@link DataSourceConfiguration} objects.
 */
public interface DataSourceConfigurationStore {

    /**
     * Stores the given DataSourceConfiguration.
     * 
     * @param dataSourceConfig the configuration to store
     * @throws ReportException if storing fails
     */
    public void storeDataSorceConfiguration( DataSourceConfiguration dataSourceConfig ) throws ReportException;

    /**
     * Reads the stored DataSourceConfigurations.
     * 
     * @return an array of the stored DataSourceConfigurations
     * @throws ReportException if reading fails
     */
    public DataSourceConfiguration[] readDataSourceConfiguration() throws ReportException;

    /**
     * Remove the given {@link DataSourceConfiguration} from the storage.
     * 
     * @param dsc2remove the configuration to remove
     * @throws ReportException if removing fails
     */
    public void remove( DataSourceConfiguration dsc2remove ) throws ReportException;
}
