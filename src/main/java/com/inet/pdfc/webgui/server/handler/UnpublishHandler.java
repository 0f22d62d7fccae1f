package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.UnpublishRequest;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The UnpublishHandler class handles un-publishing of comparisons and disconnects all viewers other than the owner
 */
public class UnpublishHandler extends ServiceMethod<UnpublishRequest, Void>
{

    /**
     * Used to remove viewers' polling registrations after the comparison is unpublished.
     */
    private PollingConnectionManager socketServer;


    /**
     * Constructs a new UnpublishHandler.
     * 
     * @param socketServer the {@link PollingConnectionManager} to use to communicate with the the client
     */
    public UnpublishHandler( PollingConnectionManager socketServer )
    {
        this.socketServer = socketServer;
    }

    /**
     * Gets the name of this method.
     * @return the string of the name as {@link String}.
     */
    @Override
    public String getMethodName()
    {
        return "unpublish";
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param unpublishRequest the data send with the request
     * @return NULL
     * @throws IOException if any case of an IOException
     */
    public Void handleUnpublish( HttpServletRequest request, HttpServletResponse response,
                                 UnpublishRequest unpublishRequest )
            throws IOException
    {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                    PersistenceFactory.class );

        GUID comparisonID = unpublishRequest.getGuid();
        // A missing ID or an unknown comparison ends quietly with no error, so repeated unpublish
        // calls are harmless.
        if( comparisonID == null )
        {
            return null;
        }

        ComparePersistence persistence = persistenceFactory.getPersistence( comparisonID );
        if( persistence == null )
        {
            return null;
        }

        try
        {
            // Permission is enforced inside unpublish; a refusal is turned into the client-facing
            // publish-denied error before any viewer is disconnected.
            persistence.unpublish();
        }
        catch( AccessDeniedException ade )
        {
            throw new ComparisonException( ComparisonErrorCode.profilePublishDenied );
        }

        // Iterates a copy, because disconnecting viewers may change the persistence's viewer list
        // during the loop.
        List<UserSession> viewers = new ArrayList<UserSession>( persistence.getViewers() );
        GUID publisher = persistence.getOwnerID();
        for( UserSession viewer : viewers )
        {

            // Objects.equals also handles a null user ID or owner ID; the owner keeps all of its
            // sessions.
            if( !Objects.equals( viewer.getUserID(), publisher ) )
            {
                // disconnect all viewer connections that do not belong to the owner
                socketServer.unregisterObserver( viewer.getSessionID(), persistence );
                // The observer is removed first, then the disconnect is announced through the
                // persistence for the remaining observers.
                persistence.notifyUserAccess( viewer, UserState.DISCONNECTED );
            }

        }
        return null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, UnpublishRequest requestData )
            throws IOException
    {
        return handleUnpublish( request, response, requestData );
    }
}
