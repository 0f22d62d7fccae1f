/*
 * Handles "setdocument": parses the URL sent by the client, checks it with checkUrl, and passes it
 * to the comparison as its first or second document, as the data says.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.SetDocumentData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;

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
            // A malformed string throws MalformedURLException, an IOException, so it is caught
            // below and wrapped like any other failure.
            URL url = new URL( data.getUrl() );
            checkUrl( url );
            persistence.setDocument( url, data.isFirst(), true );
        }
        catch( IOException e )
        {
            throw new IOException( e );
        }
    }

    /**
     * Accepts only http and https addresses whose host is not a loopback, wildcard or link-local address.
     * @param url the address to check
     * @throws IOException if the address is not accepted
     */
    private static void checkUrl( URL url ) throws IOException
    {
        // The protocol is lowercased with Locale.ROOT, so "HTTP" and "Https" are accepted as well.
        String protocol = url.getProtocol().toLowerCase( Locale.ROOT );
        if( !"http".equals( protocol ) && !"https".equals( protocol ) )
        {
            throw new IOException( "Unsupported URL protocol: " + protocol );
        }
        String host = url.getHost();
        if( host == null || host.isEmpty() )
        {
            throw new IOException( "Missing URL host" );
        }
        for( InetAddress address : InetAddress.getAllByName( host ) )
        {
            if( address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() )
            {
                throw new IOException( "URL host not allowed: " + host );
            }
        }
    }

}
