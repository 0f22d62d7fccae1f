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
 * This class provides the data for the configuration-list.
 */
public class DataSourceTableModel extends DefaultTableModel implements DataSourceConfigurationChangeListener
{

    private DialogUtils dialogMsg = DialogUtils.getInstance( Locale.getDefault() );

    /** Constant for column header. * */
    private static final String TITLE_NAME = "property_name";

    /** Constant for column header. * */
    private static final String TITLE_DRIVER = "driver";

    /** The configurations that we hold in DataSourceConfigurationManager. * */
    private ArrayList<DataSourceConfiguration> configs = new ArrayList<DataSourceConfiguration>();

    /** the preference scope that is handled. * */
    private final int preferenceScope;

    /** if true the model filter all dll datasources. **/
    private final boolean filterDll;

    /**
     * Creates a new instance of DataSourceTableModel.
     * 
     * @param scope the preference scope that is handled by this instance
     * @param filterDlls true if dll-datasources are filtered out
     */
    public DataSourceTableModel( int scope, boolean filterDlls )
    {
        preferenceScope = scope;
        filterDll = filterDlls;
        // The rows are filled before the listener is registered, so the first events already find
        // configurations in the list.
        reload();
        // From now on every configuration change is reported here. Changes to configurations
        // outside this model are ignored by the row lookup.
        DataSourceConfigurationManager.addDataSourceConfigurationListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount()
    {
        // There are always two columns: the name and the driver.
        return 2;
    }

    /**
     * Returns the column header of the given column.
     * 
     * @param column the column index
     * @return the column header of the given column.
     */
    @Override
    public String getColumnName( int column )
    {
        switch( column )
        {
            case 0:
                return dialogMsg.getMsg( TITLE_NAME );
            case 1:
                return dialogMsg.getMsg( TITLE_DRIVER );
            default:
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        // configs is null only before its field initializer has run. The check makes any row count
        // queried then 0.
        return ( configs == null ) ? 0 : configs.size();
    }

    /**
     * Returns the DataSourceConfiguration of the given row, otherwise null.
     * 
     * @param row the row position
     * @return the DataSourceConfiguration of the given row, otherwise null.
     */
    public DataSourceConfiguration getDataSourceConfiguration( int row )
    {
        // An out-of-range row gives null instead of an exception.
        if( row >= 0 && row < configs.size() )
        {
            return configs.get( row );
        }
        return null;
    }

    DataSourceConfiguration[] getDataSourceConfigurations()
    {
        // The result is a new array, so changing it does not affect the model.
        return configs.toArray( new DataSourceConfiguration[configs.size()] );
    }

    /**
     * Returns the position of the given DataSourceConfiguration.
     * 
     * @param config the DataSourceConfiguration to search
     * @return the position of the given DataSourceConfiguration.
     */
    public int getConfigurationRow( DataSourceConfiguration config )
    {
        for( int i = 0; i < configs.size(); i++ )
        {
            // This compares by identity, not equals. An equal but distinct instance gives -1.
            if( configs.get( i ) == config )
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
    public Object getValueAt( int row, int column )
    {
        // Unlike getDataSourceConfiguration, an invalid row throws here.
        DataSourceConfiguration cfg = configs.get( row );
        switch( column )
        {
            case 0:
                return cfg.getConfigurationName();
            case 1:
                DriverStyleSheet stylesheet = DriverStyleSheetFactory.getInstance( Locale.getDefault() )
                        .getDriverStylesheetByDataSourceConfiguration( cfg );
                // Without a stylesheet, the driver class is shown, otherwise the database class,
                // otherwise an empty cell.
                if( stylesheet == null )
                {
                    //it seems to be a generic datasource
                    //drivername and/or databasename are important to show
                    String driverClassname = cfg.getDriverClassname();
                    if( driverClassname != null && driverClassname.length() > 0 )
                    {
                        return driverClassname;
                    }
                    String databaseClassname = cfg.getDatabaseClassname();
                    if( databaseClassname != null && databaseClassname.length() > 0 )
                    {
                        return databaseClassname;
                    }
                    return "";
                }
                return stylesheet.getDisplayName();

            default:
                return null;
        }
    }

    /**
     * TableModell.isCellEditable.
     * 
     * @param row position
     * @param column position
     * @return false always editing in table ist not wanted.
     */
    @Override
    public boolean isCellEditable( int row, int column )
    {
        // The table is read-only. Changes go through the configuration editor.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChanged( DataSourceConfiguration configuration, String name, String oldValue, String newValue )
    {
        // Changes to configurations not shown in this model trigger neither a reload nor an event.
        int configRow = getConfigurationRow( configuration );

        if( configRow >= 0 )
        {
            reload();
            int newRow = getConfigurationRow( configuration );
            fireTableRowsUpdated( newRow < 0 ? configRow : Math.min( configRow, newRow ), Math.max( configRow, newRow ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addedDataSourceConfiguration( DataSourceConfiguration configuration )
    {
        // The reload comes first, so the new configuration is found at its sorted row.
        reload();
        int configRow = getConfigurationRow( configuration );
        if( configRow >= 0 )
        {
            fireTableRowsInserted( configRow, configRow );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removedDataSourceConfiguration( DataSourceConfiguration configuration )
    {
        // The row is looked up before the reload, because afterwards the removed configuration is
        // no longer in the list.
        int configRow = getConfigurationRow( configuration );
        reload();
        if( configRow >= 0 )
        {
            fireTableRowsDeleted( configRow, configRow );
        }
    }

    /**
     * Reload the configurations by getting a (sorted) list from DataSourceConfigurationManager.
     */
    private void reload()
    {
        DataSourceConfiguration[] all = DataSourceConfigurationManager.getDataSourceConfigurations( preferenceScope );
        // The rows follow the natural order of DataSourceConfiguration.
        Arrays.sort( all );

        configs.clear();
        for( int i = 0; i < all.length; i++ )
        {
            // With filtering on, every URL must be non-null.
            String temp = all[i].getUrl();
            if( !filterDll )
            {
                configs.add( all[i] );
            }
            else if( !temp.contains( "{0}" ) && !temp.contains( "{1}" ) && !temp.contains( "{2}" ) )
            {
                // Only URLs without the placeholders {0}, {1} and {2} are kept. Such placeholders
                // mark dll data sources.
                configs.add( all[i] );
            }
        }
    }
}
