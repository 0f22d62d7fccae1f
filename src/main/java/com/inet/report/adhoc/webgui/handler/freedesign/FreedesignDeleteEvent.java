package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.designer.events.DeleteElementsEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignDeleteRequest;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Deletes a selection of elements. A {@code DeleteElementsEvent} with the element IDs
 * is passed to the designer session.
 */
public class FreedesignDeleteEvent extends AuthenticationRequiredWebSocketEvent<FreedesignDeleteRequest> {

    /**
     * Validates the element IDs, rejects the request if sections are to be deleted
     * (not available), and forwards the delete event to the session.
     *
     * @param handler    the websocket event handler for this connection
     * @param connection the websocket connection that initiated the request
     * @param request    the request containing the session ID, element IDs, and deletion parameters
     * @throws IOException if an I/O error occurs during processing
     */
    public void delete(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignDeleteRequest request) throws IOException {
        // Authentication is checked before any field of the request is used.
        super.handle(handler, connection, request);

        // A missing list of elements gets its own message, separate from malformed IDs.
        if (request == null || request.getSessionId() == null || request.getSessionId().isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        List<String> elementIds = request.getElementIds();
        if (elementIds == null || elementIds.isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.noelementsselected"));
        }
        // One null or empty ID rejects the whole request, and nothing is deleted.
        for (String elementId : elementIds) {
            if (elementId == null || elementId.isEmpty()) {
                throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
            }
        }
        // The section flag is checked after the IDs are validated but before the session lookup.
        // Such a request is rejected even if the session no longer exists.
        if (request.isDeleteSections()) {
            // deleting sections is not available
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.notavailable"));
        }

        ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        if (session == null) {
            return;
        }
        // The element IDs are passed to the event exactly as received.
        FreedesignSessionUtil.runWithSession(connection, request.getSessionId(),
                () -> session.applyEvent(connection.getPollingID(), new DeleteElementsEvent(elementIds)));
    }

    @Override
    public String getEventName() {
        return "adhoc.freedesign.delete";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignDeleteRequest data) throws IOException {
        delete(handler, connection, data);
    }
}
