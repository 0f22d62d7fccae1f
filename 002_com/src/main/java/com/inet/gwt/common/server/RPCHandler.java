package com.inet.gwt.common.server;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles all servlet requests from the client and search if one of the registered GWTServiceServlet matched
 * the request path.
 *
 */
public class RPCHandler {
    /**
     * Maps the full path, module context plus the servlet's RPC context, to its handler. It is
     * built once, lazily.
     */
    private Map<String, HttpServlet> servletsByPath;

    private final ModuleLoader moduleLoader;
    /**
     * Set at the start of buildServletMap, so an exception while building is not retried on the
     * next request.
     */
    private boolean initialized = false;

    /**
     * Creates a new Handler.
     * @param moduleLoader the loader for all GWTServiceServlet
     * @throws Throwable catch errors
     */
    public RPCHandler( ModuleLoader moduleLoader ) throws Throwable {
        this.moduleLoader = moduleLoader;
        // register services for all modules
        moduleLoader.registerService( null, getClass(), new RemoteRpcService( moduleLoader ) );
        moduleLoader.registerService( null, getClass(), new CommonServiceImpl( moduleLoader ) );
        moduleLoader.registerService( null, getClass(), new OptionsRpcService( moduleLoader ) );
    }

    private void buildServletMap() {
        initialized = true;
        HashMap<String, IModule> modules = moduleLoader.getModules();
        // The extra 6 slots leave room for more than one servlet per module.
        servletsByPath = new HashMap<String, HttpServlet>( modules.size() + 6 );
        ArrayList<HttpServlet> serlvets = moduleLoader.getServices( null, getClass() );
        ArrayList<GWTServiceServlet> globalServlets = null;
        if( serlvets != null ) {
            for( HttpServlet servlet : serlvets ) {
                try {
                    if( globalServlets == null ) {
                        globalServlets = new ArrayList<GWTServiceServlet>();
                    }
                    if( servlet instanceof GWTServiceServlet ) {
                        globalServlets.add( (GWTServiceServlet)servlet );
                    }
                } catch( Throwable e ) {
                    if( BaseUtils.isError() ) {
                        BaseUtils.error( "Could not load service '" + servlet + "'!" );
                        BaseUtils.error( e );
                    }
                }
            }
        }
        // register specific services
        for( Map.Entry<String, IModule> modulesEntry : modules.entrySet() ) {
            IModule module = modulesEntry.getValue();
            // Services are looked up by this class as the source, so only services registered with
            // RPCHandler.class take part.
            serlvets = moduleLoader.getServices( module, getClass() );
            if( serlvets != null ) {
                for( HttpServlet servlet : serlvets ) {
                    try {
                        if( servlet instanceof GWTServiceServlet ) {
                            GWTServiceServlet gwtServlet = (GWTServiceServlet)servlet;
                            String path = gwtServlet.getRpcContext();
                            if( path != null ) {
                                // For example, context "/abc" plus RPC context "/rpc" gives the
                                // key "/abc/rpc", which must equal the request's getPathInfo().
                                servletsByPath.put( module.getContext() + path, gwtServlet );
                            }
                        }
                    } catch( Throwable e ) {
                        if( BaseUtils.isError() ) {
                            BaseUtils.error( "Could not load service '" + servlet + "'!" );
                            BaseUtils.error( e );
                        }
                    }
                }
            }
            // Global servlets are put after module-specific ones. On the same path, the global
            // servlet replaces the module's own servlet.
            if( globalServlets != null ) {
                for( GWTServiceServlet gwtServlet : globalServlets ) {
                    String path = gwtServlet.getRpcContext();
                    if( path != null ) {
                        servletsByPath.put( module.getContext() + path, gwtServlet );
                    }
                }
            }
        }
    }

    /**
     * Serve the given request if the request path matches one of the modules
     * @param request the request from the servlet
     * @param response the response for the servlet
     * @param config the config from the servlet
     * @return true if a module servlet has handled this request
     * @throws ServletException from servlet
     * @throws IOException from servlet
     */
    public boolean serve( HttpServletRequest request, HttpServletResponse response, ServletConfig config ) throws ServletException, IOException {
        if( !initialized ) {
            buildServletMap();
        }
        // Only an exact path-info match is served; sub-paths do not match. A null path info only
        // matches a null key, and no null key is ever inserted.
        if( servletsByPath.containsKey( request.getPathInfo() ) ) {
            servletsByPath.get( request.getPathInfo() ).service( request, response );
            return true;
        }
        return false;
    }

    /**
     * This function calls init() on all servlets the RPCHandler has. It needs to be called at initialization time of the
     * servlet.
     */
    public void init() {
        if( !initialized ) {
            buildServletMap();
        }
        // A global servlet is mapped once per module, so it appears here once per module and init
        // runs on it that many times.
        for( HttpServlet servlet: servletsByPath.values() ) {
            try {
                servlet.init();
            } catch( ServletException e ) {
                // A failing servlet is logged and the remaining servlets are still initialized.
                BaseUtils.error( e );
            }
        }
    }

    /**
     * This function calls init(ServletConfig) on all servlets the RPCHandler has. It needs to be called at initialization time of the
     * servlet.
     */
    public void init(ServletConfig config) {
        if( !initialized ) {
            buildServletMap();
        }
        for( HttpServlet servlet: servletsByPath.values() ) {
            try {
                servlet.init(config);
            } catch( ServletException e ) {
                BaseUtils.error( e );
            }
        }
    }
}
