package com.inet.report.config.datasource;

import java.util.EventListener;

/**
 * Is told when data source configurations are added, removed or changed, for example to drop the cached reports that
 * read from a changed data source. Listeners are added with
 * <code>DataSourceConfigurationManager.addDataSourceConfigurationListener</code>.
 */
public interface DataSourceConfigurationChangeListener extends EventListener
{
    /**
     * A data source configuration was added.
     *
     * @param dsc the new configuration
     */
    void addedDataSourceConfiguration( DataSourceConfiguration dsc );

    /**
     * A data source configuration was removed.
     *
     * @param dsc the removed configuration
     */
    void removedDataSourceConfiguration( DataSourceConfiguration dsc );

    /**
     * A property of a data source configuration was changed.
     *
     * @param dsc the changed configuration
     * @param property the name of the property
     * @param oldValue the value before, null if the property was not set
     * @param newValue the new value, null if the property was removed
     */
    void propertyChanged( DataSourceConfiguration dsc, String property, String oldValue, String newValue );
}
