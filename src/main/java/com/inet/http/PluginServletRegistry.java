package com.inet.http;

import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The registered {@link PluginServlet}s by their path specs, for the {@link PluginDispatcherServlet}. A registry is
 * built again whenever the extensions change; servlets of the previous registry stay initialized and only the new ones
 * are initialized.
 */
class PluginServletRegistry
{

    /** The servlets, longest path spec first. */
    private final List<PluginServlet> servlets;

    /**
     * Create a registry from the current extensions.
     * 
     * @param config the config of the dispatcher servlet, passed to the plugin servlets
     * @param previous the registry before or null
     * @throws ServletException if the init of a servlet fails
     */
    PluginServletRegistry( @Nonnull ServletConfig config, @Nullable PluginServletRegistry previous ) throws ServletException
    {
        List<PluginServlet> current = ServerPluginManager.getInstance().get( PluginServlet.class );
        Map<PluginServlet, Boolean> known = new IdentityHashMap<>();
        if( previous != null )
        {
            for( PluginServlet servlet : previous.servlets )
            {
                known.put( servlet, Boolean.TRUE );
            }
        }
        List<PluginServlet> list = new ArrayList<>();
        for( PluginServlet servlet : current )
        {
            if( known.remove( servlet ) == null )
            {
                servlet.init( config );
                LogManager.getConfigLogger().debug( "Servlet " + servlet.getPathSpec() + ": " + servlet.getClass().getName() );
            }
            list.add( servlet );
        }
        // servlets that were removed
        for( PluginServlet servlet : known.keySet() )
        {
            destroy( servlet );
        }
        Collections.sort( list, ( a, b ) -> Integer.compare( b.getPathSpec().length(), a.getPathSpec().length() ) );
        servlets = list;
    }

    /**
     * Find the servlet for a path. A path spec matches the path itself and all paths below it; the path spec "/"
     * matches every path for which no other path spec matches.
     * 
     * @param path the path of the request without context path
     * @return the servlet or null
     */
    @Nullable
    PluginServlet findServlet( @Nonnull String path )
    {
        for( PluginServlet servlet : servlets )
        {
            String spec = servlet.getPathSpec();
            if( spec.equals( "/" ) || path.equals( spec ) || ( path.startsWith( spec ) && ( spec.endsWith( "/" ) || path.charAt( spec.length() ) == '/' ) ) )
            {
                return servlet;
            }
        }
        return null;
    }

    /**
     * Find the servlet for a path that no path spec matches, from the registered {@link RootServletProvider}s.
     * 
     * @param path the path of the request without context path
     * @param request the request
     * @return the servlet with the highest priority or null
     */
    @Nullable
    PluginServlet findRootServlet( @Nonnull String path, @Nonnull HttpServletRequest request )
    {
        String userAgent = request.getHeader( "User-Agent" );
        RootServletPriorityMatch best = RootServletProvider.NO_MATCH;
        for( RootServletProvider provider : ServerPluginManager.getInstance().get( RootServletProvider.class ) )
        {
            RootServletPriorityMatch match = provider.getRootServletMatch( userAgent == null ? "" : userAgent, request );
            if( match != null && match.compareTo( best ) < 0 )
            {
                best = match;
            }
        }
        return best.getPluginServlet();
    }

    /**
     * Destroy all servlets.
     */
    void destroy()
    {
        for( PluginServlet servlet : servlets )
        {
            destroy( servlet );
        }
    }

    /**
     * Destroy a servlet, errors are logged.
     * 
     * @param servlet the servlet
     */
    private static void destroy( PluginServlet servlet )
    {
        try
        {
            servlet.destroy();
        }
        catch( Throwable th )
        {
            LogManager.getConfigLogger().error( th );
        }
    }
}
