/*
 * Gives data source panes a connection test. validateConnection builds a temporary configuration
 * through a TemporaryDataSource bound to this pane, validates it, shows the outcome in a message
 * dialog and removes the temporary configuration again.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.swing.LocalizedMessages;
import com.inet.report.connection.TemporaryDataSource;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;

/**
 * Base class with common functionality.
 */
public abstract class DataSourceBase extends ContentPane implements DataSourceActions {

    private DataSourceConfiguration dataSourceConfig;
    /**
     * Created during field initialization with this pane, before any subclass constructor body
     * runs.
     */
    private final TemporaryDataSource connectionManager = new TemporaryDataSource( this );

    /**
     * {@inheritDoc}
     */
    public void validateConnection() {
        // Created before the try block, so an exception here goes to the caller and nothing is
        // removed.
        dataSourceConfig = connectionManager.createTemporaryConfiguration();

        try {
            dataSourceConfig.validate();
            String msg = LocalizedMessages.getInstance( ApplicationInstance.getActive().getLocale() ).getMsg( "dsc.connectionValid" );
            new MessageDialog( "", msg, 0 );
        } catch( Throwable e ) {
            // Failure shows the exception text in a dialog of type 2; success uses type 0 with the
            // localized message.
            new MessageDialog( "dsc.connectionInvalid", e.toString(), 2 );
        } finally {
            if( dataSourceConfig != null ) {
                connectionManager.removeTemporaryConfiguration();
            }
        }
    }

    /**
     * Apply a configuration that was edited by the user.
     * 
     * @param newConfig The new configuration.
     */
    public abstract void applyConfiguration( DataSourceConfiguration newConfig );

    /**
     * @return The manager for temporary connections.
     */
    protected TemporaryDataSource getConnectionManager() {
        return connectionManager;
    }

}
