/*
 * Registers the report repository's extensions with the server plugin manager: help pages,
 * servlets, a permission checker, a configuration structure, users-and-groups panels and fields, a
 * veto listener and a takeout provider. Parts that belong to optional plugins (remotegui, xmlrpc,
 * jsonrepository, taskplanner, maintenance) are added only when isPluginLoaded reports that
 * plugin. Static fields create the browser permission, the logger and two message bundles when the
 * class loads, and a static block shares that permission under the name "interface_repository",
 * which RepositoryServlet checks on every request. restart asks the RepositoryManager for its
 * active repository, while init and reset do nothing.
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
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserServlet;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryTreeModule;
import com.inet.report.repository.cache.RepositoryCacheAction;
import com.inet.report.repository.cache.RepositoryCacheExtension;
import com.inet.report.repository.filesystemservice.RepositoryFileSystemService;
import com.inet.report.repository.permission.RepositoryPermissionChecker;
import com.inet.report.repository.structure.RepositoryConfigStructureProvider;
import com.inet.report.repository.takeout.RepositoryTakeoutDataProvider;
import com.inet.report.repository.taskplanner.RepositoryResultActionFactory;
import com.inet.report.repository.usersandgroups.ui.fieldgroups.RepositoryFieldPanel;
import com.inet.report.repository.usersandgroups.ui.fields.RepoHomePermissionField;
import com.inet.report.repository.usersandgroups.ui.fields.RepositoryFieldDefinition;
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
 * The report repository plugin, a storage location for reports
 */
@PluginInfo(
    id = "repository",
    dependencies = "reporting",
    optionalDependencies = "help;taskplanner;xmlrpc;remotegui;maintenance;setupwizard",
    internal = "milton-api.jar;milton-servlet.jar;mime-util.jar",
    packages = "com.inet.report.repository",
    version = "19.0",
    description = "The repository is a storage location for reports, located in e.g. the file system or a database.",
    description_de = "Das Repository ist ein Speicherort für Berichte und basiert entweder auf dem Dateisystem oder einer Datenbank.",
    group = "applications",
    icon = "com/inet/report/repository/structure/repository_48.png",
    permissions = "repository_browser"
)
public class RepositoryServerPlugin implements ServerPlugin
{

    /**
     * Repository field
     */
    public static final RepoHomePermissionField GROUP_FIELD_REPO_HOME_PERMISSION = new RepoHomePermissionField();

    /**
     * the logger to use for this package
     */
    public static final Logger LOGGER = LogManager.getLogger("Repository");

    /**
     * Messages for the repository browser module
     */
    public static final I18nMessages MODULE_MSG =
        new I18nMessages("com.inet.remote.gui.modules.repositorybrowser.LanguageResources", RepositoryBrowserModule.class);

    /**
     * The I18n that is used to translate the users and groups UI.
     */
    public static final I18nMessages USERSANDGROUPS_MSG =
        new I18nMessages("com.inet.report.repository.usersandgroups.ui.i18n.LanguageResources", RepositoryServerPlugin.class);

    /**
     * Modules permissions
     */
    public static final Permission MODULE_REPOSITORYBROWSER = SystemPermissionManager.add("repository_browser",
                                                                                         "reports",
                                                                                         null,
                                                                                         5600,
                                                                                         true,
                                                                                         RepositoryServerPlugin.class);

    static
    {
        // Binds the shared name "interface_repository" to the browser permission;
        // RepositoryServlet.service checks this exact name through checkSharedAccess, so both
        // strings must stay equal. Java runs static initializers in textual order, so this block
        // sees MODULE_REPOSITORYBROWSER already set; moving it above that field would register
        // null.
        SystemPermissionChecker.registerSharedPermission("interface_repository", MODULE_REPOSITORYBROWSER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Help pages under the "repository" key are tied to the repository browser permission
        // declared above.
        container.add(new HelpProviderImpl("repository", 4060, MODULE_REPOSITORYBROWSER)
        {

        });
        // Configuration help is registered with an extra "configuration" argument, as the task
        // planner provider below is with "taskplanner".
        container.add(new ConfigHelpProvider("configuration", 4580, Permission.CONFIGURATION)
        {
        }, "configuration");

        container.add(new HelpProviderImpl("usersandgroupsmanager", 9230,
                                           UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)
        {
        });

        // The task planner permission is resolved by name through valueOfExistingOrCreate rather
        // than through a constant; taskplanner is only an optional dependency of this plugin.
        container.add(new HelpProviderImpl("taskplanner", 9160, Permission.valueOfExistingOrCreate("taskplanner"))
        {
            @Override
            public boolean isVisible(HelpPage helpPage)
            {
                // Pages hidden by the base rules stay hidden; of the visible ones, only the
                // repository result action page gets an extra check, and every other page is shown
                // unchanged.
                if (super.isVisible(helpPage))
                {
                    if ("taskplanner.action.repository".equals(helpPage.getKey()))
                    {
                        try
                        {
                            // The "result.repository" factory is registered in registerExtension
                            // only when taskplanner is loaded, so the page shows only if this
                            // lookup finds it and the factory reports itself available; an
                            // IllegalStateException from the lookup hides the page.
                            ResultActionFactory factory = ServerPluginManager.getInstance()
                                    .getSingleInstanceByName(ResultActionFactory.class, "result.repository", false);
                            return factory.isAvailable();
                        }
                        catch (IllegalStateException e)
                        {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        }, "taskplanner");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager pluginManager)
    {
        // The remote GUI modules are registered first; that method checks on its own whether
        // remotegui is loaded.
        registerRemoteGuiModules(pluginManager);
        // One servlet instance serves two roles: it is registered as a plugin servlet here and,
        // when jsonrepository is loaded, also as the mDNS service below.
        RepositoryServlet servlet = new RepositoryServlet();
        pluginManager.register(PluginPermissionChecker.class, new RepositoryPermissionChecker());
        pluginManager.register(PluginServlet.class, servlet);

        // The XML-RPC service is registered only when the xmlrpc plugin is present.
        if (pluginManager.isPluginLoaded("xmlrpc"))
        {
            registerXmlRpcService(pluginManager);
        }
        if (pluginManager.isPluginLoaded("jsonrepository"))
        {
            pluginManager.register(MDNSServletService.class, servlet);
        }
        pluginManager.register(ConfigStructureProvider.class, new RepositoryConfigStructureProvider());

        if (pluginManager.isPluginLoaded("taskplanner"))
        {
            // Register the result action for the taskplanner plugin
            pluginManager.register(ResultActionFactory.class, new RepositoryResultActionFactory());
        }

        if (pluginManager.isPluginLoaded("maintenance"))
        {
            // The same cache action instance is handed to the cache extension, so both
            // registrations work on one object.
            RepositoryCacheAction cacheAction = new RepositoryCacheAction();
            pluginManager.register(MaintenanceCacheAction.class, cacheAction);
            pluginManager.register(MaintenanceCacheExtension.class, new RepositoryCacheExtension(cacheAction));
        }

        // register the UsersAndGroups related features
        pluginManager.register(FieldPanelDefinition.class, new RepositoryFieldPanel(UsersAndGroups.GROUPTYPE_ALLUSERS));
        // A repository field panel is registered for each of the two group types, all users and
        // standard groups.
        pluginManager.register(FieldPanelDefinition.class, new RepositoryFieldPanel(UsersAndGroups.GROUPTYPE_STANDARD));

        // The hint text is read from USERSANDGROUPS_MSG on each getHint call, not once at
        // registration.
        pluginManager.register(FieldDefinition.class,
                               new HintGroupFieldDefinition(RepositoryFieldPanel.GROUP_ID, 100)
                               {
                                   /**
                                    * {@inheritDoc}
                                    */
                                   @Override
                                   public String getHint()
                                   {
                                       return USERSANDGROUPS_MSG.getMsg("usersandgroupsmanager.fieldPanelDefinition.group.repository.hint");
                                   }
                               });

        pluginManager.register(FieldDefinition.class, new RepositoryFieldDefinition(4));
        pluginManager.register(FieldDefinition.class, new RepositoryFieldDefinition(2));
        pluginManager.register(FieldDefinition.class, new RepositoryFieldDefinition(1));
        pluginManager.register(UserGroupField.class, GROUP_FIELD_REPO_HOME_PERMISSION);

        // The home permission field's key is associated with the all-users group type and, below,
        // with the standard group type; each association gets its own one-element set.
        pluginManager.register(FieldAndGroupTypeAssociation.class,
                               new FieldAndGroupTypeAssociation(UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                                new HashSet<String>(Arrays.asList(GROUP_FIELD_REPO_HOME_PERMISSION.getKey()))));
        pluginManager.register(FieldAndGroupTypeAssociation.class,
                               new FieldAndGroupTypeAssociation(UsersAndGroups.GROUPTYPE_STANDARD,
                                                                new HashSet<String>(Arrays.asList(GROUP_FIELD_REPO_HOME_PERMISSION.getKey()))));

        // The repository manager is told once all vetoes are done; vetoFinished calls with a
        // non-null type are ignored.
        pluginManager.register(ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished(VetoType type)
            {
                if (type == null)
                { // last veto done
                    RepositoryManager.getInstance().signalAllVetosDone();
                }
            }
        });

        // takeout
        pluginManager.register(TakeoutDataProvider.class, new RepositoryTakeoutDataProvider());
    }

    /**
     * Does nothing unless remotegui is loaded. Each module is created before its servlet because
     * the servlets take the module paths: the tree module's path goes to the repository browser
     * servlet and the browser module's path to the Echo servlet.
     */
    private void registerRemoteGuiModules(ServerPluginManager manager)
    {
        if (manager.isPluginLoaded("remotegui"))
        {

            // register the modules
            RepositoryBrowserModule browserModule = new RepositoryBrowserModule();
            manager.register(IModule.class, browserModule);
            RepositoryTreeModule treeModule = new RepositoryTreeModule();
            manager.register(IModule.class, treeModule);

            // add servlets
            manager.register(PluginServlet.class, new RepositoryBrowserServlet(treeModule.getPath()));
            manager.register(PluginServlet.class, new EchoApplicationServlet(browserModule.getPath()));

            // repository file system service
            manager.register(FileSystemService.class, new RepositoryFileSystemService());

            // add supporting JS files
            FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
            // The browser module script is read from this class's class loader and bundled as a
            // UTF-8 JavaScript file registered for remotegui under the name
            // "repositorybrowsermodule.js".
            file.add(RepositoryServerPlugin.class.getClassLoader()
                    .getResource("com/inet/remote/gui/modules/repositorybrowser/repositorybrowsermodule.js"));
            manager.register(CombinedFileDescription.class,
                             new CombinedFileDescription("remotegui", 1, "repositorybrowsermodule.js", file));
        }
    }

    /**
     * Kept separate and called only after registerExtension has found the xmlrpc plugin loaded.
     */
    private void registerXmlRpcService(ServerPluginManager manager)
    {
        manager.register(InetXmlRpcService.class, new RepositoryXmlRpcService());
    }

    /**
     * The version of the repository format.
     */
    public static final int REPOSITORY_FOMAT_VERSION = 1;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
        // The returned repository is not used; only the call to getActiveRepository is made.
        RepositoryManager.getInstance().getActiveRepository();
    }

}
