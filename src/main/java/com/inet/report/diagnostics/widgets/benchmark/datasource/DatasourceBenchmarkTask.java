/*
 * Describes the data source benchmark to the diagnostics framework: its key, order number 100, one
 * service method (DataSourceMeasureService), and a controller script and HTML template resolved
 * relative to this class. The details data holds the sorted names of the data sources that
 * DataSourceConnections probed as usable.
 */
package com.inet.report.diagnostics.widgets.benchmark.datasource;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.diagnostics.widgets.benchmark.datasource.server.DataSourceConnections;
import com.inet.shared.diagnostics.shared.BenchmarkTask;
import com.inet.shared.diagnostics.widgets.benchmark.model.BenchmarkDetails;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatasourceBenchmarkTask implements BenchmarkTask {

    @Override
    public String getKey() {
        return "datasourceBenchmarkTask";
    }

    @Override
    public List<ServiceMethod<?, ?>> getServiceMethods() {
        // Each call builds a new list holding a fresh measuring service.
        return new ArrayList<ServiceMethod<?, ?>>() {
            {
                add(new DataSourceMeasureService());
            }
        };
    }

    @Override
    public URL getJavaScriptControllerFilePath() {
        return getClass().getResource("server-datasource.js");
    }

    @Override
    public URL getHtmlFilePath() {
        return getClass().getResource("benchmark-server-datasource.html");
    }

    @Override
    public void getDetailsData(BenchmarkDetails details) {
        // Each configured source is probed in parallel for at most about 2 seconds in total, so
        // this call can block that long. Sources whose probe does not finish in time are left out.
        List<String> list = DataSourceConnections.listUsableDataSources();
        // This sorts in place, which works because filterUsable returns a new ArrayList.
        Collections.sort(list);
        details.addData("dataSourceCfgNames", list);
    }

    @Override
    public int getOrderNumber() {
        return 100;
    }
}
