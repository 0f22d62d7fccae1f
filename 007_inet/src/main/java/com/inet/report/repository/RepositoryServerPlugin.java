/*
 * Registers the repository plugin's server-side pieces with the plugin manager: a servlet, a
 * permission checker, a config structure, users-and-groups field panels with home-folder
 * permission fields, a veto listener and a takeout provider. Some pieces are registered only when
 * their optional plugin is loaded: the remote GUI modules, the XML-RPC service, the task planner
 * result action and the maintenance cache action. Loading the class creates the shared logger, the
 * message bundles and the repository browser permission, and binds that permission to a second
 * key. registerHelp adds help providers, and one of them hides the repository task planner page
 * unless that action is available. restart only asks the manager for the active repository, while
 * init and reset do nothing.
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
import com.inet.report.repository.structure.RepositoryConfigStructureProvider;
import com.inet.report.repository.takeout.RepositoryTakeoutDataProvider;
import com.inet.report.repository.taskplanner.RepositoryResultActionFactory;
import com.inet.report.repository.usersandgroups.ui.fieldgroups.RepositoryFieldPanelDefinition;
import com.inet.report.repository.usersandgroups.ui.fields.HomeFolderPermissionBitField;
import com.inet.report.repository.usersandgroups.ui.fields.HomeFolderPermissionField;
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
 * The server part of the repository. Repository is a storage location for reports.
 */
@PluginInfo(
    id = "repository",
    dependencies = "reporting",
    optionalDependencies = "help;taskplanner;xmlrpc;remotegui;maintenance;setupwizard", //$NON-NLS-1$
    internal = "milton-api.jar;milton-servlet.jar;mime-util.jar",
    packages = "com.inet.report.repository",
    version = "18.1",
    description = "The repository is a storage location for reports, located in e.g. the file system or a database.",
    description_de = "Das Repository ist ein Speicherort f\u00fcr Berichte und basiert entweder auf dem Dateisystem oder einer Datenbank.", //$NON-NLS-1$
    group = "applications",
    icon = "com/inet/report/repository/structure/repository_48.png",
    permissions = "repository_browser")
public class RepositoryServerPlugin implements ServerPlugin
{

    /**
     * The home folder permission field, it contains the permissions a user have
     * in his own folder of a repository
     */
    public static final HomeFolderPermissionField GROUP_FIELD_REPO_HOME_PERMISSION =
                                                                                   new HomeFolderPermissionField();

    /** The Logger for Repository */
    public static final Logger LOGGER = LogManager.getLogger("Repository");

    /**
     * Message bundle for the repository browser module texts.
     */
    public static final I18nMessages MODULE_MSG =
                                                new I18nMessages("com.inet.remote.gui.modules.repositorybrowser.LanguageResources",
                                                                 RepositoryBrowserEchoModule.class);

    /**
     * Message bundle for the users-and-groups screens; the hint field registered in
     * registerExtension reads its text from here.
     */
    public static final I18nMessages USERSANDGROUPS_MSG =
                                                        new I18nMessages("com.inet.report.repository.usersandgroups.ui.i18n.LanguageResources",
                                                                         RepositoryServerPlugin.class);

    public static final Permission MODULE_REPOSITORYBROWSER =
                                                            SystemPermissionManager.add("repository_browser",
                                                                                        "reports",
                                                                                        null,
                                                                                        5600,
                                                                                        true,
                                                                                        RepositoryServerPlugin.class);

    //supported repository version.
    public static final int REPOSITORY_FOMAT_VERSION = 1;

    /**
     * Static initializers run in textual order, so this block sees MODULE_REPOSITORYBROWSER
     * already set; moving it above that field would register null.
     */
    static
    {
        SystemPermissionChecker.registerSharedPermission("interface_repository", MODULE_REPOSITORYBROWSER);
    }

    /**
     * Each provider is added with a key array; the configuration and taskplanner providers pass
     * their own key, the other two an empty array.
     */
    @Override
    public void registerHelp( HelpProviderContainer pc )
    {
        pc.add(new HelpProviderImpl("repository", 4060, MODULE_REPOSITORYBROWSER)
        {
        }, new String[]{});

        pc.add(new ConfigHelpProvider("configuration", 4580, Permission.CONFIGURATION)
        {
        }, new String[]{"configuration"});

        pc.add(new HelpProviderImpl("usersandgroupsmanager", 9230, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)
        {
        }, new String[]{});

        // The taskplanner permission is looked up by name and created if absent, so building this
        // provider does not depend on that permission already existing.
        pc.add(new HelpProviderImpl("taskplanner", 9160, Permission.valueOfExistingOrCreate("taskplanner"))
        {
            @Override
            public boolean isVisible( HelpPage page )
            {
                // The base visibility rules come first: a page they hide stays hidden, and only
                // pages they allow get the repository-specific check.
                if ( !super.isVisible( page ) )
                {
                    return false;
                }

                // Only the repository result action's page depends on that action; every other
                // task planner page is shown once the base check passes.
                if ( "taskplanner.action.repository".equals( page.getKey() ) )
                {
                    // Looks up the ResultActionFactory registered as "result.repository" and shows
                    // the page only if it reports itself available.
                    try
                    {
                        // only when the repository action is available, we need also this help
                        return ((ResultActionFactory)ServerPluginManager.getInstance()
                                                                        .getSingleInstanceByName(ResultActionFactory.class,
                                                                                                 "result.repository",
                                                                                                 false)).isAvailable();
                    }
                    catch ( IllegalStateException e )
                    {
                        // If the lookup throws IllegalStateException, the page is hidden rather
                        // than letting the exception escape from isVisible.
                        return false;
                    }
                }

                return true;
            }

        }, new String[]{"taskplanner"}); //$NON-NLS-1$
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // GUI modules go first; they register only when the remotegui plugin is loaded.
        registerRemoteGuiModules( spm );

        // One servlet instance is registered as a PluginServlet and, if jsonrepository is loaded,
        // also as an MDNSServletService, so both registrations share the same object.
        RepositoryServlet servlet = new RepositoryServlet();
        spm.register( PluginPermissionChecker.class, new RepositoryPermissionChecker() );
        spm.register( PluginServlet.class, servlet );
        // The XML-RPC service is registered only when the optional xmlrpc plugin is loaded.
        if ( spm.isPluginLoaded( "xmlrpc" ) )
        {
            registerXmlRpcService( spm );
        }
        if ( spm.isPluginLoaded( "jsonrepository" ) )
        {
            spm.register( MDNSServletService.class, servlet );
        }
        spm.register( ConfigStructureProvider.class, new RepositoryConfigStructureProvider() );

        // The repository result action exists only with the task planner; the help page check
        // above relies on this registration.
        if ( spm.isPluginLoaded( "taskplanner" ) )
        {
            spm.register( ResultActionFactory.class, new RepositoryResultActionFactory() );
        }
        if ( spm.isPluginLoaded( "maintenance" ) )
        {
            // The same cache action instance is registered and handed to the cache extension, so
            // the extension works on the registered action.
            RepositoryCacheAction cacheAction = new RepositoryCacheAction();
            spm.register( MaintenanceCacheAction.class, cacheAction );
            spm.register( MaintenanceCacheExtension.class, new RepositoryCacheExtension( cacheAction ) );
        }
        // One field panel per group type, all-users here and standard below, matching the two type
        // associations further down.
        spm.register( FieldPanelDefinition.class,
                      new RepositoryFieldPanelDefinition( UsersAndGroups.GROUPTYPE_ALLUSERS ) );
        spm.register( FieldPanelDefinition.class,
                      new RepositoryFieldPanelDefinition( UsersAndGroups.GROUPTYPE_STANDARD ) );
        // Hint field placed in the repository panel; its text is fetched from USERSANDGROUPS_MSG
        // on every getHint call, not once at registration.
        spm.register( FieldDefinition.class,
                      new HintGroupFieldDefinition( RepositoryFieldPanelDefinition.panelId, 100 )
                      {
                          @Override
                          public String getHint()
                          {
                              return USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.repository.hint" ); //$NON-NLS-1$
                          }
                      } );

        // The values 4, 2 and 1 are the bits that Utils.describePermissionLevel names Read, Write
        // and Execute.
        spm.register( FieldDefinition.class, new HomeFolderPermissionBitField( 4 ) );
        spm.register( FieldDefinition.class, new HomeFolderPermissionBitField( 2 ) );
        spm.register( FieldDefinition.class, new HomeFolderPermissionBitField( 1 ) );
        // The field holding the combined home-folder permission, registered under its own
        // extension type apart from the three bit fields.
        spm.register( UserGroupField.class, GROUP_FIELD_REPO_HOME_PERMISSION );

        // Links the home-permission field key to the all-users group type; the next registration
        // does the same for standard groups. Each set holds only that one key.
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                        new HashSet<String>( Arrays.asList( new String[]{GROUP_FIELD_REPO_HOME_PERMISSION.getKey()} ) ) ) );
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD,
                                                        new HashSet<String>( Arrays.asList( new String[]{GROUP_FIELD_REPO_HOME_PERMISSION.getKey()} ) ) ) );

        // Listener that tells the repository manager when vetoes are over.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( VetoType veto )
            {
                // Only a null veto triggers the signal; vetoFinished calls for a specific veto
                // type are ignored.
                if ( veto == null )
                {
                    RepositoryManager.getInstance().signalAllVetosDone();
                }
            }
        } );
        // Takeout data provider for repository data.
        spm.register( TakeoutDataProvider.class, new RepositoryTakeoutDataProvider() );
    }

    /**
     * Every registration here depends on the remotegui plugin, so nothing happens without it.
     */
    private void registerRemoteGuiModules( ServerPluginManager spm )
    {
        if ( spm.isPluginLoaded( "remotegui" ) )
        { // check if module should register repository browser
            RepositoryBrowserEchoModule repoBrowserEchoModule = new RepositoryBrowserEchoModule();
            spm.register( IModule.class, repoBrowserEchoModule );
            RepositoryBrowserModule repoBrowserModule = new RepositoryBrowserModule();
            spm.register( IModule.class, repoBrowserModule );
            // Each servlet is built from its module's path, so the module must be created before
            // its servlet.
            spm.register( PluginServlet.class, new RepositoryBrowserServlet( repoBrowserModule.getPath() ) );
            spm.register( PluginServlet.class, new EchoApplicationServlet( repoBrowserEchoModule.getPath() ) );
            spm.register( FileSystemService.class, new RepositoryFileSystemService() );

            // Starts an empty JavaScript bundle, then adds the browser module script found on this
            // class's classloader.
            FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            file.add( RepositoryServerPlugin.class.getClassLoader()
                                                  .getResource( "com/inet/remote/gui/modules/repositorybrowser/repositorybrowsermodule.js" ) );
            // Publishes the bundle under the "remotegui" key with the file name
            // repositorybrowsermodule.js.
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 1,
                                                                                      "repositorybrowsermodule.js",
                                                                                      file ) );
        }
    }

    private void registerXmlRpcService( ServerPluginManager spm )
    {
        // This service answers under the "repository" RPC context returned by
        // ResourceXmlRpcRepository.getRpcContext.
        spm.register( InetXmlRpcService.class, new ResourceXmlRpcRepository() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // Nothing to initialize.
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
        // The returned repository is discarded; the call is made only for what the manager does
        // when the active repository is requested.
        RepositoryManager.getInstance().getActiveRepository();
    }

}
