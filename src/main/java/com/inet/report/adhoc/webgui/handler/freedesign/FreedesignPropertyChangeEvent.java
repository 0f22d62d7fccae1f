/*
 * Validates a client request to change one or more properties, converts the values through a UI
 * builder for the document or the listed elements, and applies them to the designer session as one
 * design event. The websocket entry point handle delegates to handlePropertyChange, which uses
 * collectChanges to build an ordered map of property keys to raw client values. The session is
 * looked up through FreedesignSessionUtil, which notifies the client and yields null when the
 * session id is unknown. All session work runs inside runWithSession, so a KeyNotFoundException
 * anywhere in its cause chain becomes a session-expired event instead of an error.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.ui.UIBuilder;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.designer.events.CompositeEvent;
import com.inet.report.adhoc.designer.events.DesignEvent;
import com.inet.report.adhoc.designer.events.PropertyChangeEvent;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPropertyChangeRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPropertyValueChange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Receives a property change from the client and forwards it to the server-side
 * {@link com.inet.report.adhoc.designer.ReportDesignerSession} as property change events for the
 * document or for the given elements.
 */
public class FreedesignPropertyChangeEvent
        extends AuthenticationRequiredWebSocketEvent<FreedesignPropertyChangeRequest> {

    /**
     * Handle property change event.
     *
     * @param webSocketHandler The WebSocketEventHandler
     * @param connection       The WebsocketConnection
     * @param request          The FreedesignPropertyChangeRequest
     * @throws IOException
     */
    public void handlePropertyChange( //
                                      @Nonnull WebSocketEventHandler webSocketHandler, //
                                      @Nonnull WebsocketConnection connection, //
                                      FreedesignPropertyChangeRequest request //
    ) throws IOException {

        // Delegates to the inherited handling before any validation of the request.
        super.handle(webSocketHandler, connection, request);

        // The element id list must be non-null even for document changes, and a complexity is
        // required because it selects which controls UI is built below.
        if (request == null//
                || request.getSessionId() == null //
                || request.getSessionId().isEmpty() //
                || request.getElementIds() == null//
                || request.getComplexity() == null) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        final String sessionId = request.getSessionId();
        final List<String> elementIds = request.getElementIds();
        final ComponentComplexity complexity = request.getComplexity();
        // Throws a client message for malformed entries, so it must run before the emptiness check
        // that follows.
        final Map<String, Object> changes = collectChanges(request);
        // Because && binds tighter than ||, the element id checks apply only to element changes: a
        // document change with an empty id list passes, while an element change with ids ["a", ""]
        // is rejected.
        if (changes.isEmpty()
                || !request.isDocument()
                        && (elementIds.isEmpty() || elementIds.stream().anyMatch(id -> id == null || id.isEmpty()))) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        final ReportDesignerSession session = FreedesignSessionUtil.getDesignerSession(connection, sessionId);
        // The client was already told that the session expired, so the event ends silently.
        if (session == null) {
            return;
        }

        // Any KeyNotFoundException raised while the changes are applied is turned into a
        // session-expired event for this client; other errors are rethrown.
        FreedesignSessionUtil.runWithSession(connection, sessionId, () -> {
            final UIBuilder builder = request.isDocument() //
                    ? session.createControlUI(complexity) //
                    : session.createControlsUI(elementIds, complexity);

            // Works on copies, so the conversion never touches the raw client values in changes or
            // the builder's own defaults map.
            final Map<String, Object> value = new LinkedHashMap<>(changes);
            final Map<String, Object> defaultValues = new HashMap<>(builder.getDefaultValues());
            builder.convertUiModelToServerModel(value, defaultValues);
            builder.validate(value);

            final Map<String, Object> propertyChanges = new LinkedHashMap<>();
            // Follows the client's key order and forwards only keys the client sent, each with its
            // converted value; keys that the conversion added to value are dropped.
            for (String key : changes.keySet()) {
                // For the document, "use report locale" is not forwarded as a property of its own;
                // it is folded into "report locale" below.
                if (request.isDocument() && "use report locale".equals(key)) {
                    continue;
                }
                propertyChanges.put(key, value.get(key));
            }
            // For example, {"use report locale": true} alone takes the locale from the builder
            // defaults, while false sends null. If "report locale" was also sent, this put
            // overwrites the loop's entry but keeps its position.
            if (request.isDocument() && changes.containsKey("use report locale")) {
                Object localeValue = changes.containsKey("report locale")
                        ? value.get("report locale")
                        : defaultValues.get("report locale");
                propertyChanges.put("report locale",
                        Boolean.TRUE.equals(value.get("use report locale")) ? localeValue : null);
            }

            final List<PropertyChangeEvent> propertyChangeEvents = new ArrayList<>();
            // All element events share this one set of target ids, with duplicate ids collapsed.
            final HashSet<String> ids = new HashSet<>(elementIds);
            for (Map.Entry<String, Object> entry : propertyChanges.entrySet()) {
                propertyChangeEvents.add(request.isDocument() //
                        ? new PropertyChangeEvent(entry.getKey(), entry.getValue()) //
                        : new PropertyChangeEvent(ids, entry.getKey(), entry.getValue()));
            }

            // The list is never empty, since changes is non-empty and the locale flag always
            // yields a "report locale" entry. Two or more changes are wrapped in a CompositeEvent
            // over an unmodifiable copy.
            final DesignEvent designEvent = propertyChangeEvents.size() == 1 //
                    ? propertyChangeEvents.get(0) //
                    : new CompositeEvent(List.copyOf(propertyChangeEvents));
            // The polling id tells the session which connection caused the change.
            session.applyEvent(connection.getPollingID(), designEvent);
        });
    }

    /**
     * Builds the change map: a non-null changes list takes precedence over the single property and
     * value fields. A repeated property keeps its first position but its last value, and an empty
     * list returns an empty map, which the caller rejects.
     */
    private Map<String, Object> collectChanges(FreedesignPropertyChangeRequest request) {
        Map<String, Object> changes = new LinkedHashMap<>();
        List<FreedesignPropertyValueChange> propertyChanges = request.getChanges();
        if (propertyChanges != null) {
            for (FreedesignPropertyValueChange change : propertyChanges) {
                if (change == null || change.getProperty() == null || change.getProperty().isEmpty()) {
                    throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
                }
                changes.put(change.getProperty(), change.getValue());
            }
            return changes;
        }

        if (request.getProperty() == null || request.getProperty().isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        changes.put(request.getProperty(), request.getValue());
        return changes;
    }

    /**
     * Returns the websocket event name for property change operations.
     */
    @Override
    public String getEventName() {
        return "adhoc.freedesign.propertychange";
    }

    @Override
    public void handle(@Nonnull WebSocketEventHandler webSocketHandler, @Nonnull WebsocketConnection connection,
            FreedesignPropertyChangeRequest eventData) throws IOException {
        // The framework calls this override; it only forwards to handlePropertyChange.
        handlePropertyChange(webSocketHandler, connection, eventData);
    }
}
