package com.inet.remote.gui.access;

import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that send a list of all registered modules back.
 *
 */
public class ModuleListServlet extends AngularServlet<Object>
{

    private ModuleManager moduleManager;

    /**
     * Create a servlet that return all registered module at the path "/start".
     * 
     * @param moduleManager The ModuleManager with all registered modules.
     */
    public ModuleListServlet( ModuleManager moduleManager )
    {
        super( "/start" );
        this.moduleManager = moduleManager;
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.access.AngularServlet#handle(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
     */
    @Override
    public Object handle( HttpServletRequest req, HttpServletResponse resp, Object param )
    {
        // Assumes a session user is present; without one, getWebUserName below throws a
        // NullPointerException.
        WebUserInfo user = WebUserInfoFactory.getSessionWebUserInfo();
        ArrayList<Module> modules = new ArrayList<Module>();
        // getPaths leaves out the internal modules and those the user has no permission for.
        for( String path : moduleManager.getPaths() )
        {
            IModule module = moduleManager.getModule( path );
            // Presumes every path from getPaths resolves to a module; a null entry would throw
            // here.
            modules.add( new Module( module.getPath(), module.getBigIconUrl(), module.getName(),
                                     module.getDescription() ) );
        }
        ModulesResponse response = new ModulesResponse();
        response.setModules( modules );
        response.setUser( user.getWebUserName() );
        return response;
    }

}
