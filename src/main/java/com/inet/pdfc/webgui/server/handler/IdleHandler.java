/*
 * Forwards the client's idle or active state to a comparison's persistence. idle builds a
 * UserSession from the current account ID and the request's polling ID, parses the comparison GUID
 * from the request and, if the comparison exists, calls notifyUserAccess with IDLE or ACTIVE. A
 * malformed GUID, a missing comparison or a denied access all end without notification, and the
 * method always returns null.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.IdleRequest;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler for idle status for the comparison within the UI
 *
 */
public class IdleHandler extends ServiceMethod<IdleRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "idle";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Handle the idle state send from the client
     *
     * @param request        a http request
     * @param response       a http response
     * @param idleRequest the send sessionID and guid
     * @return null
     * @throws IOException io exception
     */
    public Void idle( HttpServletRequest request, HttpServletResponse response, IdleRequest idleRequest ) 
                        throws IOException
    {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Identifies the caller by the account ID together with the polling ID taken from the
        // request.
        UserSession userSession = new UserSession( account.getID(), idleRequest.getPollingID() );
        GUID guid;
        try
        {
            // A string that GUID.valueOf rejects with IllegalArgumentException makes the request
            // end quietly with null.
            guid = GUID.valueOf( idleRequest.getGuid() );
        }
        catch ( IllegalArgumentException e )
        {
            return null;
        }
        ComparePersistence result = null;
        if( guid != null )
        {
            try
            {
                result = persistenceFactory.getPersistence( guid );
                if( result != null )
                {
                    // isIdle true maps to UserState.IDLE, false to UserState.ACTIVE.
                    result.notifyUserAccess( userSession, idleRequest.isIdle() ? UserState.IDLE : UserState.ACTIVE );
                }
            }
            catch ( AccessDeniedException e )
            {
                // Denied access during the lookup or the notification is logged at debug level
                // only; the client still gets a normal null result.
                PDFCWebGuiServerPlugin.LOGGER.debug( e );
            }
        }
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, IdleRequest o ) throws IOException
    {
        return idle( httpServletRequest, httpServletResponse, o);
    }
}
