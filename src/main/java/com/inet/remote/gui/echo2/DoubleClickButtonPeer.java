/*
 * Extends Echo2's button peer so a double click in the browser reaches the server. Rendering calls
 * the base peer, loads a client script and adds an init directive for the button; disposal adds a
 * dispose directive and then lets the base peer clean up. An incoming action named "dblclick"
 * becomes a queued component action, and every other action goes to the base peer.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.update.ClientUpdateManager;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.syncpeer.ButtonPeer;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DoubleClickButtonPeer extends ButtonPeer {

    private static final Service buttonService =
        JavaScriptService.forResource( "Echo.DblClickButton", "/com/inet/remote/gui/js/DblClickButton.js" );

    static {
        WebRenderServlet.getServiceRegistry().add( buttonService );
    }

    /**
     * @see nextapp.echo2.webcontainer.syncpeer.ButtonPeer
     *      #processAction(nextapp.echo2.webcontainer.ContainerInstance,
     *      nextapp.echo2.app.Component, org.w3c.dom.Element)
     */
    @Override
    public void processAction( ContainerInstance ci, Component component, Element actionElement ) {
        // The client puts the action's name in the element's name attribute. Only "dblclick" is
        // handled here, so any other action, such as a normal click, keeps the base button
        // behaviour.
        if( "dblclick".equals( actionElement.getAttribute( "name" ) ) ) {
            ClientUpdateManager clietUpdateManager = ci.getUpdateManager().getClientUpdateManager();
            // The action is queued with a null value under the same command name that
            // DoubleClickDragSource checks for. The update manager later passes that name to the
            // component's processInput.
            clietUpdateManager.setComponentAction( component, DoubleClickDragSource.PROPERTY_DBLCLICK_ACTION_COMMAND,
                                                   null );
        } else {
            super.processAction( ci, component, actionElement );
        }
    }

    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component ) {
        rc.getServerMessage().addLibrary( buttonService.getId() );
        ServerMessage serverMessage = rc.getServerMessage();
        // The dispose directive has no attributes, so getItemizedDirective returns one shared
        // element for all buttons removed in the same message, and each button's eid is appended
        // as another item. The pre-remove group puts this before the element is removed, and it
        // runs before the base peer's own dispose.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_PREREMOVE, "DblClickButton.MessageProcessor",
                                                "dispose", new String[]{}, new String[]{} );
        Element eid = serverMessage.getDocument().createElement( "item" );
        eid.setAttribute( "eid", ContainerInstance.getElementId( component ) );
        itemizedDirective.appendChild( eid );
        super.renderDispose( rc, update, component );
    }

    /**
     * @see nextapp.echo2.webcontainer.syncpeer.ButtonPeer
     *      #renderHtml(nextapp.echo2.webcontainer.RenderContext,
     *      nextapp.echo2.app.update.ServerComponentUpdate, org.w3c.dom.Node,
     *      nextapp.echo2.app.Component)
     */
    @Override
    public void renderHtml( RenderContext rc, ServerComponentUpdate update, Node parent, Component component ) {
        // The base HTML has to exist first because the init directive refers to the button by its
        // element id.
        super.renderHtml( rc, update, parent, component );
        rc.getServerMessage().addLibrary( buttonService.getId() );

        ServerMessage serverMessage = rc.getServerMessage();
        // The directive goes in the post-update group, and its pid is the button's own id. So two
        // buttons rendered in one message get two separate init directives with one item each.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_POSTUPDATE, "DblClickButton.MessageProcessor",
                                                "init", new String[]{ "pid" },
                                                new String[]{ ContainerInstance.getElementId( component ) } );
        Element eid = serverMessage.getDocument().createElement( "item" );
        eid.setAttribute( "eid", ContainerInstance.getElementId( component ) );
        itemizedDirective.appendChild( eid );
    }

}
