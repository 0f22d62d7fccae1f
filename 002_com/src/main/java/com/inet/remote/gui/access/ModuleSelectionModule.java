package com.inet.remote.gui.access;

import com.inet.remote.gui.BaseModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.report.permissions.Permission;

import java.util.Locale;

/**
 *  Start page for angular that gives access to all registered modules.
 *
 */
public class ModuleSelectionModule extends BaseModule
{

    /**
     * Create the internal angular module that provide a list of all modules at the path "/start".
     * 
     * @param moduleManager The ModuleManager with all registered modules.
     */
    public ModuleSelectionModule( ModuleManager moduleManager )
    {
        // ModuleListServlet sets its own base path "/start"; this has to stay in step with
        // getPath.
        addServlet( new ModuleListServlet( moduleManager ) );
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getName()
     */
    @Override
    public String getName()
    {
        return "Module Selection";
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getPath()
     */
    @Override
    public String getPath()
    {
        // Must match the "/start" passed to ModuleListServlet, or path stripping in serveResource
        // fails.
        return "/start";
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getDescription()
     */
    @Override
    public String getDescription()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getIconUrl()
     */
    @Override
    public String getIconUrl()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getBigIconUrl()
     */
    @Override
    public String getBigIconUrl()
    {
        return null;
    }

    @Override
    public boolean isInternal()
    {
        return true;
    }

    @Override
    public Permission getRequiredPermission() {
        return null;
    }

    @Override
    public void setLocale(Locale locale) {
    	// nothing to do
    }
}
