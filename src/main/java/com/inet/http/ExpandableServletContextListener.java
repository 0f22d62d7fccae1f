/*
 * Forwards servlet context start and stop events to the ServletContextListener extensions from the
 * plugin manager, and on start first registers two WebSocket endpoints when the context exposes a
 * ServerContainer. The listener list is fetched lazily and only once the plugin manager reports
 * the INIT state; before that, events reach no plugin listener and loading is retried on the next
 * event.
 */
package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.http.websocket.AnonymousWebSocketEndpoint;
import com.inet.http.websocket.WebSocketServerEndpoint;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

/**
 * Delegates the servlet context events to the listeners provided by plugins.
 *
 */
@InternalApi
public class ExpandableServletContextListener implements ServletContextListener
{
    private List<ServletContextListener> listeners;

    private void loadListeners()
    {
        // Once loaded the list is kept; if the plugin manager is not yet in INIT, listeners stays
        // null and the next call tries again.
        if( listeners == null )
        {
            if( ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
            {
                listeners = ServerPluginManager.getInstance().get( ServletContextListener.class );
            }
        }
    }

    @Override
    public void contextDestroyed( ServletContextEvent sce )
    {
        loadListeners();
        if( listeners != null )
        {
            for( ServletContextListener l : listeners )
            {
                l.contextDestroyed( sce );
            }
        }
    }

    @Override
    public void contextInitialized( ServletContextEvent sce )
    {
        // The container is looked up under its standard context attribute; a missing or
        // differently typed value skips endpoint registration.
        Object container = sce.getServletContext().getAttribute( "javax.websocket.server.ServerContainer" );
        if( container instanceof ServerContainer )
        {
            try
            {
                ( (ServerContainer)container ).addEndpoint( new WebSocketServerEndpoint( "/websocket" ) );
                ( (ServerContainer)container ).addEndpoint( new WebSocketServerEndpoint( "/public/websocket" )
                {
                    // The public path reports a different endpoint class, so its connections are
                    // served by the anonymous endpoint.
                    @Override
                    public Class<?> getEndpointClass()
                    {
                        return AnonymousWebSocketEndpoint.class;
                    }
                } );

            }
            catch( DeploymentException e )
            {
                WebSocketServlet.LOGGER.error( e );
            }
        }

        loadListeners();
        if( listeners != null )
        {
            for( ServletContextListener l : listeners )
            {
                l.contextInitialized( sce );
            }
        }
    }

}
