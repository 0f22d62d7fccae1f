/*
 * Registers the report cache with the maintenance center as a server plugin. During extension
 * registration it creates one ClearReportCacheAction and registers it as a MaintenanceCacheAction.
 * The same object is handed to a ReportCacheExtension, which is registered as a
 * MaintenanceCacheExtension, so both registrations refer to one action instance. The plugin also
 * adds a help entry, while init, reset and restart do nothing. LOGGER and MSG are public and
 * static, and the cache classes use them for errors and texts.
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
import com.inet.report.plugins.maintenance.server.cache.ClearReportCacheAction;
import com.inet.report.plugins.maintenance.server.cache.ReportCacheExtension;

/**
 * Main starting point for the maintenance center extension for the report cache.
 */
@PluginInfo(id = "maintenance.reporting",
        dependencies = "remotegui;reporting;maintenance",
        optionalDependencies = "theme;help",
        group = "applications",
        packages = "com.inet.report.plugins.maintenance",
        description_de = "Erweiterung des Wartungscenters zur Verwaltung des Berichtscaches.",
        description = "Extension of maintenance center for management of the report cache.",
        version = "18.1",
        icon = "com/inet/report/plugins/maintenance/images/maintenance_cr_48.png")
public class CRMaintenanceServerPlugin implements ServerPlugin {

    /**
     * Logger use by this package
     */
    public static Logger LOGGER = LogManager.getLogger("Maintenance");

    /**
     * Default messages by this package
     */
    public static I18nMessages MSG = new I18nMessages("com.inet.report.plugins.maintenance.i18n.LanguageResources", CRMaintenanceServerPlugin.class);

    @Override
    public void init(ServerPluginManager pluginManager) {
        // nothing
    }

    @Override
    public void reset() {
        // nothing
    }

    public void restart() {
        // nothing
    }

    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // The help provider is an empty anonymous subclass of HelpProviderImpl under the key
        // maintenance, tied to the configuration permission, with an empty string array as the
        // last argument.
        helpProviderContainer.add( new HelpProviderImpl( "maintenance", 4400, Permission.valueOfExistingOrCreate("configuration") ){}, new String[0] );
    }

    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        // One instance is shared, so the object the manager holds as an action is the same one the
        // extension returns from getCacheAction and whose enabled state and title updateAction
        // changes.
        ClearReportCacheAction clearAction = new ClearReportCacheAction();

        // register ClearReportCacheAction
        pluginManager.register(MaintenanceCacheAction.class, clearAction);

        // register ReportCacheExtension
        pluginManager.register(MaintenanceCacheExtension.class, new ReportCacheExtension(clearAction));
    }

}
