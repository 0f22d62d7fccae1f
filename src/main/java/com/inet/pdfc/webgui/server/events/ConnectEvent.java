/*
 * Handles a client's connect request: it ties the polling connection to a per-user observer,
 * resolves or creates the comparison persistence, then sends the client its initial data.
 * SecuredEvent.execute runs first and supplies the user session and any persistence found for the
 * request's GUID. process then either reports a quota, permission or not-found problem and drops
 * the polling listener, or registers the persistence for the polling ID and sends the initial
 * state together with the returned dispatcher.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.events.data.ConnectData;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Objects;

/**
 * Initiates the sending of PageModel and diffs to this client.
 */

public class ConnectEvent extends SecuredEvent<ConnectData>
{
    /**
     * Shared store of polling listeners and persistence registrations, addressed by the
     * connection's polling ID.
     */
    private final PollingConnectionManager sessions;


    /**
     * @param sessions Ongoing async polling sessions.
     */
    public ConnectEvent( PollingConnectionManager sessions )
    {
        this.sessions = sessions;
    }

    @Override
    public String getEventName()
    {
        return "connect";
    }

    @Override
    public void process( WebSocketEventHandler handler,
                          WebsocketConnection wsConnection,
                          UserSession userSession,
                          ComparePersistence persistence,
                          ConnectData data ) throws IOException
    {
        String pollingId = wsConnection.getPollingID();

        if( userSession != null )
        {
            UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance()
                    .getSingleInstance( UserPersistenceManager.class );
            SessionObserver observer = sessions.getPollingListener( pollingId );
            // An observer left on this polling ID by a different user is detached from that user's
            // notifications and replaced, so this user's updates go to an observer of their own.
            if( observer != null && !Objects.equals(userSession.getUserID(), observer.getUserID()) )
            {
                userPersistenceManager.removeObserver( observer.getUserID(), observer );
                observer = null;
            }
            if( observer == null )
            {
                observer = new SessionObserver( userSession.getUserID(), pollingId );
                userPersistenceManager.addObserver( userSession.getUserID(), observer );
                sessions.addPollingListener( pollingId, observer );
            }
        }
        // A missing GUID means the client asks for a new comparison, so a fresh GUID is generated
        // and a persistence is created for it.
        if( data.getGuid() == null )
        {
            // create a new one

            GUID id = GUID.generateNew();

            PersistenceFactory persistenceFactory = ServerPluginManager.getInstance()
                    .getSingleInstance( PersistenceFactory.class );

            try
            {
                persistence = persistenceFactory.createPersistence( id, userSession, null );
                persistence.notifyUserAccess( userSession, null );
            }
            catch( QuotaExceededException e )
            {
                // The polling listener registered above is dropped before the error is reported,
                // so a failed connect does not leave it in the session manager.
                sessions.removePollingListener( pollingId );
                new InitialDataSender( persistence, wsConnection ).sendQuotaExceeded();
                return;
            }
            catch( IllegalStateException e )
            {
                sessions.removePollingListener( pollingId );
                new InitialDataSender( persistence, wsConnection ).sendNoOwnerPermission();
                return;
            }
        }

        // Reached, for example, when a GUID was given but execute found no persistence for it.
        if( persistence == null )
        {
            sessions.removePollingListener( pollingId );
            new InitialDataSender( persistence, wsConnection ).sendNotFound();
            return;
        }

        // The dispatcher returned for this polling ID and persistence is handed to the sender
        // along with the initial data.
        PersistenceEventDispatcher eventDispatcher = sessions.registerObserver( pollingId, persistence );
        new InitialDataSender( persistence, wsConnection ).sendInitialData( eventDispatcher );
    }

}
