package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignCreateSectionRequest;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Adds a new section to the document. This is not available, so a valid request is
 * rejected with an error telling the client that the feature is not available.
 */
public class FreedesignCreateSectionEvent extends AuthenticationRequiredWebSocketEvent<FreedesignCreateSectionRequest> {

    /**
     * Verifies that the request contains a valid session and section ID and
     * rejects it, because adding sections is not available.
     *
     * @param handler    the websocket event handler for this connection
     * @param connection the websocket connection that initiated the request
     * @param request    the request containing the session ID and section ID
     * @throws IOException if an I/O error occurs during processing
     */
    public void createSection(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignCreateSectionRequest request) throws IOException {
        // Authentication runs first, so unauthenticated clients get the base class error rather
        // than the not available message.
        super.handle(handler, connection, request);

        // Only requests that pass this check and name a live session reach the not available
        // error.
        if (request == null || request.getSessionId() == null || request.getSectionId() == null) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        // An unknown session ends quietly here, and no not available error is sent in that case.
        ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        if (session == null) {
            return;
        }

        // Every valid request ends here. No section is ever created.
        throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.notavailable"));
    }

    @Override
    public String getEventName() {
        return "adhoc.freedesign.createsection";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection connection, FreedesignCreateSectionRequest data) throws IOException {
        createSection(handler, connection, data);
    }
}
