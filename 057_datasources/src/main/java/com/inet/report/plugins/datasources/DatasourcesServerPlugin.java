/*
 * Registers the datasource plugin's pieces with the server plugin manager: a system permission,
 * help pages and, depending on which optional plugins are loaded, a remote GUI module and servlet,
 * combined JavaScript, CSS and HTML resources, a backup task and a web API extension. The
 * lifecycle hooks init, reset and restart do no work, so all registration happens in registerHelp
 * and registerExtension. The static isRestricted check compares a configuration's scope against a
 * fixed list of restricted scopes.
 */
package com.inet.report.plugins.datasources;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.plugins.datasources.backup.DatasourcesBackupTask;
import com.inet.report.plugins.datasources.server.webapi.d;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Server extension of the plugin 'datasources'.
 */
@PluginInfo( //
        id = "datasource", //
        dependencies = "reporting", //
        optionalDependencies = "theme;help;maintenance;usersandgroupsmanager;webapi.core;remotegui;oauth.connection",
        group = "reporting;applications;datasource;webapi", //
        packages = "com.inet.report.plugins.datasources", //
        version = "26.4.321", //
        icon = "com/inet/report/plugins/datasources/client/images/datasources_48.png",
        flags = "helpdesk"
)
public class DatasourcesServerPlugin implements ServerPlugin {

    /**
     * The permission to edit the datasources configuration.
     */
    public final static Permission PERMISSION_DATASOURCES = SystemPermissionManager.add( //
            "datasource", //
            "administration", //
            null, //
            5700, //
            false,
            DatasourcesServerPlugin.class );

    /**
     * I18n for messages in UI.
     */
    public final static I18nMessages MSG =
            new I18nMessages( "com.inet.report.plugins.datasources.client.i18n.LanguageResources",
                              DatasourcesServerPlugin.class );

    /**
     * I18n for messages in configurations.
     */
    public final static I18nMessages CONFIG_MSG =
            new I18nMessages( "com.inet.report.plugins.datasources.structure.i18n.ConfigStructure",
                              DatasourcesServerPlugin.class );

    /**
     * Scope for newly created datasources.
     */
    public static final int NEW_DATASOURCES_SCOPE = 7;

    /**
     * scopes that are restricted for datasources modification
     */
    private static final List<Integer> RESTRICTED_SCOPES = Arrays.asList( 4, 6 );

    /**
     * Adds three help providers, each tied to its own topic number and gated by a permission. A
     * fourth help step runs only when the help plugin is loaded.
     */
    @Override
    public void registerHelp( HelpProviderContainer container ) {
        container.add( new HelpProviderImpl( "datasource", 4150, PERMISSION_DATASOURCES ) {
        }, new String[]{} );

        // This users-and-groups help topic is shown under the users-and-groups admin permission,
        // not the datasource permission.
        container.add( new HelpProviderImpl( "usersandgroups", 9254, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) {
        }, new String[]{} );

        // The web API help entry gets both the "webapi.core" permission and the datasource
        // permission, and its string array names "webapi.core" where the other two pass an empty
        // array.
        container.add( new HelpProviderImpl( "webapi", 9154, true, Permission.valueOfExistingOrCreate( "webapi.core" ),
                                             PERMISSION_DATASOURCES ) {
        }, new String[]{ "webapi.core" } );

        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The lambda supplies the Executable, so the call inside it is made only when the "help"
        // plugin is loaded.
        spm.runIfPluginLoaded( "help", () -> new Executable() {
            @Override
            public void execute() {
                com.inet.report.plugins.datasources.server.help.a.b( spm );
            }
        } );

    }

    /**
     * Nothing is prepared here. Help pages are registered in registerHelp and all other parts in
     * registerExtension.
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // nothing to do
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }

    @SuppressWarnings({ "deprecation" })
    @Override
    public void registerExtension( final ServerPluginManager spm ) {
        // All UI parts depend on the "remotegui" plugin being loaded. The backup task and the web
        // API extension below are checked separately, so they are registered even without the GUI.
        if( spm.isPluginLoaded( "remotegui" ) ) {
            // The servlet is built from the module's path, so the module must be created first.
            b module = new b();
            spm.register( IModule.class, module );
            spm.register( PluginServlet.class, new a( module.getPath() ) );

            // The scripts are added in a fixed sequence: two controllers, then the factory, the
            // model and three renderers. The UI messages are appended after them.
            FileCombiner.CombinedFile content = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            // controller
            content.add( DatasourcesServerPlugin.class, "client/js/datasources-main-controller.js" );
            content.add( DatasourcesServerPlugin.class, "client/js/datasources-edit-controller.js" );
            // factory
            content.add( DatasourcesServerPlugin.class, "client/js/factory.js" );
            // model
            content.add( DatasourcesServerPlugin.class, "client/js/model.js" );
            // renderer
            content.add( DatasourcesServerPlugin.class, "client/js/renderer.js" );
            content.add( DatasourcesServerPlugin.class, "client/js/renderer-permissions.js" );
            content.add( DatasourcesServerPlugin.class, "client/js/renderer-urlauth.js" );

            // messages
            content.addMessages( MSG );
            // The script bundle is published to "remotegui" as "datasources.js" with the number 1.
            // The stylesheet and the HTML bundle below use 100.
            spm.register( CombinedFileDescription.class, //
                          new CombinedFileDescription( "remotegui",
                                                       1,
                                                       "datasources.js",
                                                       content ) );

            // register theme resources
            if( spm.isPluginLoaded( "theme" ) ) {
                // The LESS stylesheet is registered as a theme resource only when the theme plugin
                // is loaded.
                final ThemeResource datasourcesStyle =
                        new ThemeResource( 100, "remotegui", getClass().getResource( "client/css/datasources.less" ) );
                spm.register( ThemeResource.class, datasourcesStyle );
            }

            // The plain CSS file is registered as "defaulttheme.css" whether or not the theme
            // plugin is loaded.
            FileCombiner.CombinedFile style = new FileCombiner.CombinedFile( "text/css" );
            style.add( DatasourcesServerPlugin.class, "client/css/datasources.css" );
            spm.register( CombinedFileDescription.class, //
                          new CombinedFileDescription( "remotegui",
                                                       100,
                                                       "defaulttheme.css",
                                                       style ) );

            FileCombiner.CombinedFile detailsHtml = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
            detailsHtml.add( DatasourcesServerPlugin.class, "client/datasourcesdetails.html" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", 100, "datasourcesdetails.html", detailsHtml ) );
        }

        // backup task
        if( spm.isPluginLoaded( "maintenance" ) ) {
            // The backup task is registered only when the "maintenance" plugin is loaded.
            spm.register( BackupTask.class, new DatasourcesBackupTask() );
        }

        // web API extension
        if( spm.isPluginLoaded( "webapi.core" ) ) {
            // The anonymous Runnable is run at once, so the web API extension is registered
            // synchronously during this call, and only when "webapi.core" is loaded.
            new Runnable() {

                @Override
                public void run() {
                    spm.register( WebAPIExtension.class, new d() );
                }
            }.run();

        }
    }

    /**
     * Check if the given configuration is restricted.
     *
     * @param dsc         to check
     * @return true if the datasource is restricted (changes not allowed)
     */
    public static @Nonnull
    Boolean isRestricted( DataSourceConfiguration dsc ) {
        // Only scopes 4 and 6 count as restricted. For example, a configuration with scope 6
        // returns true, while one with the new-datasource scope 7 returns false. dsc must not be
        // null, because its scope is read directly.
        return RESTRICTED_SCOPES.contains( dsc.getScope() );
    }

}
