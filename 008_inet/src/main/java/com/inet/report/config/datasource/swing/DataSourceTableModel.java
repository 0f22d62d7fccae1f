package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverWidget;
import com.inet.report.config.datasource.widget.WidgetRegistry;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

/**
 * TableModel to display the data source configurations.
 */
public class DataSourceTableModel extends DefaultTableModel implements DataSourceConfigurationChangeListener {

    /**
     * Filled only by reload. The list index is the table row.
     */
    private ArrayList configurations = new ArrayList();

    private final int configurationType;

    // if true filter by the URL and do not show DataSourceConfiguration templates.
    private final boolean hideTemplates;

    /**
     * Create a table model for the DataSourceConfiguration overview.
     * 
     * @param configurationType The types of the configurations.
     * @param hideTemplates If true hide any template DataSourceConfiguration.
     */
    public DataSourceTableModel( int configurationType, boolean hideTemplates )
    {
        this.configurationType = configurationType;
        this.hideTemplates = hideTemplates;

        // Filled before registering, so events never see an empty list.
        reload();
        DataSourceConfigurationManager.addDataSourceConfigurationListener( this );
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount()
    {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnName( int columnIndex )
    {
        switch( columnIndex )
        {
            case 0:
                return Resources.getString( "property_name" ); //$NON-NLS-1$
            case 1:
                return Resources.getString( "driver" ); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount()
    {
        return configurations == null ? 0 : configurations.size();
    }

    /**
     * Get the DataSourceConfiguration that are displayed in the table.
     * 
     * @param row display row
     * @return the configuration if the row is not negative and smaller than getRowCount(), else null.
     */
    public DataSourceConfiguration getConfiguration( int row )
    {
        // A row of -1, as for no selection, yields null instead of an exception.
        if( row < 0 || row >= configurations.size() )
        {
            return null;
        }
        return ( DataSourceConfiguration )configurations.get( row );
    }

    /**
     * Get all displayed data source configurations.
     *
     * @return Configurations.
     */
    DataSourceConfiguration[] getConfigurations()
    {
        return ( DataSourceConfiguration[] )configurations.toArray( new DataSourceConfiguration[configurations.size()] );
    }

    /**
     * Get the display row of the DataSourceConfiguration in the table.
     * 
     * @param configuration needed to find the row.
     * @return the row of the configuration, or -1 if it is not displayed.
     */
    public int indexOf( DataSourceConfiguration configuration )
    {
        for( int i = 0; i < configurations.size(); i++ )
        {
            // Identity, not equals: only the same instance the manager handed out matches a row.
            if( configurations.get( i ) == configuration )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        // Unlike getConfiguration, there is no bounds check, so an invalid rowIndex throws from
        // ArrayList.get.
        DataSourceConfiguration element = ( DataSourceConfiguration )configurations.get( rowIndex );
        switch( columnIndex )
        {
            case 0:
                return element.getConfigurationName();
            case 1:
                DriverWidget dw = WidgetRegistry.getDriverWidget( element );
                if( dw == null )
                {
                    // A configuration with no registered driver widget shows an empty driver cell.
                    return ""; //$NON-NLS-1$
                }
                return dw.getDisplayName();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCellEditable( int rowIndex, int columnIndex )
    {
        // no one has access
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChanged( DataSourceConfiguration dataSourceConfiguration, String name, String oldValue, String newValue )
    {
        // Only displayed configurations trigger a reload. The update event covers all rows between
        // the row index found before reloading and the one found after it.
        int indexOf = indexOf( dataSourceConfiguration );
        if( indexOf >= 0 )
        {
            reload();
            int newIndex = indexOf( dataSourceConfiguration );
            if( newIndex < 0 )
            {
                newIndex = indexOf;
            }
            fireTableRowsUpdated( Math.min( indexOf, newIndex ), Math.max( indexOf, newIndex ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addedDataSourceConfiguration( DataSourceConfiguration dataSourceConfiguration )
    {
        // Reload first so the index is the new configuration's position in the freshly sorted
        // list. If it is filtered out as a template or has another type, no event is fired.
        reload();
        int indexOf = indexOf( dataSourceConfiguration );
        if( indexOf >= 0 )
        {
            fireTableRowsInserted( indexOf, indexOf );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removedDataSourceConfiguration( DataSourceConfiguration dataSourceConfiguration )
    {
        int indexOf = indexOf( dataSourceConfiguration );
        reload();
        if( indexOf >= 0 )
        {
            // The index was taken before the reload, because afterwards the removed configuration
            // is no longer in the list.
            fireTableRowsDeleted( indexOf, indexOf );
        }
    }

    /**
     * reload all displayed configurations.
     */
    private void reload()
    {
        DataSourceConfiguration[] dataSourceConfigurations = DataSourceConfigurationManager.getDataSourceConfigurations( configurationType );
        // The manager's array is sorted in place by the configurations' natural ordering, so row
        // order is the same after every reload.
        Arrays.sort( dataSourceConfigurations );
        configurations.clear();
        for( int i = 0; i < dataSourceConfigurations.length; i++ )
        {
            // skip template DataSourceConfigurations if requested
            String url = dataSourceConfigurations[i].getUrl();
            if( !hideTemplates )
            {
                configurations.add( dataSourceConfigurations[i] );
            }
            else
            {
                // filter out URLs with the placeholders {0}, {1} or {2}
                if( !url.contains( "{0}" ) && !url.contains( "{1}" ) && !url.contains( "{2}" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                {
                    configurations.add( dataSourceConfigurations[i] );
                }
            }
        }
    }
}
