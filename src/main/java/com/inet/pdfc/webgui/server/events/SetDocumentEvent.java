package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.SetDocumentData;

import java.io.IOException;
import java.net.URL;

/**
 * Event to set a URL as a document
 *
 */
public class SetDocumentEvent extends SecuredEvent<SetDocumentData>
{

    /**
     * @see com.inet.pdfc.webgui.server.events.SecuredEvent#getEventName()
     */
    @Override
    public String getEventName()
    {
        return "setdocument";
    }

    @Override
    public void process( WebSocketEventHandler webSocketEventHandler,
                                WebsocketConnection websocketConnection, UserSession userSession,
                                ComparePersistence persistence, SetDocumentData data ) throws IOException
    {
        try
        {
            persistence.setDocument( new URL( data.getUrl() ), data.isFirst(), true );
        }
        catch( IOException e )
        {
            throw new IOException( e );
        }
    }

}
