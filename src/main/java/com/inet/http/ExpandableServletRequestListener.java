/*
 * Forwards servlet request start and end events to the ServletRequestListener extensions from the
 * plugin manager, binding each started request to SessionStore before those listeners run. The
 * listener list loads lazily and only once the plugin manager is in INIT state, and at that moment
 * the blocking filter is unregistered. Until then, requests reach no plugin listener and are not
 * bound to SessionStore.
 */
package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delegates the servlet request events to the listeners provided by plugins.
 *
 */
@InternalApi
public class ExpandableServletRequestListener implements ServletRequestListener
{
    private List<ServletRequestListener> listeners;

    private void loadListeners()
    {
        if( listeners == null )
        {
            if( ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
            {
                // remove the blocking filter
                DynamicExtensionManager.getInstance().unregister( Filter.class, BLOCK_FILTER );
                // load all servlet request listeners
                listeners = ServerPluginManager.getInstance().get( ServletRequestListener.class );
            }
        }
    }

    /**
     * A {@link Filter} that will cancel the request and report that this listener has not been registered.
     */
    public final static Filter BLOCK_FILTER = new BlockingFilter();

    /**
     * Never passes the request on to the chain; it always answers with HTTP 500 naming this
     * listener class, casting the response to HttpServletResponse.
     */
    static class BlockingFilter implements Filter
    {
        @Override
        public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
                        throws IOException, ServletException
        {
            ( (HttpServletResponse)response )
                            .sendError( 500, ExpandableServletRequestListener.class.getName() + " must be registered" );
        }
    }

    @Override
    public void requestDestroyed( ServletRequestEvent sre )
    {
        loadListeners();
        if( listeners != null )
        {
            for( ServletRequestListener l : listeners )
            {
                l.requestDestroyed( sre );
            }
        }
    }

    @Override
    public void requestInitialized( ServletRequestEvent sre )
    {
        loadListeners();
        if( listeners != null )
        {
            // Bound only after loading succeeded, so plugin listeners can read the current request
            // through SessionStore.
            SessionStore.setHttpServletRequest( (HttpServletRequest)sre.getServletRequest() );
            for( ServletRequestListener l : listeners )
            {
                l.requestInitialized( sre );
            }
        }
    }

}
