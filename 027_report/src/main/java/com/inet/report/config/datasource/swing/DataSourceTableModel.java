/*
 * Keeps an array of the data source configurations of one type and serves it to a Swing table as
 * two read-only columns: the configuration name and the name of its driver. The array is filled at
 * construction and registered for change callbacks. Each callback refreshes and sorts the array
 * from the manager, then fires the table event for the rows that changed, appeared or went away.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationChangeListener;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverInfo;
import com.inet.report.config.datasource.widget.DriverRegistry;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

/**
 * Table model that lists the data source configurations of one type with their driver
 * and follows changes of the configurations.
 */
public final class DataSourceTableModel extends DefaultTableModel implements DataSourceConfigurationChangeListener {

    /**
     * Rows of the table in display order. The array is replaced as a whole on each reload and
     * never changed in place.
     */
    private DataSourceConfiguration[] configurations;
    private final int configurationType;

    /**
     * @param configurationType the type of the listed configurations
     */
    public DataSourceTableModel(int configurationType) {
        this.configurationType = configurationType;
        this.configurations = DataSourceConfigurationManager.getDataSourceConfigurations(configurationType);
        DataSourceConfigurationManager.addDataSourceConfigurationListener(this);
    }

    public final int getColumnCount() {
        return 2;
    }

    public final String getColumnName(int column) {
        switch (column) {
            case 0:
                return UiResources.getMessage("property_name");
            case 1:
                return UiResources.getMessage("driver");
            default:
                return null;
        }
    }

    public final int getRowCount() {
        if (configurations == null)
            return 0;
        return configurations.length;
    }

    public final DataSourceConfiguration getConfiguration(int row) {
        // Rows outside the array give null rather than an exception.
        if ((row < 0) || (row >= configurations.length))
            return null;
        return configurations[row];
    }

    final DataSourceConfiguration[] getConfigurations() {
        return configurations;
    }

    public final int indexOf(DataSourceConfiguration configuration) {
        for (int i = 0; i < configurations.length; i++) {
            // Matches by identity, so an equal but distinct configuration object is not found.
            if (configurations[i] == configuration)
                return i;
        }
        return -1;
    }

    public final Object getValueAt(int row, int column) {
        DataSourceConfiguration dataSourceConfiguration = configurations[row];
        switch (column) {
            case 0:
                return dataSourceConfiguration.getConfigurationName();
            case 1:
                DriverInfo driverInfo = DriverRegistry.findDriver(dataSourceConfiguration);
                if (driverInfo == null) {
                    // A configuration with no matching driver shows an empty cell instead of null.
                    return "";
                }
                return driverInfo.getName();
            default:
                return null;
        }
    }

    public final boolean isCellEditable(int row, int column) {
        return false;
    }

    public final void propertyChanged(DataSourceConfiguration dsi, String key, String old, String newValue) {
        // The old position must be taken before the reload replaces the array.
        int index = indexOf(dsi);
        if (index >= 0) {
            reloadConfigurations();
            int newIndex = indexOf(dsi);
            // Marks every row between the old and the new position as changed. For example, a
            // change that moves a row from 3 to 1 updates rows 1 to 3. If the configuration is
            // gone after the reload, only the old row is updated.
            fireTableRowsUpdated(newIndex < 0 ? index : Math.min(index, newIndex), Math.max(index, newIndex));
        }
    }

    public final void addedDataSourceConfiguration(DataSourceConfiguration dsi) {
        // Reloads first, because the new configuration only has a position in the refreshed array.
        reloadConfigurations();
        int index = indexOf(dsi);
        if (index >= 0) {
            fireTableRowsInserted(index, index);
        }
    }

    public final void removedDataSourceConfiguration(DataSourceConfiguration dsi) {
        // Looked up before the reload, since afterwards the removed configuration is no longer in
        // the array.
        int index = indexOf(dsi);
        reloadConfigurations();
        if (index >= 0) {
            fireTableRowsDeleted(index, index);
        }
    }
    
    private void reloadConfigurations() {
        configurations = DataSourceConfigurationManager.getDataSourceConfigurations(configurationType);
        // Sorts by the configurations' natural order, so positions after a reload follow that
        // order.
        Arrays.sort(configurations);
    }
}
