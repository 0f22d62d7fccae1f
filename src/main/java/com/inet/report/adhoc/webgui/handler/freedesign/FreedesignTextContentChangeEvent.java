package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.designer.events.TextContentChangeEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignTextContentChangeRequest;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Receives a rich text edit change from the client and forwards it to the server-side
 * {@link com.inet.report.adhoc.designer.ReportDesignerSession}.
 */
public class FreedesignTextContentChangeEvent
        extends AuthenticationRequiredWebSocketEvent<FreedesignTextContentChangeRequest> {

    /**
     * Handle text content change event.
     *
     * @param webSocketHandler The WebSocketEventHandler
     * @param connection       The WebsocketConnection
     * @param request          The FreedesignTextContentChangeRequest
     * @throws IOException
     */
    public void handleTextContentChange( //
                                         @Nonnull WebSocketEventHandler webSocketHandler, //
                                         @Nonnull WebsocketConnection connection, //
                                         FreedesignTextContentChangeRequest request //
    ) throws IOException {

        // There is no null check here, so a null request fails at the getSessionId call below.
        super.handle(webSocketHandler, connection, request);

        final com.inet.report.adhoc.designer.ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, request.getSessionId());
        if (session == null) {
            return;
        }

        FreedesignSessionUtil.runWithSession(connection, request.getSessionId(), () -> {
            // Changes to a text element that is not editable are ignored.
            final com.inet.report.adhoc.designer.DesignerTextContent textContent = session.getTextContent(request.getElementId());
            // Checked inside the session action so that an expired session during the lookup is
            // also reported as expired.
            if (!textContent.isEditable()) {
                return;
            }

            // The edit session id travels with the paragraphs so the session can tell concurrent
            // edits apart.
            final TextContentChangeEvent changeEvent = new TextContentChangeEvent(request.getElementId(),
                                                                                  request.getEditSessionId(),
                                                                                  request.getParagraphs());
            session.applyEvent(connection.getPollingID(), changeEvent);
        });
    }

    /**
     * Returns the websocket event name for text content change operations.
     */
    @Override
    public String getEventName() {
        return "adhoc.freedesign.textcontentchange";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler webSocketHandler, @Nonnull WebsocketConnection connection,
            FreedesignTextContentChangeRequest eventData) throws IOException {
        handleTextContentChange(webSocketHandler, connection, eventData);
    }
}
