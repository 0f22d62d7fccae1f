/*
 * Builds and registers the configuration manager's web parts with the plugin manager. When the
 * remotegui plugin is loaded, registerExtension creates the servlet, the GUI module and the
 * combined JavaScript, HTML and CSS bundles. init later adds the service handlers to that same
 * servlet. Theme style sheets and a setup-wizard migrator are registered only when those optional
 * plugins are present. registerHelp adds a help provider that hides some configuration topics
 * depending on the core plugin and the config mode, and it registers the processor that trims
 * category help pages. The servlet field is shared state: init relies on registerExtension having
 * already assigned it.
 */
package com.inet.report.plugins.config.server;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.remote.gui.IModule;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * ServerPlugin class
 */
@PluginInfo(id = "configuration",
                    dependencies = "",
                    optionalDependencies = "remotegui;help;theme;setupwizard",
                    group = "administration",
                    version = "22.10.584",
                    flags = "designer;core",
                    packages = "com.inet.report.plugins.config",
                    icon = "com/inet/report/plugins/config/client/images/config_48.png",
                    permissions = "configuration")
public class ConfigServerPlugin implements ServerPlugin {
    
    /**
     * The I18n-Identifier.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.report.plugins.config.server.i18n.ConfigMessages", ConfigServerPlugin.class);

    /**
     * The I18n-Identifiers used in the client.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages("com.inet.report.plugins.config.i18n.LanguageResources", ConfigServerPlugin.class);

    /**
     * Assigned only in registerAngularResources and used by init, so registerExtension must run
     * before init.
     */
    private ConfigAngularApplicationServlet servlet;

    /**
     * Uses the same remotegui check as registerExtension, so servlet is only used when
     * registerAngularResources has created it.
     */
    public void init(ServerPluginManager spm) {
        if (spm.isPluginLoaded("remotegui")) {
            servlet.init();
        }
    }

    public void reset() {
    }

    public void restart() {
    }

    /**
     * Adds an anonymous ConfigHelpProvider under the key "configuration" with 9900 and the
     * CONFIGURATION permission. It overrides visibility for three topics and leaves every other
     * topic to the default rule. It also registers HelpPropertyProcessor.
     */
    public void registerHelp(HelpProviderContainer container) {
        container.add(new ConfigHelpProvider("configuration", 9900, Permission.CONFIGURATION) {

            // Core plugin ids for which the manage-configurations topic may be shown.
            private final List<String> corePluginIds = Arrays.asList(
                    "reporting", "designer");

            @Override
            public boolean isVisible(HelpPage page) {
                HelpProvider.ConfigMode configMode = HelpProvider.ConfigMode.getCurrent();
                String topic = page.getKey();
                // Example: if the core plugin id is neither "reporting" nor "designer",
                // manage-configurations is hidden whatever the config mode is.
                if ("manage-configurations".equals(topic)) {
                    String corePluginId = ServerPluginManager.getInstance().getCorePluginId();
                    if (!corePluginIds.contains(corePluginId)) {
                        return false;
                    }
                }
                // These three topics need at least Normal mode. The check compares enum ordinals,
                // so it depends on the declaration order of the ConfigMode constants.
                if ("manage-configurations".equals(topic) || "option:plus".equals(topic) || "option:advanced".equals(topic)) {
                    return configMode.ordinal() >= HelpProvider.ConfigMode.Normal.ordinal();
                }
                return super.isVisible(page);
            }

        });
        HelpPropertyProcessor.register();
    }

    /**
     * Each optional plugin is checked separately, so each group of resources is registered only
     * when the plugin it targets is loaded.
     */
    public void registerExtension(ServerPluginManager spm) {
        if (spm.isPluginLoaded("remotegui")) {
            registerAngularResources(spm);
        }
        if (spm.isPluginLoaded("theme")) {
            registerThemeResources(spm);
        }
        if (spm.isPluginLoaded("setupwizard")) {
            // Registers a migrator that moves the string stored at
            // Properties/config_viewconfig.string into the user field USERFIELD_CONFIG_VIEWCONFIG.
            spm.register(PersistenceUserFolderMigrator.class, new StringPersistenceValueToUserFieldMigrator(
                    Paths.get("Properties", "config_viewconfig.string"), UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG));
        }
    }

    private void registerAngularResources(ServerPluginManager manager) {
        manager.register(IModule.class, new ConfigModule());
        // The servlet is served at /configmanager and registered under both PluginServlet and its
        // own class, so it can be found under either type.
        servlet = new ConfigAngularApplicationServlet("/configmanager");
        manager.register(PluginServlet.class, servlet);
        manager.register(ConfigAngularApplicationServlet.class, servlet);

        Class<?> configServerPlugin = getClass();
        // The client scripts are added in this order into one combined UTF-8 script, which is
        // published as configApp.js.
        FileCombiner.CombinedFile configAngularJS = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/datafactory.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/controller.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/general.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/table.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/tree.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/repository.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/file.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/plugin.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/list.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/licensekey.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/permissions.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/authentication.js");
        configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/logopreview.js");

        // The user and group selector renderer is bundled only when the usersandgroupsmanager
        // plugin is loaded.
        if (manager.isPluginLoaded("usersandgroupsmanager")) {
            configAngularJS.add(configServerPlugin, "/com/inet/report/plugins/config/client/js/renderer/userandgroupselect.js");
        }

        // Adds the client message bundle to the combined script.
        configAngularJS.addMessages(MSG_CLIENT);
        manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configApp.js", configAngularJS));

        FileCombiner.CombinedFile configAngularExtrasJS = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        // configAppExtras.js is registered with no files of its own. The servlet's module metadata
        // still lists it as a script.
        manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configAppExtras.js", configAngularExtrasJS));

        FileCombiner.CombinedFile configIndexHTML = new FileCombiner.CombinedFile("text/html");
        configIndexHTML.add(configServerPlugin, "/com/inet/report/plugins/config/client/index.html");
        manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configPanel.html", configIndexHTML));

        FileCombiner.CombinedFile editConfigHTML = new FileCombiner.CombinedFile("text/html");
        editConfigHTML.add(configServerPlugin, "/com/inet/report/plugins/config/client/editconfig.html");
        manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configEdit.html", editConfigHTML));

        FileCombiner.CombinedFile defaultTheme = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        // This description is the only one given the extra argument 100. The stylesheet is added
        // after registration, but it goes into the same CombinedFile object, so it still becomes
        // part of defaulttheme.css.
        manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", defaultTheme));
        defaultTheme.add(configServerPlugin, "/com/inet/report/plugins/config/client/css/defaulttheme.css");
    }

    /**
     * Registers two LESS resources for remotegui with value 100. They are loaded through the
     * plugin's class loader, so the paths have no leading slash.
     */
    private void registerThemeResources(ServerPluginManager manager) {
        manager.register(ThemeResource.class,
                         new ThemeResource(100,
                                 "remotegui",
                                 getClass().getClassLoader().getResource("com/inet/report/plugins/config/client/css/config-sprites.less")));
        manager.register(ThemeResource.class,
                         new ThemeResource(100,
                                 "remotegui",
                                 getClass().getClassLoader().getResource("com/inet/report/plugins/config/client/css/crconfig.less")));
    }
}
