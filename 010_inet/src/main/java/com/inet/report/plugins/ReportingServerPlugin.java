/*
 * Concrete reporting plugin. Its constructor adds a PluginActivationMigrator to the configuration
 * manager. registerExtension adds loggers, the application description, three help providers and a
 * license config structure provider around the base class registration. init, reset and restart
 * only delegate to the base class.
 */
package com.inet.report.plugins;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.CoreLoggers;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.plugins.structure.LicenseConfigStructureProvider;

/**
 * Plugin class for servlet applications.
 *
 */
@InternalApi
public class ReportingServerPlugin extends AbstractReportingServerPlugin {

    /**
     * Registers the migrator for the old configuration.
     */
    public ReportingServerPlugin() {
        // Every new instance calls addConfigurationMigrator again with a fresh migrator.
        ConfigurationManager.getInstance().addConfigurationMigrator(new PluginActivationMigrator());
    }

    @Override
    public void registerExtension( ServerPluginManager per ) {
        CoreLoggers.addLoggers( new String[]{
            "Reporting", "Config", "Designer", "Scheduler", "Statistics", "Remotegui", "Cache" } );

        // The application description is registered before the base class extensions, so it is
        // already present while they are registered.
        per.register(ApplicationDescription.class, new ApplicationDescriptionImpl() );
        super.registerExtension( per );

        // These help providers for documentation, guides and tag definitions are added after the
        // javaviewer one that the base class registers.
        per.register( HelpProvider.class, new HelpProviderImpl( "documentation", 0, null ) {
        } );
        per.register( HelpProvider.class, new HelpProviderImpl( "guides", 100, null ) {
        } );
        per.register( HelpProvider.class, new HelpProviderImpl( "tag-definition", 1000, null ) {
        } );

        per.register( ConfigStructureProvider.class, new LicenseConfigStructureProvider());
    }

    @Override
    public void init( ServerPluginManager per ) {
        super.init( per );
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void restart() {
        super.restart();
    }
}
