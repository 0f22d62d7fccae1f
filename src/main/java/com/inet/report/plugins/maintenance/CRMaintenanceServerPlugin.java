/*
 * Adds report-cache clearing to the maintenance feature. When the plugin manager calls
 * registerExtension, it creates one ReportCacheAction. It registers that action on its own as a
 * MaintenanceCacheAction and also wrapped in a ReportCacheExtension, so both registrations share
 * the same action object. The init, reset and restart hooks do nothing. The public logger and
 * message constants are used by the cache classes to log failures and look up text.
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
import com.inet.report.plugins.maintenance.server.cache.ReportCacheAction;
import com.inet.report.plugins.maintenance.server.cache.ReportCacheExtension;

/**
 * Server Plugin of the maintenance plugin
 */
@PluginInfo(id = "maintenance.reporting",
            dependencies = "remotegui;reporting;maintenance",
            optionalDependencies = "theme;help",
            group = "administration;reporting",
            packages = CRMaintenanceServerPlugin.MAINTENANCEPACKAGE,
            version = "26.4.321",
            flags="helpdesk",
            icon = "com/inet/report/plugins/maintenance/images/maintenance_cr_48.png")
public class CRMaintenanceServerPlugin
        implements ServerPlugin
{

    /**
     * Package name
     */
    public static final String MAINTENANCEPACKAGE = "com.inet.report.plugins.maintenance";

    /**
     * Resource language
     */
    public static final I18nMessages MSG = new I18nMessages( MAINTENANCEPACKAGE + ".i18n.LanguageResources", CRMaintenanceServerPlugin.class );

    /**
     * Shared by the cache action and the extension, which log ReportException failures here
     * instead of passing them on to the caller.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Maintenance" );

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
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

    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // Registers a help provider under the key "maintenance" that requires the "configuration"
        // permission. The anonymous subclass is empty and adds no behaviour, and an empty String
        // array is passed as the second argument.
        helpProviderContainer.add(new HelpProviderImpl("maintenance", 4400, new Permission[] {Permission.valueOfExistingOrCreate("configuration")}) {
        }, new String[0]);
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // One instance is handed to both registrations, so the extension's getCacheAction returns
        // the very object that is registered as the MaintenanceCacheAction.
        ReportCacheAction cacheAction = new ReportCacheAction();
        serverPluginManager.register( MaintenanceCacheAction.class, cacheAction );
        serverPluginManager.register( MaintenanceCacheExtension.class, new ReportCacheExtension( cacheAction ) );
    }
}
