package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPageLayoutRequest;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Handles a page-layout change request for the Freedesign designer tool.
 * <p>
 * Page-layout changes are not supported: the payload is validated, and a valid request for an
 * existing session is rejected with a not-available message.
 *
 * @see FreedesignPageLayoutRequest
 */
public class FreedesignPageLayoutEvent extends AuthenticationRequiredWebSocketEvent<FreedesignPageLayoutRequest> {

    @Override
    public void handle( @Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection response,
            FreedesignPageLayoutRequest jsonData ) throws IOException {
        super.handle( handler, response, jsonData );
        // All fields are required even though the request is always refused later. This keeps a
        // malformed payload reported as invalid rather than as not available.
        if( jsonData == null || jsonData.getSessionId() == null || jsonData.getSessionId().isEmpty()
                || jsonData.getLayoutKey() == null || jsonData.getLayoutKey().isEmpty()
                || jsonData.getLandscape() == null || jsonData.getWidth() == null || jsonData.getHeight() == null ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        ReportDesignerSession designerSession = FreedesignSessionUtil.getDesignerSession( response, jsonData.getSessionId() );
        // A missing session returns silently, so only a request for an existing session receives
        // the not-available error.
        if( designerSession == null ) {
            return;
        }
        // page-layout changes cannot be applied, so reject instead of acknowledging a no-op
        throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.notavailable" ) );
    }

    @Override
    public String getEventName() {
        return "adhoc.freedesign.pagelayout";
    }

}
