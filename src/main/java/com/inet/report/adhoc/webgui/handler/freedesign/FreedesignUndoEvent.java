/*
 * Handles the websocket undo request by resolving the designer session and asking it to undo on
 * behalf of the sending connection. Session lookup and the undo both go through
 * FreedesignSessionUtil, so a missing or vanished session is reported to this client as a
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
 * Undoes the most recent change of the given designer session.
 */
public class FreedesignUndoEvent
        extends AuthenticationRequiredWebSocketEvent<FreedesignSessionIdRequest> {

    /**
     * Handle undo event.
     *
     * @param webSocketHandler The WebSocketEventHandler
     * @param connection       The WebsocketConnection
     * @param request          The FreedesignSessionIdRequest
     * @throws IOException
     */
    public void handleUndo( //
                             @Nonnull WebSocketEventHandler webSocketHandler, //
                             @Nonnull WebsocketConnection connection, //
                             FreedesignSessionIdRequest request //
    ) throws IOException {

        super.handle(webSocketHandler, connection, request);

        // Only a missing request or session id is rejected here; an unknown id is handled by the
        // lookup below.
        if (request == null || request.getSessionId() == null) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        final ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        // A null session means the lookup has already sent the session-expired event to this
        // client.
        if (session == null) {
            return;
        }

        // The polling id identifies the connection on whose behalf the undo runs; a
        // KeyNotFoundException during the undo becomes a session-expired event.
        FreedesignSessionUtil.runWithSession(connection, request.getSessionId(),
                () -> session.undo(connection.getPollingID()));
    }

    /**
     * Returns the websocket event name for undo operations.
     */
    @Override
    public String getEventName() {
        return "adhoc.freedesign.undo";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler webSocketHandler, @Nonnull WebsocketConnection connection,
            FreedesignSessionIdRequest eventData) throws IOException {
        // The framework calls this override; it only forwards to handleUndo.
        handleUndo(webSocketHandler, connection, eventData);
    }
}
