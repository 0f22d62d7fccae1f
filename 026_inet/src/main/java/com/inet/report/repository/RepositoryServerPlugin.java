/*
 * Plugs the repository into the server through the plugin manager. Static fields create the shared
 * logger, the message bundles, the repository browser permission and the home-permission group
 * field, and a static block shares that permission under a second key. registerExtension does most
 * of the work: it registers servlets, a permission checker, a config structure provider,
 * users-and-groups panels and fields, a veto listener and a takeout provider. XML-RPC, task
 * planner, maintenance, remote GUI and MDNS parts are registered only when the matching plugin is
 * loaded. registerHelp adds the help providers, and restart asks the manager for the active
 * repository.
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
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserPageModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserServlet;
import com.inet.report.repository.cache.RepositoryCacheAction;
import com.inet.report.repository.cache.RepositoryCacheExtension;
import com.inet.report.repository.filesystemservice.RepositoryFileSystemService;
import com.inet.report.repository.permission.RepositoryPermissionChecker;
import com.inet.report.repository.structure.RepositoryStructureProvider;
import com.inet.report.repository.takeout.RepositoryTakeoutDataProvider;
import com.inet.report.repository.taskplanner.RepositoryResultActionFactory;
import com.inet.report.repository.usersandgroups.ui.fieldgroups.RepositoryFieldPanelDefinition;
import com.inet.report.repository.usersandgroups.ui.fields.GroupFieldRepoHomePermissionField;
import com.inet.report.repository.usersandgroups.ui.fields.RepositoryHintField;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.HintGroupFieldDefinition;
import com.inet.xmlrpc.InetXmlRpcService;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Default Repository Plugin
 *
 */
@PluginInfo( id = "repository", version = "19.2", description = "The repository is a storage location for reports, located in e.g. the file system or a database.", dependencies = "reporting",
               optionalDependencies = "help;taskplanner;xmlrpc;remotegui;maintenance;setupwizard",
               description_de = "Das Repository ist ein Speicherort für Berichte und basiert entweder auf dem Dateisystem oder einer Datenbank.", group = "applications",
               internal = "milton-api.jar;milton-servlet.jar;mime-util.jar",
               packages = "com.inet.report.repository", //
               icon = "com/inet/report/repository/structure/repository_48.png", permissions = "repository_browser" )
public class RepositoryServerPlugin implements ServerPlugin
{

    /**
     * User group field for the permission on the repository home
     */
    public final static GroupFieldRepoHomePermissionField GROUP_FIELD_REPO_HOME_PERMISSION = new GroupFieldRepoHomePermissionField();

    /**
     * LOGGER
     */
    public final static Logger LOGGER = LogManager.getLogger( "Repository" );

    /**
     * Language resources
     */
    public final static I18nMessages MODULE_MSG = new I18nMessages( "com.inet.remote.gui.modules.repositorybrowser.LanguageResources", RepositoryBrowserModule.class );

    /**
     * Language resources
     */
    public final static I18nMessages USERSANDGROUPS_MSG = new I18nMessages( "com.inet.report.repository.usersandgroups.ui.i18n.LanguageResources", RepositoryServerPlugin.class );

    /**
     * Access to the repository 
     */
    public final static Permission MODULE_REPOSITORYBROWSER = SystemPermissionManager.add( "repository_browser", "reports", null, 5600, true, RepositoryServerPlugin.class );

    /**
     * Static initializers run in textual order, so this block sees MODULE_REPOSITORYBROWSER
     * already created; if the block were moved above that field it would register null.
     */
    static
    {
        // Makes the repository browser permission also answer to the key "interface_repository",
        // so checks under either name resolve to the same Permission.
        SystemPermissionChecker.registerSharedPermission( "interface_repository", MODULE_REPOSITORYBROWSER );
    }

    /**
     * The format version of the repository
     */
    public static final int REPOSITORY_FOMAT_VERSION = 1;

    /**
     * Adds four help providers, each with a key, a number and the permission that gates it; the
     * configuration and task planner providers are added with a second argument naming where they
     * belong.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {

        container.add( new HelpProviderImpl( "repository", 4060, MODULE_REPOSITORYBROWSER )
        {

        } );

        container.add( new ConfigHelpProvider( "configuration", 4580, Permission.CONFIGURATION )
        {

        }, "configuration" );

        container.add( new HelpProviderImpl( "usersandgroupsmanager", 9231, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
        {

        } );

        // The taskplanner permission is looked up by name and created if none exists yet, so this
        // provider can be built even though this class never declares that permission.
        container.add( new HelpProviderImpl( "taskplanner", 9160, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {

            @Override
            public boolean isVisible( HelpPage helpPage )
            {
                // A page that the base provider already hides stays hidden; only pages that pass
                // this check go on to the repository-specific test below.
                if( !super.isVisible( helpPage ) )
                {
                    return false;
                }

                // Only the page for the repository result action depends on the task planner
                // factory; every other task planner page is decided by the base check alone.
                if( "taskplanner.action.repository".equals( helpPage.getKey() ) )
                {
                    try
                    {
                        // The factory is fetched by the name "result.repository" on each
                        // visibility check, so the page follows the factory's current isAvailable
                        // state rather than a cached value.
                        ResultActionFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, "result.repository", false );
                        return factory.isAvailable();
                    }
                    catch( IllegalStateException e )
                    {
                        // If the lookup throws IllegalStateException the page is treated as
                        // unavailable instead of letting the exception escape from the visibility
                        // check.
                        return false;
                    }
                }

                return true;
            }
        }, "taskplanner" );
    }

    /**
     * Called by the plugin manager to register every service this plugin offers; the browser
     * modules come first, then the servlet and permission checker, then the optional and
     * users-and-groups registrations.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        registerRepositoryBrowser( spm );
        // One servlet instance is shared: it is always registered as a PluginServlet and, when
        // jsonrepository is loaded, the same object is also registered as the MDNS servlet
        // service.
        RepositoryPluginServlet servlet = new RepositoryPluginServlet();

        spm.register( PluginPermissionChecker.class, new RepositoryPermissionChecker() );
        spm.register( PluginServlet.class, servlet );
        
        // Each optional part is guarded by isPluginLoaded, so when that plugin is absent nothing
        // for it is registered.
        if( spm.isPluginLoaded( "xmlrpc" ) )
        {
            registerXmlRpcService( spm );
        }
        if( spm.isPluginLoaded( "jsonrepository" ) )
        {
            spm.register( MDNSServletService.class, servlet );
        }
        spm.register( ConfigStructureProvider.class, new RepositoryStructureProvider() );
        if(spm.isPluginLoaded( "taskplanner" )) {
            spm.register( ResultActionFactory.class, new RepositoryResultActionFactory() );
        }
        if (spm.isPluginLoaded( "maintenance" )) 
        {
            // The same action object is registered as a cache action and also handed to the cache
            // extension, so both registrations refer to one instance.
            RepositoryCacheAction action = new RepositoryCacheAction();
            spm.register( MaintenanceCacheAction.class, action );
            spm.register( MaintenanceCacheExtension.class, new RepositoryCacheExtension(action)  );
        }

        //Users and Groups 
        spm.register( FieldPanelDefinition.class, new RepositoryFieldPanelDefinition( UsersAndGroups.GROUPTYPE_ALLUSERS ) );
        // The repository field panel is registered once per group type, once for the all-users
        // group and once for standard groups.
        spm.register( FieldPanelDefinition.class, new RepositoryFieldPanelDefinition( UsersAndGroups.GROUPTYPE_STANDARD ) );

        // Registers a hint field under the repository panel's group key; its text is read from
        // USERSANDGROUPS_MSG each time getHint is called, not fixed at registration.
        spm.register( FieldDefinition.class, new HintGroupFieldDefinition( RepositoryFieldPanelDefinition.GROUP_KEY, 100 )
        {

            @Override
            public String getHint()
            {
                return USERSANDGROUPS_MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.repository.hint" );
            }
        } );
        // Three hint fields are registered, differing only in the number passed to the
        // constructor.
        spm.register( FieldDefinition.class, new RepositoryHintField( 4 ) );
        spm.register( FieldDefinition.class, new RepositoryHintField( 2 ) );
        spm.register( FieldDefinition.class, new RepositoryHintField( 1 ) );

        spm.register( UserGroupField.class, GROUP_FIELD_REPO_HOME_PERMISSION );

        // Links the repo-home permission field to both group types; each association's set holds
        // just that one field key.
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS, new HashSet<String>( Arrays.asList( new String[]{ GROUP_FIELD_REPO_HOME_PERMISSION.getKey() } ) ) ) );
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD, new HashSet<String>( Arrays.asList( new String[]{ GROUP_FIELD_REPO_HOME_PERMISSION.getKey() } ) ) ) );
        // A null veto type is taken as the end of all vetos and forwarded to the repository
        // manager; calls with a non-null type do nothing here.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener() {
            @Override
            public void vetoFinished( VetoType vetoType )
            {
                if( vetoType == null )
                {
                    RepositoryManager.getInstance().signalAllVetosDone();
                }
            }
        });
        spm.register( TakeoutDataProvider.class, new RepositoryTakeoutDataProvider() );
    }

    /**
     * Registers the repository browser modules if the remote gui is loaded.
     * @param spm the plugin manager
     */
    private void registerRepositoryBrowser( ServerPluginManager spm )
    {
        // Without the remote GUI plugin none of the browser modules, servlets, file system service
        // or script bundle are registered.
        if( spm.isPluginLoaded( "remotegui" ) )
        {
            RepositoryBrowserModule module = new RepositoryBrowserModule();
            spm.register( IModule.class, module );
            RepositoryBrowserPageModule pageModule = new RepositoryBrowserPageModule();
            spm.register( IModule.class, pageModule );
            // The servlets are built from the modules' paths, which is why each module is created
            // before its servlet.
            spm.register( PluginServlet.class, new RepositoryBrowserServlet( pageModule.getPath() ) );
            spm.register( PluginServlet.class, new EchoApplicationServlet( module.getPath() ) );
            spm.register( FileSystemService.class, new RepositoryFileSystemService() );
            // Builds a combined JavaScript entry with a UTF-8 MIME type and adds the browser
            // module script, loaded through this class's class loader.
            FileCombiner.CombinedFile entry = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            entry.add( RepositoryServerPlugin.class.getClassLoader().getResource( "com/inet/remote/gui/modules/repositorybrowser/repositorybrowsermodule.js" ) );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", 1, "repositorybrowsermodule.js", entry ) );
        }
    }

    /**
     * Called from registerExtension only after the xmlrpc plugin is confirmed loaded.
     */
    private void registerXmlRpcService( ServerPluginManager spm )
    {
        spm.register( InetXmlRpcService.class, new com.inet.report.repository.XmlRpcRepositoryService() );
    }

    /**
     * Nothing to initialize; all registration happens in registerExtension.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
        // The returned repository is discarded; restart relies only on the call itself being made.
        RepositoryManager.getInstance().getActiveRepository();
    }
}
