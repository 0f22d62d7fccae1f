package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.data.AbstractData;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
* Base for all events that check authentication and access to the comparison before processing.
*/
public abstract class SecuredEvent<T extends AbstractData> extends WebSocketEvent<T>
{

    /**
     * Checks permissions and access and then call
     * {@link #process(WebSocketEventHandler, WebsocketConnection, UserSession, ComparePersistence, AbstractData)}.
     */
    public void execute( WebSocketEventHandler handler, WebsocketConnection wsConnection, T data ) throws IOException
    {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        UserSession userSession = null;
        // Without a user, or without the compare GUI permission, the client is sent a forbidden
        // answer and processing stops.
        if( isAuthRequired() )
        {
            if( user != null )
            {
                if( !SystemPermissionChecker.checkAccess( PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI ) )
                {
                    new InitialDataSender( null, wsConnection ).sendForbidden();
                    return;
                }
            }
            else
            {
                new InitialDataSender( null, wsConnection ).sendForbidden();
                return;
            }
        }
        // A user session exists only for logged-in users, even for events that skip
        // authentication.
        if( user != null )
        {
            userSession = new UserSession( user.getID(), wsConnection.getPollingID() );
        }

        GUID fileID = null;
        try
        {
            // A malformed comparison ID surfaces as an IllegalArgumentException and is reported as
            // an invalid comparison ID instead.
            fileID = data.getGuid();
        }
        catch( IllegalArgumentException e )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDinvalid );
        }

        ComparePersistence persistence = null;
        if( fileID != null )
        {
            try
            {
                PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                // Persistence lookups may be refused for this user; the refusal is answered with
                // forbidden.
                persistence = persistenceFactory.getPersistence( fileID );
            }
            catch( AccessDeniedException e )
            {
                // The persistence is always still null at this point because the lookup threw.
                new InitialDataSender( persistence, wsConnection ).sendForbidden();
                return;
            }
            // An unknown ID yields a null persistence, which is passed to process to handle.
            if( persistence != null )
            {
                if( userSession != null )
                {
                    // Registers this session's access; anonymous calls are not recorded.
                    persistence.notifyUserAccess( userSession, null );
                }
            }
        }

        process( handler, wsConnection, userSession, persistence, data );
    }

    /**
     * @return true if authentication and permission check is required. Override and return false for specific events.
     */
    protected boolean isAuthRequired()
    {
        return true;
    }

    /**
     * Process the event's data.
     *
     * @param handler The websocket event handler.
     * @param wsConnection The websocket connection.
     * @param userSession The user session, may be null if user is not logged in.
     * @param persistence The current persistence for the comparison, may be null.
     * @param data The event's data.
     * @throws IOException thrown in case of errors.
     */
    public abstract void process( WebSocketEventHandler handler,
                                  WebsocketConnection wsConnection,
                                  UserSession userSession,
                                  ComparePersistence persistence,
                                  T data ) throws IOException;

    @Override
    public void handle( WebSocketEventHandler handler, WebsocketConnection wsConnection, T jsonPayload ) throws IOException
    {
        // Unchecked cast; the payload has to be an AbstractData of the type this event expects.
        this.execute( handler, wsConnection, (T)(AbstractData)jsonPayload );
    }
}
