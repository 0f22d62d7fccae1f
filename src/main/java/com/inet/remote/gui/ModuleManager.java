package com.inet.remote.gui;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * The modules of the web interface that the plugins register as extension {@link IModule}, and the check whether the
 * current user may open a module.
 */
public class ModuleManager implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Returns the registered module with the path.
     *
     * @param path the path of the module, e.g. "/repositorybrowser.embedded"
     * @return the module or null if no module has this path
     */
    @Nullable
    public IModule getModule( @Nonnull String path )
    {
        for( IModule module : ServerPluginManager.getInstance().get( IModule.class ) )
        {
            if( path.equals( module.getPath() ) )
            {
                return module;
            }
        }
        return null;
    }

    /**
     * Returns the registered modules.
     *
     * @param onlyForUser true: only the modules that the current user may open
     * @return the modules in the order of their registration
     */
    @Nonnull
    public List<IModule> getModules( boolean onlyForUser )
    {
        List<IModule> modules = new ArrayList<>();
        for( IModule module : ServerPluginManager.getInstance().get( IModule.class ) )
        {
            if( !onlyForUser || isModuleAllowed( module ) )
            {
                modules.add( module );
            }
        }
        return modules;
    }

    /**
     * Returns the paths of the modules that are listed in the menu and that the current user may open.
     *
     * @return the paths in the order of the registration of the modules
     */
    @Nonnull
    public ArrayList<String> getModuleIds()
    {
        ArrayList<String> paths = new ArrayList<>();
        for( IModule module : getModules( true ) )
        {
            if( !module.isInternal() )
            {
                paths.add( module.getPath() );
            }
        }
        return paths;
    }

    /**
     * Opens the module with the path from the active Echo2 application. Every module is served at its own path, so the
     * browser is sent there; a module that does not exist shows the error module with a {@link ModuleNotFoundException}
     * and a module that the current user may not open shows the access denied page.
     *
     * @param path the path of the module, e.g. "/start"
     */
    public void navigate( @Nonnull String path )
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        IModule module = getModule( path );
        if( module == null )
        {
            IModule errorModule = getModule( "/error" );
            if( app != null && errorModule != null )
            {
                app.setContextProperty( "errormessage", new ModuleNotFoundException( path ) );
                Object content = errorModule.getContent( this );
                if( content instanceof ContentPane )
                {
                    app.getDefaultWindow().setContent( (ContentPane)content );
                }
            }
            return;
        }
        if( checkForRedirectToAccessDenied( module ) || app == null )
        {
            return;
        }
        Connection connection = WebRenderServlet.getActiveConnection();
        String contextPath = connection == null ? null : connection.getRequest().getContextPath();
        app.enqueueCommand( new BrowserRedirectCommand( (contextPath == null ? "" : contextPath) + module.getPath() ) );
    }

    /**
     * Checks whether the current user may open the module.
     *
     * @param module the module
     * @return true if the module needs no permission or the user has it
     */
    public boolean isModuleAllowed( @Nonnull IModule module )
    {
        if( module instanceof AngularModule )
        {
            return ((AngularModule)module).isAccessAllowed();
        }
        Permission permission = module.getRequiredPermission();
        return permission == null || SystemPermissionChecker.checkAccess( permission );
    }

    /**
     * Checks whether the current user may open the module; if not, the active Echo application shows the access
     * denied page instead of the module.
     *
     * @param module the module to check
     * @return true if the access denied page is shown and the module must not build its content
     */
    public static boolean checkForRedirectToAccessDenied( @Nonnull IModule module )
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        if( app instanceof MainRemoteApplication )
        {
            MainRemoteApplication mainApp = (MainRemoteApplication)app;
            if( !mainApp.getModuleManager().isModuleAllowed( module ) )
            {
                mainApp.showAccessDenied( module );
                return true;
            }
        }
        return false;
    }
}
