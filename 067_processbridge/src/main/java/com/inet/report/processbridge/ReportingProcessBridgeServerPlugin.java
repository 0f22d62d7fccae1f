/*
 * Exposes reporting classes to the process bridge by registering two separate ProcessBridgeApi
 * instances with the plugin manager. One is built with the constructor flag set and holds only the
 * asynchrony helper. The other is built without it and holds the general helper plus the engine,
 * report properties and database tables classes. The other lifecycle hooks do nothing, so all work
 * happens in registerExtension.
 */
package com.inet.report.processbridge;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.api.DefaultProcessBridgeApi;
import com.inet.processbridge.api.ProcessBridgeApi;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.ReportProperties;
import com.inet.report.processbridge.api.ApiHelper;
import com.inet.report.processbridge.api.AsynchronyApiHelper;

/**
 * Registers the reporting classes with the process bridge API.
 */
@PluginInfo(id = "processbridge.reporting",
             group = "interfaces;integration;reporting",
             version = "26.4.269",
             dependencies = "processbridge;reporting",
             flags = "optional"
)
public class ReportingProcessBridgeServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension(ServerPluginManager spm) {
        DefaultProcessBridgeApi asynchronyApi = new DefaultProcessBridgeApi(true); // add to asynchrony
        asynchronyApi.add(AsynchronyApiHelper.class);

        // The flagged instance is registered on its own under the same ProcessBridgeApi type as
        // the one below, so it exposes only the asynchrony helper.
        spm.register(ProcessBridgeApi.class, asynchronyApi);

        DefaultProcessBridgeApi api = new DefaultProcessBridgeApi();
        api.add(ApiHelper.class);
        api.add(Engine.class);
        api.add(ReportProperties.class);
        api.add(DatabaseTables.class);
        spm.register(ProcessBridgeApi.class, api);
    }

    @Override
    public void init(ServerPluginManager spm) {
        // no init necessary
    }

    @Override
    public void restart() {
        // nothing to restart
    }

    @Override
    public void reset() {
        // nothing to reset
    }
}
