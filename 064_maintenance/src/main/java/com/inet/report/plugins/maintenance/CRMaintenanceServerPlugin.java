/*
 * Plugin entry point that adds report cache management to the maintenance center. The server
 * plugin manager calls it: registerExtension registers one cache action object under
 * MaintenanceCacheAction and passes that same object to the MaintenanceCacheExtension it
 * registers, and registerHelp adds a help provider. init, reset and restart keep no state and do
 * nothing.
 */
package com.inet.report.plugins.maintenance;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.plugins.maintenance.server.cache.a;
import com.inet.report.plugins.maintenance.server.cache.b;

/**
 * The plugin loads only alongside remotegui, reporting and maintenance, while theme and help are
 * optional.
 */
@PluginInfo( //
                   id = "maintenance.reporting", //
                   dependencies = "remotegui;reporting;maintenance",
                   optionalDependencies = "theme;help", //
                   group = "applications",//
                   packages = "com.inet.report.plugins.maintenance", //
                   description_de = "Erweiterung des Wartungscenters zur Verwaltung des Berichtscaches.", //
                   description = "Extension of maintenance center for management of the report cache.", //
                   version = "19.2", //
                   icon = "com/inet/report/plugins/maintenance/images/maintenance_cr_48.png")
public class CRMaintenanceServerPlugin implements ServerPlugin
{

    /**
     * The logger for the plugin.
     */
    public static Logger LOGGER = LogManager.getLogger("Maintenance");

    /**
     * The I18n MSG for this plugin
     */
    public static I18nMessages MSG =
            new I18nMessages("com.inet.report.plugins.maintenance.i18n.LanguageResources", CRMaintenanceServerPlugin.class);


    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
    }

    @Override
    public void reset()
    {
        // nothing requered to reset
    }

    @Override
    public void restart()
    {
        // nothing requered to restart
    }

    @Override
    public void registerHelp( HelpProviderContainer helpRegistry )
    {
        // The help provider is keyed "maintenance" and guarded by the "configuration" permission,
        // which is looked up or created if missing; the anonymous subclass adds nothing, and the
        // empty array passes no further entries.
        helpRegistry.add( new HelpProviderImpl( "maintenance", 4400, Permission.valueOfExistingOrCreate( "configuration" ) )
        {
        }, new String[]
        {
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // One instance serves both registrations, so the registered action and the extension built
        // from it share one object rather than two.
        a cacheAction = new a();
        serverPluginManager.register( MaintenanceCacheAction.class, cacheAction );
        serverPluginManager.register( MaintenanceCacheExtension.class, new b(cacheAction) );
    }
}
