/*
 * Keeps a sorted, optionally filtered copy of the data source configurations of one scope and
 * presents it as a read-only two-column table of name and driver. The constructor loads the list
 * and registers the model with DataSourceConfigurationManager. That manager's add, remove and
 * property-change callbacks rebuild the whole list through reload, then fire row events computed
 * from the indexes before and after the reload. Rows are matched by identity, so a configuration
 * counts as present only if it is the same object the manager returned.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

/**
 * Table model listing the data source configurations of one scope
 *
 */
public class DataSourceTableModel extends DefaultTableModel implements DataSourceConfigurationChangeListener
{
    private DialogUtils dialogUtils = DialogUtils.getInstance( Locale.getDefault() );
    
    /**
     * Rebuilt in place by reload; row indexes refer to positions in this list, in sorted order.
     */
    private ArrayList<DataSourceConfiguration> configurations = new ArrayList<DataSourceConfiguration>();
    
    private final int configurationScope;
    /**
     * When true, configurations whose URL contains {0}, {1} or {2} are left out.
     */
    private final boolean filterTemplates;
    
    /**
     * Constructor
     * 
     * @param configurationScope the scope of configuration (temp, user or system)
     * @param filterTemplates true if configurations with template-url has to be filtered out
     */     
    public DataSourceTableModel(int configurationScope, boolean filterTemplates)
    {
        super();
        this.configurationScope = configurationScope;
        this.filterTemplates = filterTemplates;
        reload();
        
        // Registered after the first reload, so the list is already loaded when the first callback
        // arrives.
        DataSourceConfigurationManager.addDataSourceConfigurationListener(this);
    }

    /**
     * {@inheritDoc}
     * @return the column Count (2)
     */
    @Override
    public int getColumnCount()
    {
        return 2;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName(int column)
    {
        switch(column)
        {
        case 0:
            return dialogUtils.getMsg("property_name");
        case 1:
            return dialogUtils.getMsg("driver");
        }
        // Any column index other than 0 and 1 has no name.
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        if(configurations == null)
        {
            return 0;
        }
        return configurations.size();
    }
    
    /**
     * Gets the data source configuration at position row
     * 
     * @param row the row
     * @return the requested DataSourceConfiguration or null
     */
    public DataSourceConfiguration getConfigurationAt(int row)
    {
        // Out-of-range rows, including -1, give null instead of throwing.
        if(row >= 0 && row < configurations.size())
        {
            return configurations.get(row);
        }
        return null;
    }
    
    /**
     * Gets the array of all configurations
     * configurations are sorted
     * @return the (sorted) configuration array
     */
    DataSourceConfiguration[] getConfigurationArray()
    {
        // Returns a new array in list order; replacing its elements does not change the model.
        return configurations.toArray(new DataSourceConfiguration[configurations.size()]);
    }
    
    /**
     * gets the index of a DataSourceConfiguration
     * 
     * @param configuration the DataSourceConfiguration
     * @return the index, -1 if the configuration is not in the list of configurations
     */
    public int indexOfConfiguration(DataSourceConfiguration configuration)
    {
        for(int i=0;i<configurations.size();i++)
        {
            // Identity comparison: an equal but distinct configuration object is not found.
            if(configurations.get(i)== configuration)
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        // A row outside the list throws here, unlike in getConfigurationAt.
        DataSourceConfiguration configuration = configurations.get(rowIndex);
        switch(columnIndex)
        {
        case 0:
            return configuration.getConfigurationName();
        case 1:
            // Column 1 prefers the display name of a matching driver style sheet, then the driver
            // class name, then the database class name, and finally an empty string.
            DriverStyleSheet driverStylesheetByDataSourceConfiguration =
                DriverStyleSheetFactory.getInstance(Locale.getDefault()).getDriverStylesheetByDataSourceConfiguration(configuration);
            if(driverStylesheetByDataSourceConfiguration == null)
            {
                String driverClassname = configuration.getDriverClassname();
                if(driverClassname != null && driverClassname.length() > 0)
                {
                    return driverClassname;
                }
                else
                {
                    String databaseClassname = configuration.getDatabaseClassname();
                    if(databaseClassname != null && databaseClassname.length() > 0)
                    {
                        return databaseClassname;
                    }
                    return "";
                }
            }
            return driverStylesheetByDataSourceConfiguration.getDisplayName();
        }
        return null;
    }

    /**
     * @param rowIndex unused
     * @param columnIndex unused
     */
    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChanged( DataSourceConfiguration dsc, String property, String oldval, String newval )
    {
        int index = indexOfConfiguration( dsc );
        if( index >= 0 )
        {
            reload();
            int newIndex = indexOfConfiguration( dsc );
            // Covers every row between the old and the new position, since a change can move the
            // configuration within the sort; e.g. moving from row 5 to row 2 updates rows 2 to 5,
            // and if it is no longer listed (newIndex -1) only row 5 is updated.
            fireTableRowsUpdated( newIndex < 0 ? index : Math.min( index, newIndex ), Math.max( index, newIndex ) );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addedDataSourceConfiguration( DataSourceConfiguration dsc )
    {
        // Reloads first so that the index reflects the sorted position; a configuration of another
        // scope, or one filtered out, gives -1 and fires nothing.
        reload();
        int index = indexOfConfiguration( dsc );
        if( index >= 0 )
        {
            fireTableRowsInserted( index, index );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removedDataSourceConfiguration( DataSourceConfiguration dsc )
    {
        // The index has to be taken before reload, while the removed configuration is still in the
        // list.
        int index = indexOfConfiguration( dsc );
        reload();
        if( index >= 0 )
        {
            fireTableRowsDeleted( index, index );
        }
    }
    
    private void reload()
    {
        DataSourceConfiguration[] dataSourceConfigurations = DataSourceConfigurationManager.getDataSourceConfigurations( configurationScope );
        // Sorted by the configurations' natural order before filtering, so filtering keeps the
        // sorted order.
        Arrays.sort( dataSourceConfigurations );
        configurations.clear();
        for( int i=0; i<dataSourceConfigurations.length; i++)
        {
            String url = dataSourceConfigurations[i].getUrl();
            if (!filterTemplates)
            {
                configurations.add(dataSourceConfigurations[i]);
            }
            else
            {
            
                // URLs with the placeholders {0}, {1} or {2} are skipped, but only when
                // filterTemplates is set.
                if ((!url.contains("{0}"))&&(!url.contains("{1}"))&&(!url.contains("{2}")))   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                {
                    configurations.add(dataSourceConfigurations[i]);
                }
            }
        }
    }
}
