package com.inet.report.diagnostics.widgets.benchmark.datasource.server;

import com.inet.report.Datasource;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.Database;
import com.inet.report.database.base.DatabaseFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Class for obtaining SQL connections in order to measure throughput.
 */
public class DataSourceConnections {

    /**
     * Lists usable data source names.
     *
     * @return the names which can be used for a measurement
     */
    public static List<String> listUsableDataSources() {
        return filterUsable(DataSourceConfigurationManager.getDataSourceConfigurationNames(3));
    }

    /**
     * Filters a list for positive results of {@code DataSourceProbe}
     * @param dataSourceNames list to filter
     * @return filtered list of {@code dataSourceNames} or empty list if {@code dataSourceNames} is empty
     */
    private static List<String> filterUsable(String[] dataSourceNames) {
        List<String> result = new ArrayList<>();
        if (dataSourceNames.length == 0) {
            return result;
        }
        // One thread per data source so all probes run at once within the shared deadline.
        ExecutorService executorService = Executors.newFixedThreadPool(dataSourceNames.length);
        ExecutorCompletionService<ProbeResult> taskComplService = new ExecutorCompletionService<>(executorService);
        for (String dataSourceName : dataSourceNames) {
            Callable<ProbeResult> task = new DataSourceProbe(dataSourceName);
            taskComplService.submit(task);
        }
        // All probes together get two seconds; sources still pending then are left out of the
        // result.
        long end = System.currentTimeMillis() + 2000;
        for (String dataSourceName : dataSourceNames) {
            try {
                // The remaining time shrinks with each poll; once it is zero or less, poll returns
                // at once.
                Future<ProbeResult> poll = taskComplService.poll(end-System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (poll == null) {
                    // timeout
                    break;
                }
                // A probe that threw is skipped through ExecutionException instead of ending the
                // loop.
                ProbeResult probeResult = poll.get();
                if (probeResult.isUsable()) {
                    result.add(probeResult.getName());
                }
            } catch (ExecutionException | InterruptedException e) {
                // ignore and continue
            }
        }

        // if not all threads are done yet, force shutdown
        executorService.shutdownNow();
        return result;
    }
    /**
     * Opens a connection to the datasource. Returns null if the datasource
     * is not JDBC based.
     *
     * @param dataSourceName connection name.
     * @return opened connection for the test
     * @throws ReportException in case of default engine creation error
     */
    public static Connection openConnection(String dataSourceName) throws ReportException {
        // obtain a connection from some datasource configured for this report
        Datasource cursorDS = RDC.createEmptyEngine("java"/*language*/).getDatabaseTables().getDatasource(0);
        // An empty engine's first data source is pointed at the named configuration to obtain its
        // connection.
        cursorDS.setDataSourceConfigurationName(dataSourceName);
        final Connection connection = cursorDS.getConnection();
        if (connection != null) {
            // check if the created connection is JDBC related data source type.
            Object db = DatabaseFactory.getInstance().createDatabaseClass(cursorDS);
            // The connection is returned only for JDBC data; in every other case null is returned.
            if (db instanceof Database) {
                return connection;
            }
        }
        return null;
    }
}
