/*
 * Registers the Ad Hoc module with the server plugin manager. This covers help providers, GUI
 * modules and their servlets, a combined JavaScript file, Echo2 services, the XML request servlet,
 * configuration structure and a permission checker. The request servlet is registered without a
 * factory. A listener hands it one from a background thread once vetoFinished is called with a
 * null veto type. reset shuts down the static factory if one exists, and restart obtains a factory
 * again.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.cache.impl.permissions.WebPermissions;
import com.inet.adhoc.server.structure.AdHocConfigStructureProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.echo2.EchoApplicationServlet;
import com.inet.remote.gui.modules.adhoc.AdHocDownloadService;
import com.inet.remote.gui.modules.adhoc.AdHocImageService;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.AdHocResourceService;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;

import nextapp.echo2.webrender.Service;

/**
 * Server side plugin for the AdHoc module
 */
@PluginInfo(id = "adhoc",
             dependencies = "reporting;remotegui",
             optionalDependencies = "repository;drive",
             internal = "adhocClient.jar",
             packages = "com.inet.adhoc",
             version = "24.10.830",
             group = "applications;reporting",
             flags = "helpdesk",
             permissions = "adhoc_service",
             icon = "com/inet/remote/gui/modules/adhoc/adhoc_48.png")
public class AdhocServerPlugin implements ServerPlugin
{

    /**
     * This message provide access to the resources.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.adhoc.base.i18n.LanguageResources",
                                                             AdhocServerPlugin.class);

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Each provider links a help topic id to the permission needed to see it. The
        // configuration provider is also registered under the "configuration" key.
        container.add(new HelpProviderImpl("adhoc", 4040, WebPermissions.MODULE_ADHOC)
        {
        });
        container.add(new ConfigHelpProvider("configuration", 4500, Permission.CONFIGURATION)
        {
        }, "configuration");
        container.add(new HelpProviderImpl("usersandgroupsmanager", 9220, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)
        {
        });
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        //register adhoc module to browser.
        AdHocModule adhocModule = new AdHocModule();
        adhocModule.getRequiredPermission();
        // The module instance stays in use below because its path names the Echo servlet that
        // serves it.
        spm.register(IModule.class, adhocModule);

        //register help module
        com.inet.remote.gui.modules.adhoc.AdHocHelpModule helpModule = new com.inet.remote.gui.modules.adhoc.AdHocHelpModule();
        spm.register(IModule.class, helpModule);

        //Register the help servlet
        spm.register(PluginServlet.class, new com.inet.remote.gui.modules.adhoc.AdHocHelpServlet(helpModule.getPath()));

        //register servlet of adhoc module to browser
        spm.register(PluginServlet.class, new EchoApplicationServlet(adhocModule.getPath()));

        // Starts with no URLs. The Ad Hoc script is then appended from this plugin's classloader
        // and published to "remotegui" under the name adhocmodule.js.
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        combinedFile.add( AdhocServerPlugin.class, "/com/inet/remote/gui/modules/adhoc/adhocmodule.js" );
        CombinedFileDescription cfd = new CombinedFileDescription( "remotegui", 1, "adhocmodule.js", combinedFile );
        spm.register( CombinedFileDescription.class, cfd );

        //register other stuff
        spm.register(Service.class, AdHocResourceService.INSTANCE);
        spm.register(Service.class, AdHocImageService.INSTANCE);
        spm.register(Service.class, AdHocDownloadService.INSTANCE);
        // The listener below captures this same instance, so the factory it sets later reaches the
        // servlet the manager actually serves.
        AdHocServlet servlet = new AdHocServlet();
        spm.register(PluginServlet.class, servlet);
        spm.register(ConfigStructureProvider.class, new AdHocConfigStructureProvider());
        spm.register(PluginPermissionChecker.class, new AdHocPermissionChecker());
        spm.register(ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {

            @Override
            public void vetoFinished( VetoType vetoType )
            {
                // Only a null veto type triggers initialization. Any other value leaves the
                // servlet without an injected factory.
                if (vetoType == null)
                {
                    // The factory is created and set on its own named thread, so the listener
                    // returns at once. Until setFactory runs, the servlet works with whatever init
                    // found.
                    new Thread(() -> {
                        servlet.setFactory(AHRequestHandlerFactory.getInstance(false, true));
                    }, "Ad Hoc Cache Initializer").start();

                }
            }
        });
    }

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
        // it is possible that we don't have an instance
        IRequestHandlerFactory requestHandlerFactory = IRequestHandlerFactory.getStaticInstance();
        if (requestHandlerFactory != null)
        {
            requestHandlerFactory.shutDown();
        }

    }

    @Override
    public void restart()
    {
        // The returned factory is not passed to the registered servlet here.
        AHRequestHandlerFactory.getInstance(false, true);
    }
}
