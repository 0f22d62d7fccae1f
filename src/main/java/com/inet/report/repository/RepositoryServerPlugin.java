/*
 * Registers the repository plugin's parts with the server plugin manager. The parts are help
 * pages, servlets, a permission checker, a configuration structure provider, users-and-groups
 * fields for home folder permissions, a takeout data provider and a listener that tells
 * RepositoryManager when all vetos are finished. Several integrations (remote GUI modules,
 * XML-RPC, the JSON repository service, task planner result actions, maintenance cache handling)
 * are registered only when the plugin they depend on is loaded. The static block defines the
 * repository browser permission, which the help providers, the shared permission and the plugin
 * annotation all refer to. init adds the web API request handler, and restart asks
 * RepositoryManager for the active repository again.
 */
package com.inet.report.repository;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.remote.gui.echo2.EchoApplicationServlet;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserEchoModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserServlet;
import com.inet.report.repository.cache.RepositoryCacheAction;
import com.inet.report.repository.cache.RepositoryCacheExtension;
import com.inet.report.repository.filesystemservice.RepositoryFileSystemService;
import com.inet.report.repository.permission.RepositoryPermissionChecker;
import com.inet.report.repository.structure.RepositoryStructureProvider;
import com.inet.report.repository.takeout.RepositoryTakeoutDataProvider;
import com.inet.report.repository.taskplanner.RepositoryResultActionFactory;
import com.inet.report.repository.usersandgroups.ui.fieldgroups.RepositoryFieldPanelDefinition;
import com.inet.report.repository.usersandgroups.ui.fields.HomeFolderPermissionBitField;
import com.inet.report.repository.usersandgroups.ui.fields.HomeFolderPermissionField;
import com.inet.report.repository.webapi.RepositoryRequestHandler;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.HintGroupFieldDefinition;
import com.inet.xmlrpc.InetXmlRpcService;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The repository plugin. A repository is a storage location for reports, located in e.g. the file system or a database.
 *
 */
@PluginInfo(id = "repository", dependencies = "reporting",
            optionalDependencies = "help;taskplanner;remotegui;xmlrpc;maintenance;setupwizard;webapi.core",
            internal = "milton-api.jar;milton-servlet.jar;mime-util.jar",
            packages = "com.inet.report.repository", version = "20.10",
            description = "The repository is a storage location for reports, located in e.g. the file system or a database.",
            description_de = "Das Repository ist ein Speicherort für Berichte und basiert entweder auf dem Dateisystem oder einer Datenbank.",
            group = "applications", icon = "com/inet/report/repository/structure/repository_48.png",
            permissions = "repository_browser")
public class RepositoryServerPlugin implements ServerPlugin {

    /**
     * group field permission to the virtual home folder of a user
     */
    public static final HomeFolderPermissionField GROUP_FIELD_REPO_HOME_PERMISSION = new HomeFolderPermissionField();

    /**
     * Logger of the repository plugin
     */
    public static final Logger LOGGER = LogManager.getLogger("Repository");

    /**
     * internationalization messages
     */
    public static final I18nMessages REPOSITORY_MSG =
                                                    new I18nMessages("com.inet.report.repository.i18n.LanguageResources",
                                                                     RepositoryServerPlugin.class);


    /**
     * internationalization messages
     */
    public static final I18nMessages MODULE_MSG =
                                                new I18nMessages("com.inet.remote.gui.modules.repositorybrowser.LanguageResources",
                                                                 RepositoryServerPlugin.class);
    /**
     * internationalization messages
     */
    public static final I18nMessages USERSANDGROUPS_MSG =
                                                        new I18nMessages("com.inet.report.repository.usersandgroups.ui.i18n.LanguageResources",
                                                                         RepositoryServerPlugin.class);

    /**
     * permission for the repository browser module
     */
    public static final Permission MODULE_REPOSITORYBROWSER = SystemPermissionManager.add("repository_browser",
                                                                                 "reports",
                                                                                 null,
                                                                                 5600, true,
                                                                                 RepositoryServerPlugin.class);

    static {
        // Static initializers run in textual order, so MODULE_REPOSITORYBROWSER is already set
        // when this runs; moving the block above the field would register a null permission under
        // the shared name "interface_repository".
        SystemPermissionChecker.registerSharedPermission("interface_repository", MODULE_REPOSITORYBROWSER);
    }

    /**
     * The repository format version.
     */
    public static final int REPOSITORY_FOMAT_VERSION = 1;

    /**
     * Each provider is an anonymous subclass (the trailing {}) of a help provider class, paired
     * with an array of names; only the task planner entry changes behaviour by overriding
     * isVisible.
     */
    @Override
    public void registerHelp( HelpProviderContainer pluginApi )
    {
        // Repository help pages are tied to the repository browser permission defined above.
        pluginApi.add( new HelpProviderImpl( "repository", 4060, new Permission[] { MODULE_REPOSITORYBROWSER } ) {}, new String[0] );
        pluginApi.add( new ConfigHelpProvider( "configuration", 4580, Permission.CONFIGURATION ) {}, new String[] { "configuration" } );
        pluginApi.add( new HelpProviderImpl( "usersandgroupsmanager", 9231, new Permission[] {
                                             UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER } ) {}, new String[0] );
        // valueOfExistingOrCreate returns the task planner permission even when that plugin has
        // not defined it yet, so this entry can be built without the task planner being loaded.
        pluginApi.add( new HelpProviderImpl( "taskplanner", 9160, new Permission[] {
            Permission.valueOfExistingOrCreate( "taskplanner" ) } ) {

            // Adds one extra rule on top of the normal visibility check: the page
            // "taskplanner.action.repository" is shown only when the "result.repository" action
            // factory exists and reports itself available. Every other page keeps the result of
            // super.isVisible.
            @Override
            public boolean isVisible( HelpPage page )
            {
                if( super.isVisible( page ) )
                {
                    if( "taskplanner.action.repository".equals( page.getKey() ) )
                    {
                        try
                        {
                            // The factory is only registered in registerExtension when the task
                            // planner plugin is loaded; if the lookup cannot supply it and throws
                            // IllegalStateException, the page is hidden rather than failing.
                            ResultActionFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, "result.repository", false );
                            return factory.isAvailable();
                        }
                        catch( IllegalStateException e )
                        {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        }, new String[] { "taskplanner" } );
        // This web API help entry lists both the web API permission and the repository browser
        // permission.
        pluginApi.add(  new HelpProviderImpl(
                          "webapi", 9238, true,
                          new Permission[] { Permission.valueOfExistingOrCreate( "webapi.core" ), MODULE_REPOSITORYBROWSER }) {},
                          new String[0] );
        pluginApi.add(new HelpProviderImpl( "maintenance", 9239, new Permission[] { Permission.valueOfExistingOrCreate( "configuration" ) }) {}, new String[0]);
    }

    /**
     * Registers the repository's services. Optional parts are guarded by isPluginLoaded checks, so
     * a missing optional dependency only removes that feature.
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        registerRemoteGuiModules( serverPluginManager );
        // One servlet instance serves both as the plugin servlet and, when the JSON repository
        // plugin is present, as the MDNS servlet service.
        RepositoryServlet inetRepoServlet = new RepositoryServlet();
        serverPluginManager.register( PluginPermissionChecker.class, new RepositoryPermissionChecker() );
        serverPluginManager.register( PluginServlet.class, inetRepoServlet );
        // The XML-RPC service object is created only when the xmlrpc plugin is loaded.
        if( serverPluginManager.isPluginLoaded( "xmlrpc" ) )
        {
            registerXmlRpcService( serverPluginManager );
        }
        if( serverPluginManager.isPluginLoaded( "jsonrepository" ) )
        {
            serverPluginManager.register( MDNSServletService.class, inetRepoServlet );
        }
        serverPluginManager.register( ConfigStructureProvider.class, new RepositoryStructureProvider() );

        if( serverPluginManager.isPluginLoaded( "taskplanner" ) )
        {
            serverPluginManager.register( ResultActionFactory.class, new RepositoryResultActionFactory() );
        }
        // The same RepositoryCacheAction instance is given to both the action registration and the
        // cache extension, so both work on one object.
        if( serverPluginManager.isPluginLoaded( "maintenance" ) )
        {
            RepositoryCacheAction cacheAction = new RepositoryCacheAction();
            serverPluginManager.register( MaintenanceCacheAction.class, cacheAction );
            serverPluginManager.register( MaintenanceCacheExtension.class, new RepositoryCacheExtension( cacheAction ) );
        }

        // users and groups manager extensions
        serverPluginManager.register( FieldPanelDefinition.class,
                                      new RepositoryFieldPanelDefinition( UsersAndGroups.GROUPTYPE_ALLUSERS ) );
        // The repository field panel is registered twice, once for the all-users group type and
        // once for standard groups.
        serverPluginManager.register( FieldPanelDefinition.class,
                                      new RepositoryFieldPanelDefinition( UsersAndGroups.GROUPTYPE_STANDARD ) );
        // Adds a hint field to the repository panel; its text comes from the users-and-groups
        // message bundle each time getHint is called.
        serverPluginManager.register( FieldDefinition.class, new HintGroupFieldDefinition( RepositoryFieldPanelDefinition.panelId, 100 )
        {
            @Override
            public String getHint()
            {
                return USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.repository.hint" );
            }
        } );

        // One field per permission bit. Utils.describeLevel reads 4 as Read, 2 as Write and 1 as
        // Execute, so these three cover all three bits of a level.
        serverPluginManager.register( FieldDefinition.class, new HomeFolderPermissionBitField( 4 ) );
        serverPluginManager.register( FieldDefinition.class, new HomeFolderPermissionBitField( 2 ) );
        serverPluginManager.register( FieldDefinition.class, new HomeFolderPermissionBitField( 1 ) );
        // The home folder permission group field is registered and then bound by its key to both
        // group types. A new group type needs its own association, or the field does not apply to
        // it.
        serverPluginManager.register( UserGroupField.class, GROUP_FIELD_REPO_HOME_PERMISSION );
        serverPluginManager.register( FieldAndGroupTypeAssociation.class,
                                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS, GROUP_FIELD_REPO_HOME_PERMISSION.getKey() ) );
        serverPluginManager.register( FieldAndGroupTypeAssociation.class,
                                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD, GROUP_FIELD_REPO_HOME_PERMISSION.getKey() ) );
        // Only a null veto signals RepositoryManager that all vetos are done; calls with a
        // concrete VetoType are ignored.
        serverPluginManager.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( VetoType veto )
            {
                if( veto == null )
                {
                    RepositoryManager.getInstance().signalAllVetosDone();
                }
            }
        } );

        //takeout support
        serverPluginManager.register( TakeoutDataProvider.class, new RepositoryTakeoutDataProvider() );
    }

    /**
     * Does nothing unless the remote GUI plugin is loaded. Each module is registered together with
     * a servlet built from that module's own path, so the servlet answers at the path the module
     * reports.
     */
    private void registerRemoteGuiModules( ServerPluginManager serverPluginManager )
    {
        if( serverPluginManager.isPluginLoaded( "remotegui" ) )
        {
            RepositoryBrowserEchoModule repositoryBrowserModul = new RepositoryBrowserEchoModule();
            serverPluginManager.register( IModule.class, repositoryBrowserModul );
            RepositoryBrowserModule repositoryBrowserBaseModul = new RepositoryBrowserModule();
            serverPluginManager.register( IModule.class, repositoryBrowserBaseModul );

            // The servlet's path is taken from the base module instance registered just above, so
            // both refer to the same path.
            serverPluginManager.register( PluginServlet.class, new RepositoryBrowserServlet( repositoryBrowserBaseModul.getPath() ) );
            serverPluginManager.register( PluginServlet.class,
                                          new EchoApplicationServlet( repositoryBrowserModul.getPath() ) );
            // Exposes the repository to the remote GUI file chooser through the file system
            // service interface.
            serverPluginManager.register( FileSystemService.class, new RepositoryFileSystemService() );

            // Register combined resource of module
            FileCombiner.CombinedFile cf = new FileCombiner.CombinedFile(
                                                                          "application/x-javascript; charset=utf-8",
                                                                          new URL[0]);
            // Adds the module's script from the class path to a combined JavaScript resource.
            // ClassLoader.getResource returns null if the script is not on the class path.
            cf.add(RepositoryServerPlugin.class.getClassLoader().getResource("com/inet/remote/gui/modules/repositorybrowser/repositorybrowsermodule.js"));
            // Registers the combined script under "remotegui" with the file name
            // repositorybrowsermodule.js.
            serverPluginManager.register(CombinedFileDescription.class,
                                         new CombinedFileDescription("remotegui", 1, "repositorybrowsermodule.js", cf));
        }
    }

    /**
     * Kept in its own method and called only after the xmlrpc plugin check in registerExtension.
     */
    private void registerXmlRpcService( ServerPluginManager serverPluginManager )
    {
        serverPluginManager.register( InetXmlRpcService.class, new XmlRpcRepositoryImpl() );
    }

    /**
     * The web API request handler is registered only when both the reporting and the web API core
     * plugins are loaded.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        if( serverPluginManager.isPluginLoaded( "reporting" ) &&
                    serverPluginManager.isPluginLoaded( "webapi.core" ) )
        {
            RepositoryRequestHandler.register(serverPluginManager);
        }
    }

    /**
     * No state is kept by this plugin object, so there is nothing to clear.
     */
    @Override
    public void reset()
    {
        // nothing to do

    }

    /**
     * The returned repository is discarded; the call is made only for whatever RepositoryManager
     * does while resolving the active repository.
     */
    @Override
    public void restart()
    {
        RepositoryManager.getInstance().getActiveRepository();
    }

}
