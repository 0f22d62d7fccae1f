/*
 * Registers two process bridge APIs with the plugin manager when the plugin's extensions are
 * registered, while the other lifecycle hooks do nothing. Both go under the same ProcessBridgeApi
 * key, as two separate instances. The first is built with its constructor flag set to true and
 * carries only the asynchrony helper class. The second uses the no-argument constructor and
 * carries the reporting helper plus the engine, report properties and database table classes.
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
 * The Processbridge Server Plugin
 * 
 */
@PluginInfo( group = "process", id = "processbridge.reporting",
             dependencies = "processbridge;reporting",
             version = "18.1",
             description = "This plugin provides a remote API for reporting.",
             description_de = "Dieses Plugin stellt eine Remote API f\u00fcr Reporting zur Verf\u00fcgung.",
             flags = "optional" )
public class ReportingProcessBridgeServerPlugin implements ServerPlugin
{
    /**
     * @see com.inet.plugin.ServerPlugin#registerExtension(com.inet.plugin.ServerPluginManager)
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Built with the flag true, unlike the reporting API below, and holding only the
        // asynchrony helper.
        DefaultProcessBridgeApi asynchronyApi = new DefaultProcessBridgeApi( true );
        asynchronyApi.add( AsynchronyApiHelper.class );
        spm.register( ProcessBridgeApi.class, asynchronyApi );

        DefaultProcessBridgeApi reportApi = new DefaultProcessBridgeApi();
        reportApi.add( ApiHelper.class );
        // Engine sits beside ApiHelper, whose static methods create an Engine and set its report
        // file.
        reportApi.add( Engine.class );
        reportApi.add( ReportProperties.class );
        reportApi.add( DatabaseTables.class );
        // Registered under the same interface key as the asynchrony API above.
        spm.register( ProcessBridgeApi.class, reportApi );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing todo
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing todo
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing todo
    }

}
