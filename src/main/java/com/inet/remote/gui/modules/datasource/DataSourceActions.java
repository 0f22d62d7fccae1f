package com.inet.remote.gui.modules.datasource;

import com.inet.report.config.datasource.DataSourceConfiguration;

/**
 * Actions of a data source configuration pane.
 */
public interface DataSourceActions {

    /**
     * Validates the current connection settings.
     */
    public void validateConnection();

    /**
     * Apply a configuration that was edited by the user.
     * 
     * @param newConfig The new configuration.
     */
    public void applyConfiguration( DataSourceConfiguration newConfig );
}
