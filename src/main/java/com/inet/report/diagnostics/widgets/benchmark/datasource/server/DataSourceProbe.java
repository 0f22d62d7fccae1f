package com.inet.report.diagnostics.widgets.benchmark.datasource.server;

import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * probe whether the datasource is usable or not.
 */
public class DataSourceProbe implements Callable {

    private String dataSourceName;

    private List<String> excludedDrivers;

    /**
     * Creates a probe for the given datasource.
     *
     * @param dataSourceName datasource to check
     */
    public DataSourceProbe(String dataSourceName) {
        this.dataSourceName = dataSourceName;
        // These drivers are skipped without opening a connection: layout and CSV sources cannot be
        // measured.
        this.excludedDrivers = new ArrayList<String>()
        {
            {
                // layout data source
                add("com.inet.designer.layout.jdbc.LayoutDriver");
                // csv data source
                add("com.inet.csv.CsvDriver");
            }
        };
    }

    /**
     * probe the datasource if it is usable or not.
     *
     * @return state whether the datasource is usable or not.
     * @throws Exception when something goes wrong
     */
    public ProbeResult probe() throws Exception {
        // Probing never throws for a failed connection; such a source is reported as not usable.
        return new ProbeResult(dataSourceName, canConnect(dataSourceName));
    }

    /**
     * Check if the connection is usable
     *
     * @param dataSourceName to check for
     * @return true if everything is valid else false
     */
    private boolean canConnect(String dataSourceName) {
        boolean canConnect = false;
        if (isExcludedDriver(dataSourceName)) {
            return canConnect;
        }
        try {
            // A null result means the source is not JDBC based, so it counts as not usable.
            Connection result = DataSourceConnections.openConnection(dataSourceName);
            canConnect = result != null;
            if (result != null) {
                result.close();
            }
        } catch (ReportException | SQLException | IllegalStateException e) {
            // not usable
        }
        return canConnect;
    }

    /**
     * @param dataSourceName to check
     * @return true if the datasource contains a driver to exclude.
     */
    private boolean isExcludedDriver(String dataSourceName) {
        // The driver class name is looked up with the same configuration scope 3 used for listing
        // the names.
        String driver = DataSourceConfigurationManager.getDataSourceConfiguration(dataSourceName, 3).getDriverClassname();
        for (String excluded : excludedDrivers) {
            if (excluded.equals(driver)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object call() throws Exception {
        // Lets the probe run on an executor; the result is always a ProbeResult.
        return probe();
    }
}
