/*
 * Exposes report engine operations to the process bridge by registering two API objects with the
 * plugin manager. One, built with the true flag, holds only the asynchronous execution helper; the
 * other, built with the default constructor, holds the report helper and engine classes. All work
 * happens in registerExtension, since init, reset and restart do nothing.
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

@PluginInfo(
        group = "interfaces;integration;reporting",
        id = "processbridge.reporting",
        dependencies = "processbridge;reporting",
        version = "26.4.321",
        flags = "optional")
public class ReportingProcessBridgeServerPlugin implements ServerPlugin
{
  @Override
  public void registerExtension( ServerPluginManager pluginManager )
  {
    // Asynchronous engine execution API
    DefaultProcessBridgeApi asyncApi = new DefaultProcessBridgeApi(true);
    // The helper's execute builds an engine from properties through the cache's engine factory and
    // runs it before returning.
    asyncApi.add( AsynchronyApiHelper.class );
    pluginManager.register( ProcessBridgeApi.class, asyncApi );

    // Synchronous report engine API
    DefaultProcessBridgeApi reportApi = new DefaultProcessBridgeApi();
    // ApiHelper supplies the static steps: creating engines, setting report files and prompts,
    // decoding little-endian row data and printing.
    reportApi.add( ApiHelper.class );
    reportApi.add( Engine.class );
    reportApi.add( ReportProperties.class );
    reportApi.add( DatabaseTables.class );
    // Both APIs go under the same ProcessBridgeApi key, one register call each.
    pluginManager.register( ProcessBridgeApi.class, reportApi );
  }

  @Override
  public void init( ServerPluginManager pluginManager )
  {
    // nothing to do
  }

  @Override
  public void reset()
  {
    // nothing to do
  }

  @Override
  public void restart()
  {
    // nothing to do
  }
}
