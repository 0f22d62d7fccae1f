package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignCreateElementRequest;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Creates a new element in the document. The event of the request is passed to the
 * designer session.
 */
public class FreedesignCreateElementEvent extends AuthenticationRequiredWebSocketEvent<FreedesignCreateElementRequest> {

    /**
     * Verifies that the session exists, then forwards the event of the request to the
     * designer session.
     *
     * @param handler    the websocket event handler for this connection
     * @param connection the websocket connection that initiated the request
     * @param request    the request containing the session ID and the event to apply
     * @throws IOException if an I/O error occurs during processing
     */
    public void createElement(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignCreateElementRequest request) throws IOException {
        // Authentication is checked by the base class before the request fields are read.
        super.handle(handler, connection, request);

        // Unlike other events, an empty session ID passes this check and is left to the session
        // lookup.
        if (request == null || request.getSessionId() == null || request.getEvent() == null) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        // If the lookup returns null, nothing is applied and no reply is sent.
        ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        if (session == null) {
            return;
        }
        // The event is applied on behalf of the connection's polling ID, which identifies the
        // originator to the session.
        FreedesignSessionUtil.runWithSession(connection, request.getSessionId(), () -> {
            session.applyEvent(connection.getPollingID(), request.getEvent());
        });
    }

    @Override
    public String getEventName() {
        return "adhoc.freedesign.createelement";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignCreateElementRequest data) throws IOException {
        createElement(handler, connection, data);
    }
}
