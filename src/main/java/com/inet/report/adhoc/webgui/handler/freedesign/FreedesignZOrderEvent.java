/*
 * Moves the given elements to the front or the back of the z-order by applying a
 * ChangeElementOrderEvent to the designer session. The request is validated first, and the session
 * is then resolved through FreedesignSessionUtil. The event is applied inside runWithSession, so a
 * session that is missing or disappears is reported to the client as a session-expired event.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignZOrderRequest;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Receives a z-order change from the client and forwards a
 * {@link com.inet.report.adhoc.designer.events.ChangeElementOrderEvent} to the server-side
 * {@link com.inet.report.adhoc.designer.ReportDesignerSession}.
 */
public class FreedesignZOrderEvent
        extends AuthenticationRequiredWebSocketEvent<FreedesignZOrderRequest> {

    /**
     * Handle z-order event.
     *
     * @param webSocketHandler The WebSocketEventHandler
     * @param connection       The WebsocketConnection
     * @param request          The FreedesignZOrderRequest
     * @throws IOException
     */
    public void handleZOrder( //
                               @Nonnull WebSocketEventHandler webSocketHandler, //
                               @Nonnull WebsocketConnection connection, //
                               FreedesignZOrderRequest request //
    ) throws IOException {

        super.handle(webSocketHandler, connection, request);

        // At least one element id is required, and every id must be non-empty.
        if (request == null
                || request.getSessionId() == null
                || request.getSessionId().isEmpty()
                || !hasValidElementIds(request.getElementIds())) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        final com.inet.report.adhoc.designer.ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        if (session == null) {
            return;
        }

        // The isToFront flag chooses the direction, and the element ids are passed in the order
        // the client sent them.
        FreedesignSessionUtil.runWithSession(connection, request.getSessionId(),
                () -> session.applyEvent(connection.getPollingID(),
                        new com.inet.report.adhoc.designer.events.ChangeElementOrderEvent(request.getElementIds(), request.isToFront())));
    }

    /**
     * Unlike the selection check, this one also rejects an empty list, because a reorder needs at
     * least one element.
     */
    private boolean hasValidElementIds(List<String> elementIds) {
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

    /**
     * Returns the websocket event name for z-order operations.
     */
    @Override
    public String getEventName() {
        return "adhoc.freedesign.zorder";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler webSocketHandler, @Nonnull WebsocketConnection connection,
            FreedesignZOrderRequest eventData) throws IOException {
        // The framework calls this override; it only forwards to handleZOrder.
        handleZOrder(webSocketHandler, connection, eventData);
    }
}
