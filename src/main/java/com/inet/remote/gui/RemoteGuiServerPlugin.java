package com.inet.remote.gui;

import com.inet.annotations.InternalApi;
import com.inet.http.PluginServlet;
import com.inet.http.RootServletPriorityMatch;
import com.inet.http.RootServletProvider;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.echo2.EchoApplicationServlet;
import com.inet.remote.gui.modules.error.ErrorModule;
import com.inet.remote.gui.modules.login.LoginModule;
import com.inet.remote.gui.modules.logout.LogoutModule;
import com.inet.remote.gui.modules.start.StartModule;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * The host of the modules of the web interface. Plugins register their modules as extension {@link IModule} and the
 * servlets of the modules at the module paths, but only if this plugin is loaded; this plugin serves the module selection
 * at the root of the web application: the modules that the current user may open.
 */
@PluginInfo( id = "remotegui",
    version = ServerPlugin.CORE_VERSION,
    group = "system",
    packages = "com.inet.remote.gui",
    description = "Web interface: the selection of the web modules that the plugins register.",
    description_de = "Weboberfläche: die Auswahl der Webmodule, die die Plugins registrieren." )
@InternalApi
public class RemoteGuiServerPlugin implements ServerPlugin
{
    /**
     * The priority of the module selection as root servlet; another root servlet with a higher priority wins.
     */
    private static final int ROOT_PRIORITY = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        if( ServerPluginManager.IS_SERVLET_API )
        {
            ModuleSelectionServlet servlet = new ModuleSelectionServlet();
            RootServletPriorityMatch match = new RootServletPriorityMatch( ROOT_PRIORITY, servlet );
            manager.register( RootServletProvider.class, new RootServletProvider()
            {
                @Nonnull
                @Override
                public RootServletPriorityMatch getRootServletMatch( @Nonnull String userAgent, @Nonnull HttpServletRequest req )
                {
                    // only the root itself: every other path without servlet stays "not found"
                    return ModuleSelectionServlet.isRoot( req ) ? match : NO_MATCH;
                }
            } );

            // the internal Echo2 modules of the web interface, each served as Echo2 application at its path
            for( IModule module : new IModule[] { new LoginModule(), new LogoutModule(), new StartModule(), new ErrorModule() } )
            {
                manager.register( IModule.class, module );
                manager.register( PluginServlet.class, new EchoApplicationServlet( module.getPath() ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager manager )
    {
        // the modules are read on every request
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }
}
