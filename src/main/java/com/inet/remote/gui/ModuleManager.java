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
