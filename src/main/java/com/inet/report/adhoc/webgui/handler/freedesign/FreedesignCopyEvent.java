package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignClipboardResponse;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignElementIdsRequest;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Copies the selected elements into a server-side clipboard for the polling ID of the
 * connection. The server responds with whether the copy succeeded.
 */
public class FreedesignCopyEvent extends AuthenticationRequiredWebSocketEvent<FreedesignElementIdsRequest> {

    /**
     * Copies the selected elements for the polling ID of the connection and sends the
     * result back to the client via {@code adhoc.freedesign.clipboard}.
     *
     * @param handler    the websocket event handler for this connection
     * @param connection the websocket connection that initiated the request
     * @param request    the request containing the session ID and element IDs to copy
     * @throws IOException if an I/O error occurs during processing
     */
    public void copy(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignElementIdsRequest request) throws IOException {
        // The base class runs first, so authentication is checked before the request is inspected.
        super.handle(handler, connection, request);

        // The session ID must be non-empty, and the element list must be non-empty with no null or
        // empty entries. Otherwise nothing is copied.
        if (request == null || request.getSessionId() == null || request.getSessionId().isEmpty() || !areElementIdsValid(request.getElementIds())) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        // A null session means the lookup already dealt with the missing session, so the event
        // ends silently here.
        ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        if (session == null) {
            return;
        }
        // The copy and the reply both run inside the session helper, so failures while copying are
        // handled the same way as for the other Free Design events.
        FreedesignSessionUtil.runWithSession(connection, request.getSessionId(), () -> {
            // The clipboard is keyed by the polling ID of this connection, not by a client ID. A
            // later paste on another connection therefore does not see it.
            boolean success = session.putStyleSelection(connection.getPollingID(), request.getElementIds());
            connection.sendEvent("adhoc.freedesign.clipboard", new FreedesignClipboardResponse(success));
        });
    }

    /**
     * Verifies that the given list of element IDs is non-empty and contains no
     * {@code null} or empty entries.
     *
     * @param elementIds the element IDs to check
     * @return {@code true} if the list is valid; {@code false} otherwise
     */
    private boolean areElementIdsValid(List<String> elementIds) {
        // A null list and an empty list are both invalid. A single null or empty entry rejects the
        // whole list.
        if (elementIds == null || elementIds.isEmpty()) {
            return false;
        }
        for (String id : elementIds) {
            if (id == null || id.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getEventName() {
        return "adhoc.freedesign.copy";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignElementIdsRequest data) throws IOException {
        copy(handler, connection, data);
    }
}
