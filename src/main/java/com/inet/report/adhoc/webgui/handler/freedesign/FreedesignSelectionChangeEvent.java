/*
 * Records which elements the current user has selected in a designer session, together with a
 * colour derived from the user's account. The request is validated, the session's existence is
 * checked through FreedesignSessionUtil (which pushes a session-expired event when it is missing),
 * and the selection is then passed to DesignerSessionManager under the connection's polling id,
 * the session id and the user id.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.plugin.image.UserAvatar;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignElementIdsRequest;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Keeps track of the currently selected element ids.
 * With invoking this method, element ids passed into it will be tracked as selected element ids
 * of the current user for this session, together with the user's color.
 */
public class FreedesignSelectionChangeEvent
        extends AuthenticationRequiredWebSocketEvent<FreedesignElementIdsRequest> {

    /**
     * Handle selection-change event.
     *
     * @param webSocketHandler The WebSocketEventHandler
     * @param connection       The WebsocketConnection
     * @param request          The FreedesignElementIdsRequest
     * @throws IOException
     */
    public void handleSelectionChange( //
                                       @Nonnull WebSocketEventHandler webSocketHandler, //
                                       @Nonnull WebsocketConnection connection, //
                                       FreedesignElementIdsRequest request //
    ) throws IOException {

        super.handle(webSocketHandler, connection, request);

        // hasValidElementIds accepts an empty list, so an empty selection is allowed here, unlike
        // in the z-order event.
        if (request == null
                || request.getSessionId() == null
                || request.getSessionId().isEmpty()
                || !hasValidElementIds(request.getElementIds())) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        // The session is only checked for existence; the selection is stored through the manager,
        // not through the session object.
        if (FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId()) == null) {
            return;
        }

        // A selection is tied to a user account, so a request without a current user is rejected.
        final GUID userAccountId = UserManager.getInstance().getCurrentUserAccountID();
        if (userAccountId == null) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        final Color clientColor = UserAvatar.getColor(userAccountId);
        // getRGB carries alpha in its top byte, and the mask keeps only the 24 colour bits; for
        // example 0xFF3366CC becomes "#3366CC".
        final String userColorHex = String.format("#%06X", (clientColor.getRGB() & 0x00FFFFFF));

        // This call runs outside runWithSession, so an IllegalArgumentException from the manager
        // is logged and turned into an invalid-request message rather than a session-expired
        // event.
        try {
            com.inet.report.adhoc.designer.DesignerSessionManager.getInstance()
                    .updateSelection(connection.getPollingID(), request.getSessionId(), //
                            userAccountId.toString(), userColorHex, request.getElementIds());
        } catch (IllegalArgumentException e) {
            AdHocServerPlugin.LOGGER.debug(e);
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
    }

    /**
     * Package-private check: it fails on a null list or on any null or empty id, while an empty
     * list passes.
     */
    boolean hasValidElementIds(List<String> ids) {
        if (ids == null) {
            return false;
        }
        for (String id : ids) {
            if (id == null || id.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the websocket event name for selection changes.
     */
    @Override
    public String getEventName() {
        return "adhoc.freedesign.selectionchange";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler webSocketHandler, @Nonnull WebsocketConnection connection,
            FreedesignElementIdsRequest eventData) throws IOException {
        // The framework calls this override; it only forwards to handleSelectionChange.
        handleSelectionChange(webSocketHandler, connection, eventData);
    }
}
