/*
 * Handles "titlechanged" by storing the client's title as the comparison's "title" meta property.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.TitleChangedData;

import java.io.IOException;

/**
 * Update the title of a comparison.
 *
 */
public class TitleChangedEvent extends SecuredEvent<TitleChangedData>
{

    @Override
    public String getEventName()
    {
        return "titlechanged";
    }

    @Override
    public void process( WebSocketEventHandler webSocketEventHandler,
                                WebsocketConnection websocketConnection, UserSession userSession,
                                ComparePersistence persistence, TitleChangedData data ) throws IOException
    {
        // A null title is stored as an empty string.
        persistence.setMetaProperty( "title", data.getTitle() == null ? "" : data.getTitle() );
    }

}
