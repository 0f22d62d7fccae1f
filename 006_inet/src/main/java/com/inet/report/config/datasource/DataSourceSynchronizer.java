package com.inet.report.config.datasource;

import com.inet.annotations.JsonData;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;

/**
 * Reloads the data source configurations when a reload event is received.
 */
class DataSourceSynchronizer implements PersistenceListener<DataSourceSynchronizer.DataSourceReloadEvent>
{
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void eventReceived(DataSourceReloadEvent event)
    {
        // Every event triggers the same full reload, because the event carries no data.
        handleReload( event );
    }

    /**
     * Reloads the data source configurations.
     * @param event the received event
     */
    public void handleReload( DataSourceReloadEvent event )
    {
        // Reloads all application configurations, whatever the event.
        DataSourceConfigurationManager.loadApplicationConfigurations();
    }
    
    /**
     * Announce that the datasources are reloaded.
     */
    static void sendReloadEvent(){
        // The event class has no fields, so receivers can only learn that a reload is due.
        Persistence.getInstance().sendEvent(new DataSourceReloadEvent());
    }
    
    /**
     * An event that can be sent to notify about data source changes.
     *
     */
    @JsonData
    static class DataSourceReloadEvent {
        
    }
}
