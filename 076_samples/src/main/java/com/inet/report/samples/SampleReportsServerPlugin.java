/*
 * Sets up the sample reports plugin. When the setupwizard plugin is loaded and the drive plugin is
 * loaded too, it registers a setup step that installs the sample reports into the drive. When the
 * core plugin is the designer, init instead runs the designer integration, provided the designer
 * plugin is loaded. A missing setupwizard is logged as an error only outside the designer. The
 * help, reset and restart hooks do nothing.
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
 * The plugin for adding sample reports
 */
@PluginInfo(//
        group = "samples", //
        id = SampleReportsServerPlugin.SAMPLE_REPORTS_PLUGIN_NAME, //
        version = "25.10.587", //
        dependencies = "reporting;sampledatabase", //
        optionalDependencies = "drive;setupwizard;repository", //
        flags = "designer")
public class SampleReportsServerPlugin implements ServerPlugin
{
    public static final I18nMessages MSG = new I18nMessages("com.inet.report.samples.structure.i18n.ConfigStructure", //
                                                            SampleReportsServerPlugin.class);

    /**
     * Serves as the plugin id and as the plugin name the setup step uses to fetch the bundled
     * samplereports.zip.
     */
    public static final String SAMPLE_REPORTS_PLUGIN_NAME = "samplereports";

    public static final Logger LOGGER = LogManager.getConfigLogger();

    @Override
    public void registerHelp( HelpProviderContainer helpContainer )
    {
        // no help required
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Setupwizard and drive are only optional dependencies, so both are checked before the
        // step is registered, because it needs the wizard API and the drive.
        if( spm.isPluginLoaded( "setupwizard" ) )
        {
            spm.runIfPluginLoaded( "drive", new Executable()
            {
                @Override
                public void execute()
                {
                    //register a new setup step if wizard plugin present
                    spm.register( SetupStep.class, new SampleReportsSetupStep() );
                }
            } );
        }
        else if( !"designer".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
        {
            // Not logged in the designer core, which sets up its samples through init instead of
            // the wizard.
            LOGGER.error( "[SampleReports] can not install sample reports due to missing setupwizard plugin" );
        }
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // Init does nothing for any other core plugin.
        if( "designer".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
        {
            ServerPluginManager.getInstance().runIfPluginLoaded( "designer", new Executable()
            {
                @Override
                public void execute()
                {
                    // set up the designer integration of the sample reports
                    DesignerSamples.register();
                }
            } );
        }
    }

    @Override
    public void reset()
    {
        // not required
    }

    @Override
    public void restart()
    {
        // not required
    }
}
