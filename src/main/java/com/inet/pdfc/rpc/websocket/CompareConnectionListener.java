/*
 * Frees a comparison once its websocket closes. It looks up the connection, takes the
 * CompareSession stored in the session's user properties under "keyCompareChecklist", cancels it,
 * and then deletes its persistence.
 */
package com.inet.pdfc.rpc.websocket;

import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.permissions.AccessDeniedException;

import javax.websocket.Session;

import java.io.IOException;
import java.util.Map;

public class CompareConnectionListener implements WebSocketConnectionListener {

    @Override
    public void connectionOpened( String id ) {//not used
    }

    @Override
    public void connectionClosed( String id ) {
        // The connection, its session or the stored comparison may be absent, for example if no
        // comparison was ever created. Each is null-checked, and the method does nothing when one
        // is missing.
        WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( id );
        if( connection != null ) {
            Session session = connection.getSession();
            if( session != null ) {
                Map<String, Object> persistentProperties = session.getUserProperties();
                CompareSession compareChecklist = (CompareSession)persistentProperties.get( "keyCompareChecklist" );
                if( compareChecklist != null ) {
                    // canceling must be done first to break any long running parts
                    compareChecklist.cancel();
                    try {
                        //delete the persistence because the connection to the server has been closed.
                        compareChecklist.releasePersistence( true );
                    } catch( AccessDeniedException | IOException e ) {
                        // Failing to delete the data is only logged, so closing the connection
                        // still completes.
                        PDFCRPCServerPlugin.LOGGER.error( e );
                    }
                }
            }
        }
    }
}
