/*
 * Handles a client's disconnect: it detaches the connection from its comparison, marks a logged-in
 * user as disconnected, keeps the search overlay state in the session and removes the polling ID
 * from the comparison registry. Because isAuthRequired returns false, SecuredEvent.execute lets
 * anonymous connections through with a null user session.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.events.data.DisconnectData;
import com.inet.pdfc.webgui.server.websocket.MyComparisonsRegistry;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;

import java.io.IOException;

/**
 * Disconnects the persistence.
 */
public class DisconnectEvent extends SecuredEvent<DisconnectData>
{

    /**
     * Ongoing async polling sessions.
     */
    private final PollingConnectionManager sessions;

    /**
     * @param sessions Ongoing async polling sessions.
     */
    public DisconnectEvent( PollingConnectionManager sessions )
    {
        this.sessions = sessions;
    }

    @Override
    public String getEventName()
    {
        return "disconnect";
    }

    @Override
    public void process( WebSocketEventHandler handler, WebsocketConnection wsConnection, UserSession userSession, ComparePersistence persistence, DisconnectData data ) throws IOException
    {
        if( persistence != null )
        {
            // Done only when a persistence was resolved from the request's GUID; without one there
            // is nothing to unregister.
            sessions.unregisterObserver( wsConnection.getPollingID(), persistence );
            if( userSession != null )
            {
                persistence.notifyUserAccess( userSession, UserState.DISCONNECTED );
            }
        }
        // Store the state of search overlay in session
        SearchTextEvent.setSearchControlVisible( wsConnection, data.isSearchActive() );
        // remove the client.
        MyComparisonsRegistry.getInstance().removeClient( wsConnection.getPollingID() );
    }

    /**
     * For such callers, execute still resolves the comparison by GUID and answers forbidden if
     * that lookup is denied.
     */
    @Override
    protected boolean isAuthRequired()
    {
        return false; // disconnect may also be called from unauthorized users
    }
}
