/*
 * Handles the websocket redo request by resolving the designer session and asking it to redo on
 * behalf of the sending connection. Session lookup and the redo both go through
 * FreedesignSessionUtil, so an unknown or vanished session is reported to this client as a
 * session-expired event rather than thrown.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignSessionIdRequest;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Redoes the most recently undone change of the given designer session.
 */
public class FreedesignRedoEvent
        extends AuthenticationRequiredWebSocketEvent<FreedesignSessionIdRequest> {

    /**
     * Handle redo event.
     *
     * @param webSocketHandler The WebSocketEventHandler
     * @param connection       The WebsocketConnection
     * @param request          The FreedesignSessionIdRequest
     * @throws IOException
     */
    public void handleRedo( //
                             @Nonnull WebSocketEventHandler webSocketHandler, //
                             @Nonnull WebsocketConnection connection, //
                             FreedesignSessionIdRequest request //
    ) throws IOException {

        super.handle(webSocketHandler, connection, request);

        // Only a missing request or session id is rejected here; all other checks are left to the
        // session lookup.
        if (request == null || request.getSessionId() == null) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        final ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        // A null session means the client has already been sent the session-expired event.
        if (session == null) {
            return;
        }

        // The polling id identifies the connection on whose behalf the redo runs; a
        // KeyNotFoundException during the redo becomes a session-expired event.
        FreedesignSessionUtil.runWithSession(connection, request.getSessionId(),
                () -> session.redo(connection.getPollingID()));
    }

    /**
     * Returns the websocket event name for redo operations.
     */
    @Override
    public String getEventName() {
        return "adhoc.freedesign.redo";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler webSocketHandler, @Nonnull WebsocketConnection connection,
            FreedesignSessionIdRequest eventData) throws IOException {
        // The framework calls this override; it only forwards to handleRedo.
        handleRedo(webSocketHandler, connection, eventData);
    }
}
