/*
 * On each "usersessionaccess" ping, makes sure the polling connection still has both listeners it
 * depends on. One is a persistence observer registered on the comparison, the other a user-level
 * SessionObserver. Whichever is missing is registered again, with a warning in the log.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.SessionPingData;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;

/**
 * Ping event which registers the current comparison with the websocket.
 *
 */
public class SessionPingEvent extends SecuredEvent<SessionPingData>
{
    private PollingConnectionManager websocketRegistry;

    public SessionPingEvent( PollingConnectionManager websocketRegistry )
    {
        this.websocketRegistry = websocketRegistry;
    }

    /**
     * @see com.inet.pdfc.webgui.server.events.SecuredEvent#getEventName()
     */
    @Override
    public String getEventName()
    {
        return "usersessionaccess";
    }

    /**
     * The ping request
     */
    @Override
    public void process( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection,
                                UserSession userSession, ComparePersistence persistence, SessionPingData data )
                                                                                                                throws IOException
    {
        // Without a comparison there is nothing to check, so the user listener is not checked
        // either.
        if( persistence == null )
        {
            return;
        }

        String pollingID = websocketConnection.getPollingID();
        PersistenceEventDispatcher observer = websocketRegistry.getObserver( pollingID );
        // An observer held by the registry counts only if the comparison still lists it among its
        // observers; otherwise it is treated as missing.
        if( !persistence.getObservers().contains( observer ) )
        {
            observer = null;
        }
        if( observer == null )
        {
            PDFCWebGuiServerPlugin.LOGGER
                                         .warn( "Comparison " + persistence.getGUID() + " had no valid observer." );
            //we re-register the comparison for the given polling connection
            websocketRegistry.registerObserver( pollingID, persistence );
        }

        // Checked independently of the comparison observer above, per polling id.
        if( websocketRegistry.getPollingListener( pollingID ) == null )
        {
            // no observer for the user, register a new one
            GUID guid = userSession.getUserID();
            PDFCWebGuiServerPlugin.LOGGER.warn( "User " + guid + " had no valid observer." );
            // The new observer is added for the user's id in the user persistence manager and
            // stored in the registry, so later pings find it and skip this branch.
            SessionObserver observer2 = new SessionObserver( guid, websocketConnection.getPollingID() );
            ServerPluginManager.getInstance()
                                                        .getSingleInstance( UserPersistenceManager.class )
                                                                                                            .addObserver( guid,
                                                                                                                          observer2 );
            websocketRegistry.addPollingListener( pollingID, observer2 );
        }

    }

}
