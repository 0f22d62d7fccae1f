/*
 * Pastes the session clipboard into a section over the websocket and answers with the ids of the
 * pasted elements. The request is validated, and the session's paste event is resolved for this
 * connection's polling id. That event is then applied inside runWithSession before the pasted ids
 * are sent back. A resolved event of null is reported as an empty clipboard.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.designer.events.PasteElementsEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPasteRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPastedResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Pastes the clipboard content of the active Freedesign session into a target section for the
 * Freedesign designer tool.
 * <p>
 * The event validates the target section and optional paste position, resolves a
 * {@link com.inet.report.adhoc.designer.events.PasteElementsEvent} from the session and applies it.
 * It acknowledges with {@code adhoc.freedesign.pasted} carrying the pasted ids.
 *
 * @see FreedesignPasteRequest
 */
public class FreedesignPasteEvent extends AuthenticationRequiredWebSocketEvent<FreedesignPasteRequest> {

    @Override
    public void handle( @Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection response,
            FreedesignPasteRequest jsonData ) throws IOException {
        super.handle( handler, response, jsonData );
        // The x and y coordinates must come together: both null means no position, and exactly one
        // null, such as x = 5 with y absent, is rejected. When they are present, both must be
        // non-negative. getY() is only unboxed after the previous clause guarantees it is
        // non-null.
        if( jsonData == null || jsonData.getSessionId() == null || jsonData.getSessionId().isEmpty()
                || jsonData.getTargetSectionId() == null || jsonData.getTargetSectionId().isEmpty()
                || ( jsonData.getX() == null) != ( jsonData.getY() == null )
                || ( jsonData.getX() != null && ( jsonData.getX() < 0 || jsonData.getY() < 0 ) ) ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        ReportDesignerSession designerSession = FreedesignSessionUtil.getDesignerSession( response, jsonData.getSessionId() );
        if( designerSession == null ) {
            return;
        }
        // Resolution uses the polling id of this connection and happens outside runWithSession, so
        // an empty clipboard is detected before anything runs.
        PasteElementsEvent pasteEvent = designerSession.resolveEvent( response.getPollingID(), jsonData.getTargetSectionId(),
                jsonData.getX(), jsonData.getY() );
        if( pasteEvent == null ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.clipboardempty" ) );
        }
        FreedesignSessionUtil.runWithSession( response, jsonData.getSessionId(), () ->{
            // The event is applied first, so the pasted ids sent next refer to elements that now
            // exist in the session.
            designerSession.applyEvent( response.getPollingID(), pasteEvent );
            response.sendEvent( "adhoc.freedesign.pasted", new FreedesignPastedResponse( pasteEvent.getPastedIds() ) );
        } );
    }

    @Override
    public String getEventName() {
        return "adhoc.freedesign.paste";
    }

}
