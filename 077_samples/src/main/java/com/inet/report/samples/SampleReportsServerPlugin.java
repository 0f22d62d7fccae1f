/*
 * Registers the sample-reports server plugin, which depends on reporting and sampledatabase and
 * picks a setup path from the running core. During extension registration, the drive-dependent
 * closure is scheduled only when the setupwizard plugin is loaded. If setupwizard is missing, an
 * error is logged unless the core plugin id is "designer". In that designer case, init runs a
 * second closure instead. MSG and LOGGER are shared static resources for messages and logging.
 */
package com.inet.report.samples;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Server plugin definition
 */
@PluginInfo(id = SampleReportsServerPlugin.SAMPLE_REPORTS_PLUGIN_NAME, group = "samples",
            version = "26.4.216", dependencies = "reporting;sampledatabase", optionalDependencies = "drive;setupwizard;repository",
            packages = "", external = "", internal = "", initAfter = "", icon = "",
            flags = "designer")
public class SampleReportsServerPlugin implements ServerPlugin {

    /**
     * Messages
     */
    public static final I18nMessages                          MSG = new I18nMessages("com.inet.report.samples.structure.i18n.ConfigStructure", SampleReportsServerPlugin.class);

    /**
     * Plugin name
     */
    public static final String SAMPLE_REPORTS_PLUGIN_NAME = "samplereports";

    /**
     * The Logger
     */
    public static final Logger                                LOGGER        =
                                                                            LogManager.getConfigLogger();


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviders )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Drive alone is not enough: the first closure is scheduled only inside this branch, so
        // setupwizard must be loaded as well.
        if( serverPluginManager.isPluginLoaded( "setupwizard" ) )
        {
            // The closure is created only if drive is loaded; both drive and setupwizard are
            // optional dependencies, so either may be absent.
            serverPluginManager.runIfPluginLoaded( "drive", () -> new SampleReportsServerPluginClosure( this, serverPluginManager ) );
        }
        else if( !"designer".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
        {
            // This error is skipped under the designer core, since init handles that case instead.
            LOGGER.error( "[SampleReports] can not install sample reports due to missing setupwizard plugin" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // Reads the core plugin id from the global manager instance, not the parameter.
        if( "designer".equals( ServerPluginManager.getInstance().getCorePluginId()) )
        {
            // Builds the second closure with this plugin only when a plugin named designer is
            // loaded.
            ServerPluginManager.getInstance().runIfPluginLoaded( "designer", () -> new SampleReportsServerPluginClosure2( this ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }
}
