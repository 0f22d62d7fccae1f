/*
 * Registers the datasources plugin. It declares a permission and message bundles, adds help
 * providers, and registers extensions only for plugins that are loaded: for the remote GUI, the
 * menu module, its servlet and combined JS, CSS and HTML resources; for maintenance, the backup
 * task; for webapi.core, the web API extension. isRestricted lets other code check whether a
 * configuration's scope blocks modification.
 */
package com.inet.report.plugins.datasources;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.plugins.datasources.backup.DatasourcesBackupTask;
import com.inet.report.plugins.datasources.server.help.DataSourceListHelpPageProcessor;
import com.inet.report.plugins.datasources.server.webapi.DatasourceWebAPIExtension;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * ServerPlugin for Datasources.
 *
 */
@PluginInfo(id = "datasource", dependencies = "reporting", optionalDependencies = "theme;help;maintenance;usersandgroupsmanager;webapi.core;remotegui;oauth.connection", group = "reporting;applications;datasource;webapi", version = "26.10.199", icon = "com/inet/report/plugins/datasources/client/images/datasources_48.png", flags="helpdesk", packages = "com.inet.report.plugins.datasources")
public class DatasourcesServerPlugin implements ServerPlugin {

    /**
     * Permission used to access datasources.
     */
    public final static Permission PERMISSION_DATASOURCES = SystemPermissionManager.add("datasource", "administration", null, 5700, false, DatasourcesServerPlugin.class);

    /**
     * Localized messages for the client.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.report.plugins.datasources.client.i18n.LanguageResources", DatasourcesServerPlugin.class);

    /**
     * Localized messages for the configuration structure.
     */
    public static final I18nMessages CONFIG_MSG = new I18nMessages("com.inet.report.plugins.datasources.structure.i18n.ConfigStructure", DatasourcesServerPlugin.class);

    /**
     * The new scope for datasources.
     */
    public static final int NEW_DATASOURCES_SCOPE = 7;

    /**
     * All the scopes that indicate that the datasource is restricted for modification.
     */
    private static final List<Integer> restrictedScopes = Arrays.asList(4, 6);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Each help provider is tied to a help section and a permission; the string array lists
        // plugin ids the provider additionally depends on.
        container.add(new HelpProviderImpl("datasource", 4150, new Permission[] { PERMISSION_DATASOURCES }){}, new String[0]);
        container.add(new HelpProviderImpl("usersandgroups", 9254, new Permission[] { UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER }){}, new String[0]);
        // This provider requires both the webapi.core permission, created if it does not yet
        // exist, and the datasources permission, and it names webapi.core as a dependency.
        container.add(new HelpProviderImpl("webapi", 9154, true, new Permission[] { Permission.valueOfExistingOrCreate("webapi.core"), PERMISSION_DATASOURCES }){}, new String[] { "webapi.core" });
        // Uses the ServerPluginManager singleton rather than a parameter, since registerHelp
        // receives none.
        DataSourceListHelpPageProcessor.registerHelpPages(ServerPluginManager.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(final ServerPluginManager spm) {
        // All GUI registrations, including the servlet and client resources, happen only when the
        // remotegui plugin is loaded.
        if (spm.isPluginLoaded("remotegui")) {
            DatasourcesModule module = new DatasourcesModule();
            spm.register(IModule.class, module);
            // The servlet is built with the module's path, so it answers under the same
            // "/datasource" path as the menu entry.
            spm.register(PluginServlet.class, new DatasourcesServlet(module.getPath()));
            // Bundles the client scripts and the MSG messages into one resource named
            // datasources.js; DatasourcesServlet.handleGet references it by that name through
            // addJsPath.
            final FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
            combinedFile.add(DatasourcesServerPlugin.class, "client/js/datasources-main-controller.js");
            combinedFile.add(DatasourcesServerPlugin.class, "client/js/datasources-edit-controller.js");
            combinedFile.add(DatasourcesServerPlugin.class, "client/js/factory.js");
            combinedFile.add(DatasourcesServerPlugin.class, "client/js/model.js");
            combinedFile.add(DatasourcesServerPlugin.class, "client/js/renderer.js");
            combinedFile.add(DatasourcesServerPlugin.class, "client/js/renderer-permissions.js");
            combinedFile.add(DatasourcesServerPlugin.class, "client/js/renderer-urlauth.js");
            combinedFile.addMessages(MSG);
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 1, "datasources.js", combinedFile));
            // The LESS theme resource depends on the theme plugin, while the plain CSS below is
            // registered whenever remotegui is loaded.
            if (spm.isPluginLoaded("theme")) {
                spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/datasources.less")));
            }
            FileCombiner.CombinedFile combinedFileCss = new FileCombiner.CombinedFile("text/css", new URL[0]);
            combinedFileCss.add(DatasourcesServerPlugin.class, "client/css/datasources.css");
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", combinedFileCss));
            // The details page template is delivered as its own combined HTML resource,
            // datasourcesdetails.html.
            final FileCombiner.CombinedFile combinedFileHTML = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
            combinedFileHTML.add(DatasourcesServerPlugin.class, "client/datasourcesdetails.html");
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "datasourcesdetails.html", combinedFileHTML));
        }
        if (spm.isPluginLoaded("maintenance")) {
            // The backup task is registered only when the maintenance plugin is loaded.
            spm.register(BackupTask.class, new DatasourcesBackupTask());
        }
        if (spm.isPluginLoaded("webapi.core")) {
            // The anonymous Runnable is invoked directly on the current thread, so this
            // registration completes before registerExtension returns.
            new Runnable() {

                @Override
                public void run() {
                    spm.register(WebAPIExtension.class, new DatasourceWebAPIExtension());
                }
            }.run();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * Get if the datasource is restricted for modification.
     *
     * @param dsc the datasource
     * @return if it is restricted for modification
     */
    public @Nonnull static Boolean isRestricted(DataSourceConfiguration dsc) {
        // Returns true only for scopes 4 and 6. For example, a configuration in scope 7
        // (NEW_DATASOURCES_SCOPE) is not restricted. The boolean from contains is boxed into the
        // declared Boolean.
        return restrictedScopes.contains(dsc.getScope());
    }
}
