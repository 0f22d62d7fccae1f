package com.inet.gwt.servlet;

import com.inet.gwt.common.server.IModule;
import com.inet.gwt.common.server.MiscellaneousHandler;
import com.inet.gwt.common.server.ModuleAccessFilter;
import com.inet.gwt.common.server.ModuleLoader;
import com.inet.gwt.common.server.ModuleResourceServlet;
import com.inet.gwt.common.server.RPCHandler;
import com.inet.remote.gui.RemoteModuleContainer;
import com.inet.report.BaseUtils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base servlet of the GWT modules. The remote interface servlet creates it by name and forwards every request
 * whose path starts with the context of a GWT module, <code>/MODULE/...</code>. A request is first checked against the
 * permission of its module, then served by the RPC service registered at its path, by a raw HTTP servlet of the
 * module or by a resource of the module's package.
 */
public class CRGWTServlet extends HttpServlet {

    /**
     * The name of the init parameter that lists the contexts of the GWT modules, separated with "||".
     */
    private static final String CONTEXTS = "contexts";

    private final ModuleLoader moduleLoader;

    private ModuleAccessFilter accessFilter;

    private RPCHandler rpcHandler;

    private MiscellaneousHandler miscHandler;

    private ModuleResourceServlet resourceServlet;

    /**
     * Creates the servlet. The modules are read from the files <code>com/inet/gwt/module.properties</code> of the
     * updateable class loader.
     *
     * @param moduleContainer takes the Echo2 modules that the GWT modules register
     */
    public CRGWTServlet( RemoteModuleContainer moduleContainer ) {
        moduleLoader = new ModuleLoader( BaseUtils.getUpdateableClassLoader(), moduleContainer );
    }

    /**
     * Creates the handlers once; the RPC handler registers the services common to all modules.
     *
     * @throws ServletException if the handlers can't be created
     */
    private void createHandlers() throws ServletException {
        if( rpcHandler != null ) {
            return;
        }
        try {
            rpcHandler = new RPCHandler( moduleLoader );
        } catch( Throwable t ) {
            throw new ServletException( t );
        }
        accessFilter = new ModuleAccessFilter( moduleLoader );
        miscHandler = new MiscellaneousHandler( moduleLoader );
        resourceServlet = new ModuleResourceServlet( moduleLoader );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        // sets the config, the servlet context of the resource servlet and the services come from it
        super.init( config );
        rpcHandler.init( config );
        miscHandler.init( config );
        resourceServlet.init( config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws ServletException {
        createHandlers();
        if( getServletConfig() == null ) {
            // called directly, without a config
            rpcHandler.init();
            miscHandler.init();
        }
    }

    /**
     * Returns the init parameter of the config. The parameter "contexts" lists the contexts of the loaded modules if
     * the config does not set it.
     *
     * @param name the name of the parameter
     * @return the value or null
     */
    @Override
    public String getInitParameter( String name ) {
        String value = getServletConfig() == null ? null : super.getInitParameter( name );
        if( value == null && CONTEXTS.equals( name ) ) {
            StringBuilder contexts = new StringBuilder();
            for( String context : moduleLoader.getModules().keySet() ) {
                if( contexts.length() > 0 ) {
                    contexts.append( "||" );
                }
                contexts.append( context );
            }
            value = contexts.toString();
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        createHandlers();
        if( !accessFilter.checkAccess( req, resp ) ) {
            // a denied access has been answered already, an unknown module not
            if( !resp.isCommitted() ) {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            }
            return;
        }
        if( rpcHandler.serve( req, resp, getServletConfig() ) || miscHandler.serve( req, resp ) || resourceServlet.serve( req, resp ) ) {
            return;
        }
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Cleans up all loaded modules.
     */
    @Override
    public void destroy() {
        for( IModule module : moduleLoader.getModules().values() ) {
            try {
                module.cleanUp( moduleLoader );
            } catch( Throwable t ) {
                BaseUtils.error( t );
            }
        }
        super.destroy();
    }
}
