package com.inet.pdfc.webgui.server.websocket;

import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.webgui.server.events.PersistenceEventDispatcher;
import com.inet.pdfc.webgui.server.events.SessionObserver;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages all information, which are bind to a single connection.
 */
public class PollingConnectionManager implements WebSocketConnectionListener
{
    /**
     * Stores currently used {@link PersistenceEventDispatcher} of a connection, mapped from pollingID.
     */
    private HashMap<String, PersistenceEventDispatcher> observers = new HashMap<>();

    /**
     * Stores all currently active polling requests.
     */
    private Map<String, SessionObserver> pollingListeners = new ConcurrentHashMap<>();

    /**
     * Stores the number of connections for each user ID.
     */
    private Map<GUID, Integer> connectionCounts = new ConcurrentHashMap<>();

    /**
     * Creates and saves a new {@link PersistenceEventDispatcher} for a connection and a already existing comparison.
     *
     * @param pollingID the id to identify the polling session
     * @param persistence the comparison to observe
     * @return the created {@link PersistenceEventDispatcher}.
     */
    public PersistenceEventDispatcher registerObserver( String pollingID, ComparePersistence persistence )
    {
        // Detaches any earlier dispatcher for this pollingID first, so that one polling id drives
        // only one dispatcher.
        unregisterObserver( pollingID, persistence );

        // The dispatcher is bound to the account that is current on the calling thread.
        PersistenceEventDispatcher observer =
                new PersistenceEventDispatcher( pollingID, persistence.getGUID(), UserManager.getInstance().getCurrentUserAccountID() );
        synchronized ( observers )
        {
            observers.put( pollingID, observer );
        }
        persistence.addObserver( observer );

        return observer;
    }

    /**
     * Returns the {@link PersistenceEventDispatcher} of a connection.
     *
     * @param pollingID the ID of the session with which the observer was created
     * @return the {@link PersistenceEventDispatcher} or null if none exists
     */
    public PersistenceEventDispatcher getObserver( String pollingID )
    {
        synchronized ( observers )
        {
            return observers.get( pollingID );
        }
    }

    /**
     * Removes a {@link PersistenceEventDispatcher} from the observers.
     *
     * @param pollingID the ID of the session with which the observer was created
     * @param persistence the persistence for which the observer is used
     */
    public void unregisterObserver( String pollingID, ComparePersistence persistence )
    {
        PersistenceEventDispatcher observer;
        synchronized ( observers )
        {
            observer = observers.remove( pollingID );
        }

        if ( observer != null )
        {
            persistence.removeObserver( observer );
        }
    }

    @Override
    public void connectionClosed( String id )
    {
        SessionObserver pollingListener = this.pollingListeners.get( id );
        if ( pollingListener != null )
        {
            UserPersistenceManager userPersistenceManager =
                    ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
            // The listener is detached from the user persistence before it is removed from the
            // map.
            userPersistenceManager.removeObserver( pollingListener.getUserID(), pollingListener );

            removePollingListener( id );
        }
    }

    @Override
    public void connectionOpened( String id )
    {
        // Nothing to do here
    }

    /**
     * @param id ID of the given polling listener
     * @return the observer or null if none
     */
    public SessionObserver getPollingListener( String id )
    {
        return this.pollingListeners.get( id );
    }

    /**
     * Removes opened connection from a listener.
     *
     * @param pollingID the id to get the listener
     * @return the removed listener for further handling or null if none
     */
    public SessionObserver removePollingListener( String pollingID )
    {
        SessionObserver pollingListener = this.pollingListeners.remove( pollingID );

        if ( pollingListener != null )
        {
            GUID user = pollingListener.getUserID();

            // The lock makes get-then-put on the count atomic; ConcurrentHashMap alone would let
            // two concurrent calls both read 1 and both write 2.
            synchronized ( this )
            {
                Integer count = connectionCounts.get( user );

                // A count of 1, or no count at all, removes the entry, so hasConnections returns
                // false for that user.
                if ( count != null && count > 1 )
                {
                    connectionCounts.put( user, count - 1 );
                }
                else
                {
                    connectionCounts.remove( user );
                }
            }
        }

        return pollingListener;
    }

    /**
     * Saves an opened connection for a listener.
     *
     * @param pollingID the id to bind the polling listener
     * @param pollingListener the polling session
     */
    public void addPollingListener( String pollingID, SessionObserver pollingListener )
    {
        // Adding under an existing pollingID replaces the listener but still raises the user's
        // count.
        this.pollingListeners.put( pollingID, pollingListener );
        GUID user = pollingListener.getUserID();

        synchronized ( this )
        {
            Integer count = connectionCounts.get( user );
            count = count == null ? 1 : count + 1;
            connectionCounts.put( user, count );
        }
    }

    /**
     * Determines whether a user has registered polling sessions.
     *
     * @param userId the user ID to check for existing connections
     * @return true only if the user has one ore more registered polling session, false otherwise.
     */
    public boolean hasConnections( GUID userId )
    {
        // Reads under the same lock as the count updates, so it sees their result.
        synchronized ( this )
        {
            return connectionCounts.containsKey( userId );
        }
    }

    /**
     * Retrieves the polling IDs of the polling sessions(s) associated to the user.
     *
     * @param userID the GUID of the user whose polling IDs to retrieve
     * @return the polling IDs of the user mapped to the id of the observed persistence.
     */
    public Map<String, GUID> getPollingIdsByUser( GUID userID )
    {
        Map<String, GUID> map = new HashMap<String, GUID>();
        for ( Map.Entry<String,SessionObserver> es : pollingListeners.entrySet() )
        {
            // userID must not be null.
            if ( userID.equals( es.getValue().getUserID() ) )
            {
                String pollingID = es.getKey();
                // Every polling id of the user needs a registered observer; otherwise get returns
                // null and getPersistenceId throws NullPointerException.
                map.put( pollingID, getObserver( pollingID ).getPersistenceId() );
            }
        }
        return map;
    }
}
