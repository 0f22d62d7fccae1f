package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;

import java.util.Arrays;
import java.util.List;

import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.table.TableModel;

/**
 * Table model which fetches its values from the {@link com.inet.report.config.datasource.DataSourceConfigurationManager}.
 */
public class DataSourceTableModel implements TableModel {

    /**
     * Snapshot of the scope's configurations; row indices refer to it until the next refresh().
     */
    private List<DataSourceConfiguration> configurations;

    private final MessageBundle messages;

    private final int scope;

    private final DriverStyleRegistry widgetFactory;

    /**
     * Constructor
     *
     * @param scope scope for which this model will hold the values.
     * @param messages message bundle
     * @param widgetFactory driver widget registry
     */
    DataSourceTableModel( int scope, MessageBundle messages, DriverStyleRegistry widgetFactory ) {
        this.scope = scope;
        this.messages = messages;
        this.widgetFactory = widgetFactory;
        refresh();
    }

    /**
     * Changes are never announced here; after refresh() the wrapping model has to fire the update
     * itself.
     */
    @Override
    public void addTableModelListener( TableModelListener arg0 ) {
    }

    @Override
    public Class<?> getColumnClass( int column ) {
        return String.class;
    }

    @Override
    public int getColumnCount() {
        // Column 0 holds the configuration name, column 1 the display name of the best matching
        // driver; any other index gets the "Unknown" message as its header.
        return 2;
    }

    @Override
    public String getColumnName( int column ) {
        switch( column ) {
            case 0:
                return messages.getMsg( "property_name" );
            case 1:
                return messages.getMsg( "driver" );
        }
        return messages.getMsg( "Unknown" );
    }

    @Override
    public int getRowCount() {
        return configurations.size();
    }

    /**
     * Like {@link #getValueAt(int, int)}, but returns the unchanged configuration name for column 0.
     *
     * @param column the column
     * @param row the row
     * @return the value
     */
    public Object getValue( int column, int row ) {
        // Raw name for lookups: "a<b>" stays "a<b>" here, while getValueAt gives "a[b]".
        if( column == 0 ) {
            return configurations.get( row ).getConfigurationName();
        }
        return getValueAt( column, row );
    }

    @Override
    public Object getValueAt( int column, int row ) {
        DataSourceConfiguration dcs = configurations.get( row );

        if( column == 0 ) {
            // escape < and > signs
            return dcs.getConfigurationName().replaceAll( "<", "[" ).replaceAll( ">", "]" );
        } else {
            // A configuration with no matching driver shows an empty cell.
            DriverStyle factory = this.widgetFactory.findBestDriver( dcs );
            if( factory == null ) {
                return "";
            }
            return factory.getDisplayName();
        }
    }

    @Override
    public void removeTableModelListener( TableModelListener arg0 ) {
    }

    /**
     * Reloads the values for the current scope.
     */
    public void refresh() {
        // Replaces the list with a fixed-size view of the array the manager returns for this
        // scope.
        configurations = Arrays.asList( DataSourceConfigurationManager.getDataSourceConfigurations( scope ));
    }
}
