/*
 * Plugin entry point that picks one of two ways to install the sample reports. On a server with
 * the setupwizard plugin, registerExtension registers SampleReportsSetupStep once drive is loaded,
 * which copies the reports into Drive. When the core plugin is designer, init runs
 * SampleReportsInstaller, which copies them into file persistence. reset, restart and registerHelp
 * do nothing.
 */
package com.inet.report.samples;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.samples.steps.SampleReportsSetupStep;
import com.inet.setupwizard.api.SetupStep;

/**
 * Server plugin that provides a SetupStep to automatically installs sample reports in Drive.
 */
@PluginInfo( id = SampleReportsServerPlugin.SAMPLE_REPORTS_PLUGIN_NAME, version = "26.10.216", group = "samples", dependencies = 
    "reporting;sampledatabase", optionalDependencies = 
        "drive;setupwizard;repository", packages = "", external = "", internal = "", initAfter = "", icon = "", flags = "designer" )
public class SampleReportsServerPlugin implements ServerPlugin
{
    /**
     * Provides access to all text resources in this plugin.
     */
    public static final I18nMessages MSG = new I18nMessages(
            "com.inet.report.samples.structure.i18n.ConfigStructure", SampleReportsServerPlugin.class );

    /**
     * The plugin identifier.
     */
    public static final String SAMPLE_REPORTS_PLUGIN_NAME = "samplereports";

    /**
     * The {@link Logger}
     */
    public static final Logger LOGGER = LogManager.getConfigLogger();

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The setup step is registered only when both setupwizard and drive are loaded;
        // runIfPluginLoaded runs the registration only if drive is loaded.
        if( spm.isPluginLoaded( "setupwizard" ) )
        {
            spm.runIfPluginLoaded( "drive", () -> new Executable()
            {
                @Override
                public void execute()
                {
                    SetupStep setupStep = new SampleReportsSetupStep();
                    spm.register( SetupStep.class, setupStep );
                }
            } );
        }
        else if( !"designer".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
        {
            // Not logged in designer, because there init installs the samples through
            // SampleReportsInstaller instead of the setup wizard.
            LOGGER.error( "[SampleReports] can not install sample reports due to missing setupwizard plugin" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // nothing to do
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // Only the designer core installs directly into persistence; server installs go through
        // the setup step.
        if( "designer".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
        {
            // The install runs only if the designer plugin is loaded.
            ServerPluginManager.getInstance().runIfPluginLoaded( "designer", () -> {
                return new Executable()
                {
                    @Override
                    public void execute()
                    {
                        SampleReportsInstaller.installSampleReports();
                    }
                };
            } );
        }
    }

}
