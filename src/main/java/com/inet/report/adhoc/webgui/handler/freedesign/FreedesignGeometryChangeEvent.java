/*
 * Turns one websocket message of section and element geometry changes into a single composite
 * design event and applies it to the designer session. The whole payload is validated and
 * converted before anything is applied. Any invalid section, element or field name therefore
 * rejects the request without changing the report. Sections contribute a height change each.
 * Elements contribute a line-geometry event, or per-field property changes followed by a move
 * event.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.designer.events.CompositeEvent;
import com.inet.report.adhoc.designer.events.DesignEvent;
import com.inet.report.adhoc.designer.events.MoveElementEvent;
import com.inet.report.adhoc.designer.events.PropertyChangeEvent;
import com.inet.report.adhoc.designer.events.SetLineGeometryEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignElementGeometryChange;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignGeometryChangeRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignSectionGeometryChange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Batched geometry (move / resize) for the Freedesign designer tool. One event carries the changes of
 * sections and elements ({@link FreedesignGeometryChangeRequest}); the event applies the whole set to the
 * session as a single {@link com.inet.report.adhoc.designer.events.CompositeEvent}.
 * <p>
 * Section changes are added first, then element changes inside the same composite.
 *
 * @see FreedesignGeometryChangeRequest
 */
public class FreedesignGeometryChangeEvent extends AuthenticationRequiredWebSocketEvent<FreedesignGeometryChangeRequest> {

    @Override
    public void handle( @Nonnull WebSocketEventHandler handler, @Nonnull WebsocketConnection response,
            FreedesignGeometryChangeRequest jsonData ) throws IOException {
        // The base handling runs before any validation of the payload.
        super.handle( handler, response, jsonData );
        if( jsonData == null || jsonData.getSessionId() == null || jsonData.getSessionId().isEmpty() ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        // When the session helper returns null, handling ends without applying anything and
        // without an additional error here.
        ReportDesignerSession designerSession = FreedesignSessionUtil.getDesignerSession( response, jsonData.getSessionId() );
        if( designerSession == null ) {
            return;
        }
        // buildChangeEvent is called inside the lambda, so its validation errors are raised while
        // runWithSession is executing the action.
        FreedesignSessionUtil.runWithSession( response, jsonData.getSessionId(),
                () -> designerSession.applyEvent( response.getPollingID(), buildChangeEvent( jsonData ) ) );
    }

    /**
     * Builds the single server-side event the request maps to. Section changes come first, followed by
     * the element changes.
     */
    CompositeEvent buildChangeEvent( FreedesignGeometryChangeRequest jsonData ) {
        // Both lists must be present, but either may be empty. A request with no sections and no
        // elements is still rejected by the emptiness check below.
        if( jsonData == null || jsonData.getElementChanges() == null || jsonData.getSectionChanges() == null ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        List<DesignEvent> children = new ArrayList<>();
        for( FreedesignSectionGeometryChange sectionChange : jsonData.getSectionChanges() ) {
            // A height of zero is accepted; only negative heights and missing or empty section ids
            // reject the request.
            if( sectionChange == null || sectionChange.getSectionId() == null || sectionChange.getSectionId().isEmpty()
                    || sectionChange.getHeight() < 0 ) {
                throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
            }
            // Each section becomes its own "height" property change targeting exactly that one
            // section id.
            children.add( new PropertyChangeEvent( Set.of( sectionChange.getSectionId() ), "height", sectionChange.getHeight() ) );
        }
        for( FreedesignElementGeometryChange elementChange : jsonData.getElementChanges() ) {
            addElementChange( children, elementChange );
        }
        if( children.isEmpty() ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        // List.copyOf fixes the collected children as an immutable list in the order they were
        // added: sections first, then elements.
        return new CompositeEvent( List.copyOf( children ) );
    }

    /**
     * Appends the events for one element to children. It throws on any invalid value, so a bad
     * element aborts the whole batch.
     */
    private void addElementChange( List<DesignEvent> children, FreedesignElementGeometryChange elementChange ) {
        // All four coordinates are checked for negativity regardless of which fields are listed as
        // changed.
        if( elementChange == null || elementChange.getElementId() == null || elementChange.getElementId().isEmpty()
                || elementChange.getParentSectionId() == null || elementChange.getParentSectionId().isEmpty()
                || elementChange.getLeft() < 0 || elementChange.getTop() < 0 || elementChange.getWidth() < 0
                || elementChange.getHeight() < 0 || elementChange.getChanged() == null ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        // Copying into a set removes duplicates. For example, ["left", "left"] yields a single
        // x_position change.
        Set<String> changed = new HashSet<>( elementChange.getChanged() );
        for( String field : changed ) {
            if( !"left".equals( field )
                    && !"top".equals( field )
                    && !"width".equals( field )
                    && !"height".equals( field ) ) {
                // Any name other than left, top, width or height, in any letter case, rejects the
                // request.
                throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
            }
        }
        Set<String> elementIds = Set.of( elementChange.getElementId() );
        // an element with an end section gets its start and end point set directly
        if( elementChange.getEndSectionId() != null ) {
            // An end section id that is present but empty, or a negative end coordinate, is
            // invalid. x2/y2 are only checked on this path.
            if( elementChange.getEndSectionId().isEmpty() || elementChange.getX2() < 0 || elementChange.getY2() < 0 ) {
                throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
            }
            children.add( new SetLineGeometryEvent( elementChange.getElementId(), elementChange.getParentSectionId(),
                    elementChange.getEndSectionId(), elementChange.getLeft(), elementChange.getTop(),
                    elementChange.getX2(), elementChange.getY2() ) );
            return;
        }
        // The client's left and top map to the server properties x_position and y_position. For
        // example, changed = ["left", "width"] yields x_position, width and then a move event.
        if( changed.contains( "left" ) ) {
            children.add( new PropertyChangeEvent( elementIds, "x_position", elementChange.getLeft() ) );
        }
        if( changed.contains( "top" ) ) {
            children.add( new PropertyChangeEvent( elementIds, "y_position", elementChange.getTop() ) );
        }
        if( changed.contains( "width" ) ) {
            children.add( new PropertyChangeEvent( elementIds, "width", elementChange.getWidth() ) );
        }
        if( changed.contains( "height" ) ) {
            children.add( new PropertyChangeEvent( elementIds, "height", elementChange.getHeight() ) );
        }
        // The move event is appended even when changed is empty. Every non-line element therefore
        // contributes at least one event, binding it to its parent section.
        children.add( new MoveElementEvent( elementChange.getElementId(), elementChange.getParentSectionId() ) );
    }

    @Override
    public String getEventName() {
        return "adhoc.freedesign.geometrychange";
    }

}
