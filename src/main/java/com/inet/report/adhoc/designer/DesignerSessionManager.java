package com.inet.report.adhoc.designer;

import com.inet.annotations.InternalApi;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignParticipantPresence;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPresenceUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the report sessions open in the FreeDesign designer.
 * <p>
 * Each session owns a {@link ReportDesignerSession}.
 * Sessions can be shared by multiple websocket connections, which are bound to a session via the polling ID.
 * In addition it tracks the presence and selection of all clients of a session.
 */
@InternalApi
public class DesignerSessionManager
{

    /**
     * the ID of the event to send when a new ReportRenderingUpdate is ready.
     */
    public static final String EVENT_UPDATE = "adhoc.freedesign.update";

    /**
     * the ID of the event to send when the undo state changes for a client.
     */
    public static final String EVENT_UNDO_STATE = "adhoc.freedesign.undostate";

    /**
     * the ID of the event to send when the presence (client selection of all clients) changes for a client.
     */
    public static final String EVENT_PRESENCE = "adhoc.freedesign.presence";

    /**
     * Eager singleton, so the connection listener is registered once, when the class is loaded.
     */
    private static final DesignerSessionManager INSTANCE = new DesignerSessionManager();

    /**
     * Session ID to session. Every map here is concurrent because websocket callbacks can arrive
     * on different threads.
     */
    private final Map<@Nonnull String, @Nonnull ReportDesignerSession> sessions = new ConcurrentHashMap<>();

    /**
     * Client to session. Each client belongs to at most one session at a time.
     */
    private final Map<@Nonnull String, @Nonnull String> clientSessions = new ConcurrentHashMap<>();

    /**
     * Reverse index of clientSessions. The inner sets are synchronized and are copied under their
     * own lock in getClientIDs.
     */
    private final Map<@Nonnull String, Set<@Nonnull String>> sessionClients = new ConcurrentHashMap<>();

    /**
     * Per-client selection, de-duplicated and in order. It holds an empty list from bind time
     * until the first update.
     */
    private final Map<@Nonnull String, List<@Nonnull String>> clientSelections = new ConcurrentHashMap<>();

    /**
     * A client appears in presence updates only once both its user ID and its color are known.
     */
    private final Map<@Nonnull String, @Nonnull String> clientUserIDs = new ConcurrentHashMap<>();

    private final Map<@Nonnull String, @Nonnull String> clientColors = new ConcurrentHashMap<>();

    /**
     * Get the instance of this class.
     *
     * @return the singleton instance
     */
    @Nonnull
    public static DesignerSessionManager getInstance()
    {
        return INSTANCE;
    }

    private DesignerSessionManager()
    {
        // A closed websocket unbinds its client, and this may drop the whole session.
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void connectionOpened( @Nonnull String pollingID )
            {
                // not needed
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void connectionClosed( @Nonnull String pollingID )
            {
                unregisterClient( pollingID );
            }
        } );
    }

    /**
     * Create a new (empty) report session and bind the client to it.
     *
     * @param clientID the polling ID of the client
     * @return the ID of the new session
     * @throws IOException in case of any problem
     */
    @Nonnull
    public String createNewEmptySession( @Nonnull String clientID ) throws IOException
    {
        return createSessionFromRpt( clientID, null, null );
    }

    /**
     * Create a new session from a AdHocReportDescription and bind the client to it.
     *
     * @param clientID the polling id of the client.
     * @param report the description.
     * @return the sessionID.
     * @throws IOException in case of any problem.
     */
    @Nonnull
    public String createSessionFromAdHoc( @Nonnull String clientID, @Nonnull AdHocReportDescription report ) throws IOException
    {
        // The description is converted, but the session is then created empty, as for
        // createNewEmptySession.
        report.convertToAdHocReport();
        return createSessionFromRpt( clientID, null, null );
    }

    /**
     * Create a new session loading a report.
     *
     * @param clientID the polling id of the client.
     * @param reportPath path and name of a .rpt resource.
     * @param rptBytes data of a rpt.
     * @return the sessionID.
     * @throws IOException in case of any problem.
     */
    @Nonnull
    public String createSessionFromRpt( @Nonnull String clientID, @Nullable String reportPath, byte @Nullable [] rptBytes ) throws IOException
    {
        // A fresh GUID per session, so session IDs never repeat across sessions.
        String sessionID = GUID.generateNew().toString();
        return registerSession( clientID, sessionID, new ReportDesignerSession( reportPath, rptBytes, sessionID ) );
    }

    /**
     * Get the session for a given session ID.
     *
     * @param sessionId the ID of the session
     * @return the session
     */
    @Nonnull
    public ReportDesignerSession get( @Nonnull String sessionId )
    {
        ReportDesignerSession session = sessions.get( sessionId );
        if( session == null ) {
            throw new IllegalArgumentException( "Unknown designer session: " + sessionId );
        }
        return session;
    }

    /**
     * Gets the full rendering result for the given session.
     *
     * @param sessionID the ID of the session
     * @return the freedesign result
     */
    @Nonnull
    public ReportRenderingUpdate getFullResult( @Nonnull String sessionID )
    {
        return get( sessionID ).getRenderingUpdate();
    }

    /**
     * Does register a client and and bind it to a session.
     *
     * @param clientID the pollingID of the client.
     * @param sessionID the session to bind it to.
     * @return the sessionID.
     */
    @Nonnull
    public String registerClient( @Nonnull String clientID, @Nonnull String sessionID )
    {
        // Rejects unknown sessions, so a client is never bound to an ID with no session behind it.
        if( !sessions.containsKey( sessionID ) ) {
            throw new IllegalArgumentException( "Unknown designer session: " + sessionID );
        }
        bindClient( clientID, sessionID );
        sendUndoState( sessionID, clientID );
        return sessionID;
    }

    /**
     * Removes the client from the session. This also removes the session if no more clients are connected.
     *
     * @param pollingID the polling ID of the client.
     */
    public void unregisterClient( @Nonnull String pollingID )
    {
        // Removing the client mapping first makes a second call for the same client return early.
        String sessionID = clientSessions.remove( pollingID );
        if( sessionID == null ) {
            return;
        }
        clientSelections.remove( pollingID );
        clientUserIDs.remove( pollingID );
        clientColors.remove( pollingID );

        Set<@Nonnull String> clients = sessionClients.get( sessionID );
        if( clients != null ) {
            clients.remove( pollingID );
            // The last client leaving resets and discards the session. Otherwise the remaining
            // clients are told about the changed presence.
            if( clients.isEmpty() ) {
                sessionClients.remove( sessionID );
                removeSession( sessionID );
            } else {
                sendPresence( sessionID );
            }
        }
    }

    /**
     * Updates the selection of an active client.
     *
     * @param clientID the ID of the websocket first sender of the incoming message.
     * @param sessionID the sessionID of the designer session.
     * @param userID the userName of the client.
     * @param color color of the selection of the user as hex string.
     * @param elementIDs the selection of the user.
     */
    public void updateSelection( @Nonnull String clientID, @Nonnull String sessionID, @Nonnull String userID, @Nonnull String color, @Nonnull List<@Nonnull String> elementIDs )
    {
        // A client may only update the selection of the session it is bound to.
        if( !sessionID.equals( clientSessions.get( clientID ) ) ) {
            throw new IllegalArgumentException( "Client is not registered for designer session: " + sessionID );
        }
        clientUserIDs.put( clientID, userID );
        clientColors.put( clientID, color );
        // The LinkedHashSet drops duplicate IDs and keeps first-seen order. For example, [a,b,a]
        // becomes [a,b]. The copy is immutable.
        clientSelections.put( clientID, List.copyOf( new LinkedHashSet<>( elementIDs ) ) );
        sendPresence( sessionID );
    }

    void sendUpdate( @Nonnull String sessionID, @Nonnull ReportRenderingUpdate update )
    {
        Set<@Nonnull String> clients = sessionClients.get( sessionID );
        if( clients == null || clients.isEmpty() ) {
            return;
        }
        for( String clientID : getClientIDs( sessionID ) ) {
            // The same update object goes to every client, followed by that client's own undo
            // state, because undo state is tracked per client.
            WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( EVENT_UPDATE, update ) );
            sendUndoState( sessionID, clientID );
        }
    }

    /**
     * Does nothing if the session is already gone.
     */
    void sendUndoState( @Nonnull String sessionID, @Nonnull String clientID )
    {
        ReportDesignerSession session = sessions.get( sessionID );
        if( session == null ) {
            return;
        }
        UndoStateUpdate update = new UndoStateUpdate( session.isUndoable( clientID ), session.isRedoable( clientID ) );
        WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( EVENT_UNDO_STATE, update ) );
    }

    void sendPresence( @Nonnull String sessionID )
    {
        // Each client gets its own update, which lists everyone except itself.
        for( String clientID : getClientIDs( sessionID ) ) {
            FreedesignPresenceUpdate update = buildPresenceUpdate( sessionID, clientID );
            WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( EVENT_PRESENCE, update ) );
        }
    }

    @Nonnull
    FreedesignPresenceUpdate buildPresenceUpdate( @Nonnull String sessionID, @Nonnull String clientID )
    {
        List<FreedesignParticipantPresence> participants = new ArrayList<>();
        for( String otherClientID : getClientIDs( sessionID ) ) {
            if( !otherClientID.equals( clientID ) ) {
                String userID = clientUserIDs.get( otherClientID );
                String color = clientColors.get( otherClientID );
                // Clients that have not yet sent a selection update have no user ID or color, so
                // they are left out.
                if( userID != null && color != null ) {
                    List<@Nonnull String> selectedElementIDs = clientSelections.getOrDefault( otherClientID, Collections.emptyList() );
                    participants.add( new FreedesignParticipantPresence( otherClientID, userID, color, selectedElementIDs ) );
                }
            }
        }
        return new FreedesignPresenceUpdate( sessionID, participants );
    }

    /**
     * Registers a new session with a session ID.
     */
    @Nonnull
    private String registerSession( @Nonnull String clientID, @Nonnull String sessionID, @Nonnull ReportDesignerSession session )
    {
        // The listener is set before the session is published, so no update from it goes
        // unbroadcast.
        session.setUpdateListener( update -> sendUpdate( sessionID, update ) );
        sessions.put( sessionID, session );
        bindClient( clientID, sessionID );
        sendUndoState( sessionID, clientID );
        return sessionID;
    }

    private void bindClient( @Nonnull String clientID, @Nonnull String sessionID )
    {
        // Rebinding to a different session cleans up the old one, just as unregisterClient does;
        // that can remove the old session when it becomes empty.
        String previousSessionID = clientSessions.put( clientID, sessionID );
        if( previousSessionID != null && !previousSessionID.equals( sessionID ) ) {
            clientSelections.remove( clientID );
            clientUserIDs.remove( clientID );
            clientColors.remove( clientID );
            Set<@Nonnull String> clients = sessionClients.get( previousSessionID );
            if( clients != null ) {
                clients.remove( clientID );
                if( clients.isEmpty() ) {
                    sessionClients.remove( previousSessionID );
                    removeSession( previousSessionID );
                } else {
                    sendPresence( previousSessionID );
                }
            }
        }
        // A single atomic call creates the client set on first use, so two clients joining at once
        // share one set.
        sessionClients.computeIfAbsent( sessionID, id -> Collections.synchronizedSet( new HashSet<>() ) ).add( clientID );
        // putIfAbsent keeps an existing selection when a client rebinds to the same session.
        clientSelections.putIfAbsent( clientID, Collections.emptyList() );
        sendPresence( sessionID );
    }

    @Nonnull
    private List<@Nonnull String> getClientIDs( @Nonnull String sessionID )
    {
        Set<@Nonnull String> clients = sessionClients.get( sessionID );
        if( clients == null ) {
            return Collections.emptyList();
        }
        // Iterating a synchronized set requires holding its lock. Sorting gives every client the
        // same participant order.
        synchronized( clients ) {
            List<@Nonnull String> result = new ArrayList<>( clients );
            Collections.sort( result );
            return result;
        }
    }

    private void removeSession( @Nonnull String sessionID )
    {
        // Removing the session first means only one caller resets it.
        ReportDesignerSession session = sessions.remove( sessionID );
        if( session == null ) {
            return;
        }
        session.reset();
    }
}
