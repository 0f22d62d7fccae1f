package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

/**
 * Table model for a table to represent {@link DataSourceConfiguration} list.
 *
 */
public class StoreConfigurationTableModel extends DefaultTableModel implements DataSourceConfigurationChangeListener
{
    private LocalizedMessages messages = LocalizedMessages.getInstance(Locale.getDefault());
    
    private static final String TITLE_NAME = "property_name"; //$NON-NLS-1$
    private static final String TITLE_DRIVER = "driver"; //$NON-NLS-1$

    private final int storeType;
    private final boolean skipTemplates;
    
    private ArrayList<DataSourceConfiguration> configurations = new ArrayList<DataSourceConfiguration>();

    
    /////////////////////////////////////////////////////////////////////////
    //
    // Construction
    //
    /////////////////////////////////////////////////////////////////////////
    /**
     * Constructs a table to represent a DataSourceConfigurationStore.
     * Listens on changes to the store.
     * @param inStoreType the store type to show
     * @param inSkipTemplates if <code>true</code> templates are not displayed
     * 			(if the URL contains {0}, {1} or {2})
     */
    public StoreConfigurationTableModel(int inStoreType, boolean inSkipTemplates)
    {
        super();
        storeType = inStoreType;
        skipTemplates = inSkipTemplates;
        // The list is filled before registering, so rows exist before any change event can arrive.
        reload();
        DataSourceConfigurationManager.addDataSourceConfigurationListener(this);
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Implementation of TableModel
    //
    /////////////////////////////////////////////////////////////////////////
    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount()
    {
        // The switches in getColumnName and getValueAt must cover exactly these column indexes.
        return 2; // 2 columns are displayed
    }
    
    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int columnIndex)
    {
        switch (columnIndex) 
        {
            case 0: return messages.getMsg(TITLE_NAME);
            case 1: return messages.getMsg(TITLE_DRIVER);
            default:    return null;
        }
    }


    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount()
    {
        // The DefaultTableModel constructor calls getRowCount before this class's field
        // initializers run, so configurations can still be null here.
        if (configurations == null)
            return 0;
        return configurations.size();
    }


    /**
     * Returns the DataSourceConfiguration.
     * @param row the row index
     * @return the DataSourceConfiguration or <code>null</code> if the row is out of range
     */
    public DataSourceConfiguration getConfigurationAt( int row )
    {
        // Out-of-range rows give null here, while getValueAt throws for them.
        if ((row < 0) || (row >= configurations.size()))
            return null;
        return configurations.get( row );
    }

    /**
     * Returns an array of the DataSourceConfiguration
     * @return the DataSourceConfiguration array
     */
    DataSourceConfiguration[] getConfigurationArray()
    {
    	return configurations.toArray(new DataSourceConfiguration[configurations.size()]);
    }


    /**
     * Searches for the index of the given DataSourceConfiguration instance.
     * @param configuration the DataSourceConfiguration instance.
     * @return the index or -1, if not found
     */
    public int indexOf( DataSourceConfiguration configuration )
    {
        for (int i = 0; i < configurations.size(); i++)
        {
            // Matches by identity, not equals, so an equal but different instance gives -1 and the
            // listeners fire no event.
            if (configurations.get( i ) == configuration)
                return i;
        }
        return -1;
    }

    
    
    /**
     * @see javax.swing.table.TableModel#getValueAt(int,int)
     */
    @Override
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        // No range check: an invalid rowIndex throws IndexOutOfBoundsException.
        DataSourceConfiguration configuration = configurations.get( rowIndex );

        switch( columnIndex )
        {
            case 0: return configuration.getConfigurationName();
            case 1: 
            	DriverStyle driver = 
            		DriverStyleRegistry.getInstance(Locale.getDefault()).findBestDriver(configuration);
            	// A configuration with no matching driver shows an empty driver cell.
            	if (driver == null)
            		return "";
            	return driver.getDisplayName();
            default: 
            	return null;
        }
        
    }


    /**
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable( int row, int col )
    {
        return false;
    }

    
    /////////////////////////////////////////////////////////////////////////
    //
    //  Implementation of DataSourceConfigurationChangeListener
    //
    /////////////////////////////////////////////////////////////////////////
    /**
     * @see com.inet.report.config.datasource.DataSourceConfigurationChangeListener#propertyChanged(com.inet.report.config.datasource.DataSourceConfiguration, java.lang.String, java.lang.String, java.lang.String)
     */
    public void propertyChanged( DataSourceConfiguration configuration, String property, String oldValue, String newValue )
    {
        // Only a change of a shown configuration reloads; the reload can move or drop rows, so the
        // whole table is reported as changed.
        int index = indexOf( configuration );
        if (index >= 0)
        {
        	reload();
        	fireTableDataChanged();
        }
    }


    /**
     * @see com.inet.report.config.datasource.DataSourceConfigurationChangeListener#addedDataSourceConfiguration(com.inet.report.config.datasource.DataSourceConfiguration)
     */
    public void addedDataSourceConfiguration(
    		DataSourceConfiguration configuration)
    {
        // Reload first so the new configuration's index can be found. One from another store, or a
        // skipped template, gives -1 and no event.
        reload();
    	int index = indexOf( configuration );
        if (index >= 0) 
            fireTableRowsInserted(index, index);
    }


    /**
     * @see com.inet.report.config.datasource.DataSourceConfigurationChangeListener#removedDataSourceConfiguration(com.inet.report.config.datasource.DataSourceConfiguration)
     */
    public void removedDataSourceConfiguration(DataSourceConfiguration configuration)
    {
        // The index must be taken before the reload, because afterwards the configuration is no
        // longer in the list.
        int index = indexOf( configuration );
        reload();
        if (index >= 0) 
            fireTableRowsDeleted(index, index);
    }
    
    /**
     * Reloads the data from the store upon the table.
     */
    private void reload()
    {
    	DataSourceConfiguration[] configs = 
            DataSourceConfigurationManager.getDataSourceConfigurations(storeType);

    	// Rows follow the configurations' natural ordering, and Arrays.sort needs them to be
    	// Comparable.
    	Arrays.sort(configs);
    	
        // The same list instance is cleared and refilled rather than replaced.
        configurations.clear();
        for (int i=0; i<configs.length; i++)
        {
        	String url = configs[i].getUrl();
        	if (!skipTemplates)
        		configurations.add(configs[i]);
        	else if (!url.contains("{0}") && !url.contains("{1}") && !url.contains("{2}"))
        		configurations.add(configs[i]);
        }
    }
}
