/*
 * Plugs the configuration user interface into the server: registerExtension checks which optional
 * plugins are loaded and registers for each only what it needs. Under remotegui that means a
 * module, the application and data servlets, and combined script, page and stylesheet files; under
 * theme two stylesheets; under help a page processor; and under setupwizard a migrator for stored
 * view settings. registerHelp adds a help provider that decides page visibility from the current
 * config mode. init starts the application servlet, which registerRemoteGui creates, so
 * registerExtension must run before init.
 */
package com.inet.report.plugins.config.server;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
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

@PluginInfo(
    id = "configuration",
    description = "Remote interface module for managing server settings.",
    description_de = "Konfigurations-Oberfl\u00e4che f\u00fcr die Verwaltung von Server-Einstellungen.",
    dependencies = "",
    optionalDependencies = "remotegui;help;theme;setupwizard",
    group = "applications",
    version = "5.0",
    flags = "designer",
    packages = "com.inet.report.plugins.config",
    icon = "com/inet/report/plugins/config/client/images/config_48.png",
    permissions = "configuration"
)
public class ConfigServerPlugin implements ServerPlugin {

    /**
     * all i18n related messages of the server part of the config plugin.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.plugins.config.server.i18n.ConfigMessages", ConfigServerPlugin.class );
    /**
     * the i18nMessages for the client.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.report.plugins.config.i18n.LanguageResources", ConfigServerPlugin.class );

    /**
     * Assigned only in registerRemoteGui, so it stays null unless the remotegui plugin was loaded
     * when registerExtension ran.
     */
    private ConfigAngularApplicationServlet servlet;

    /**
     * Uses the same remotegui check as registerExtension, so servlet is only started when that
     * method has already created it.
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // initialize the remotegui dependant resources.
        if( spm.isPluginLoaded( "remotegui" ) ) {
            servlet.init();
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // The anonymous provider hides or shows help pages by comparing the ordinal of the current
        // config mode with the Normal and Advanced modes.
        container.add( new ConfigHelpProvider( "configuration", 9900, Permission.CONFIGURATION )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isVisible( HelpPage event ) {
                // The mode is read once, so every check below uses the same value.
                HelpProvider.ConfigMode configMode = HelpProvider.ConfigMode.getCurrent();
                // The manage-configurations page is forced visible only when the registered
                // application reports one specific name and the mode is Advanced or higher; in any
                // other case it falls through to the checks below.
                if( event.getKey().equals( "manage-configurations" )
                    && "i-net Clear Reports".equals( ((ApplicationDescription) ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class )).getApplicationName() )
                    && configMode.ordinal() >= HelpProvider.ConfigMode.Advanced.ordinal() ) {
                    return true;
                }
                // Every key other than the two option pages keeps the visibility rules of the base
                // provider.
                if( !event.getKey().equals( "option:plus" ) && !event.getKey().equals( "option:advanced" ) ) {
                    return super.isVisible( event );
                }
                // option:plus and option:advanced show in Normal mode or any mode with a higher
                // ordinal, and stay hidden in lower modes.
                return configMode.ordinal() >= HelpProvider.ConfigMode.Normal.ordinal();
            }

        }, new String[0] );
    }

    /**
     * Each block is guarded by its own plugin check, so any optional dependency can be missing
     * without the others failing.
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // register the remotegui dependant resources.
        if( spm.isPluginLoaded( "remotegui" ) ) {
            registerRemoteGui( spm );
        }
        if( spm.isPluginLoaded( "theme" ) ) {
            registerTheme( spm );
        }

        if( spm.isPluginLoaded( "help" ) ) {
            spm.register( HelpPageContentProcessor.class, new ConfigHelpPageContentProcessor() );
        }

        if( spm.isPluginLoaded( "setupwizard" ) ) {
            // Moves the value stored in Properties/config_viewconfig.string into the view-config
            // user field when the setup wizard migrates per-user persistence.
            spm.register( PersistenceUserFolderMigrator.class,
                          new StringPersistenceValueToUserFieldMigrator( Paths.get( "Properties", "config_viewconfig.string" ),
                                                                         UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG ) );
        }
    }

    /**
     * Registers all resources, which depend on the remotegui plugin.</br>
     * 
     * @param manager the server plugin manager to register the servlets and resources.
     */
    private void registerRemoteGui( ServerPluginManager manager ) {
        // register the configuration interface module.
        manager.register( IModule.class, new ConfigModule() );

        // register the application servlet and the combined file for the application javascript.
        servlet = new ConfigAngularApplicationServlet( "/configmanager" );
        // The same instance is kept in the field so init can start it later.
        manager.register( PluginServlet.class, servlet );

        /**
         * the config application script.
         */
        FileCombiner.CombinedFile appScript = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // ---- general
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/datafactory.js" ) );
        // The data factory and controller scripts are added before the renderer scripts.
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/controller.js" ) );
        // ---- renderer
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/general.js" ) );
        // Each renderer script is loaded as a class-relative resource whose path starts with a
        // slash, so it is resolved from the root of the class path.
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/number.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/table.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/tree.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/repository.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/file.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/plugin.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/list.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/licensekey.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/permissions.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/authentication.js" ) );
        appScript.add( getClass().getResource( "/com/inet/report/plugins/config/client/js/renderer/logopreview.js" ) );
        // The client message bundle, not the server one in MSG, goes into the application script.
        appScript.addMessages( MSG_CLIENT );

        // Registered under remotegui as configApp.js; the two HTML files and configAppExtras.js
        // below use the same remotegui owner.
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configApp.js", appScript ) );

        // Gets no content in this method and is only registered as configAppExtras.js.
        FileCombiner.CombinedFile extrasScript = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configAppExtras.js", extrasScript ) );

        // file with the panel.html content
        FileCombiner.CombinedFile panelPage = new FileCombiner.CombinedFile( "text/html" );
        // The panel page is built from the single index.html resource.
        panelPage.add( getClass().getResource( "/com/inet/report/plugins/config/client/index.html" ) );
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configPanel.html", panelPage ) );

        FileCombiner.CombinedFile editPage = new FileCombiner.CombinedFile( "text/html" );
        // The edit page is likewise built from a single resource, editconfig.html.
        editPage.add( getClass().getResource( "/com/inet/report/plugins/config/client/editconfig.html" ) );
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configEdit.html", editPage ) );

        // register the data servlet for the client.
        manager.register( PluginServlet.class, new ConfigDataServlet() );

        FileCombiner.CombinedFile themeCss = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        // This overload also takes the number 100, the same value that registerTheme passes to
        // both theme resources.
        manager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", themeCss ) );
        // Content is added after the description is registered, so it only reaches the registered
        // file if the description keeps this same object.
        themeCss.add( getClass().getResource( "/com/inet/report/plugins/config/client/css/defaulttheme.css" ) );

    }

    /**
     * Both stylesheets are registered for remotegui with the same number 100.
     */
    private void registerTheme( ServerPluginManager manager ) {
        // ClassLoader.getResource takes paths without a leading slash, unlike the
        // Class.getResource calls in registerRemoteGui.
        manager.register(
                          ThemeResource.class,
                          new ThemeResource(
                                             100,
                                             "remotegui",
                                             getClass().getClassLoader()
                                                 .getResource( "com/inet/report/plugins/config/client/css/config-sprites.less" ) ) );
        // The second stylesheet is crconfig.less, registered after the sprite stylesheet.
        manager.register( ThemeResource.class,
                          new ThemeResource(
                                             100,
                                             "remotegui",
                                             getClass().getClassLoader()
                                                 .getResource( "com/inet/report/plugins/config/client/css/crconfig.less" ) ) );
    }
}
