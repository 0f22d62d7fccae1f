/*
 * Makes Echo2's drag-source rendering report double clicks too. Each render loads its own client
 * script and adds an init directive in the post-update group for the component's element. Disposal
 * adds a dispose directive in the pre-remove group before the base peer cleans up. A "dblclick"
 * action is queued under DoubleClickDragSource's command so that its processInput can fire
 * ActionEvents; all other actions go to DragSourcePeer.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.update.ClientUpdateManager;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.extras.webcontainer.DragSourcePeer;
import nextapp.echo2.webcontainer.ActionProcessor;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DoubleClickDragSourcePeer extends DragSourcePeer implements ActionProcessor {

    /**
     * The id given here is what addLibrary refers to below, so the client loads this script before
     * the directives that name its message processor.
     */
    private static final Service dragSourceService =
        JavaScriptService.forResource( "Echo.DblClickDragSource", "/com/inet/remote/gui/js/DblClickDragSource.js" );

    static {
        // Registration runs once per class load, so the servlet can serve the script when a client
        // asks for this id.
        WebRenderServlet.getServiceRegistry().add( dragSourceService );
    }

    @Override
    public void processAction( ContainerInstance ci, Component component, Element actionElement ) {
        // Only an action named "dblclick" is caught. Drag and drop actions keep going to
        // DragSourcePeer unchanged.
        if( "dblclick".equals( actionElement.getAttribute( "name" ) ) ) {
            ClientUpdateManager clietUpdateManager =
                ci.getUpdateManager().getClientUpdateManager();
            // The value is null because the command name alone is the signal.
            // DoubleClickDragSource.processInput matches on the name and ignores the value.
            clietUpdateManager.setComponentAction( component, DoubleClickDragSource.PROPERTY_DBLCLICK_ACTION_COMMAND,
                                                   null );
        } else {
            super.processAction( ci, component, actionElement );
        }
    }

    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component ) {
        rc.getServerMessage().addLibrary( dragSourceService.getId() );
        ServerMessage serverMessage = rc.getServerMessage();
        // With no attributes, every drag source disposed in one message shares this single dispose
        // directive, and each one adds an item with its element id.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_PREREMOVE, "DblClickDragSource.MessageProcessor",
                                                "dispose", new String[]{}, new String[]{} );
        Element eid = serverMessage.getDocument().createElement( "item" );
        eid.setAttribute( "eid", ContainerInstance.getElementId( component ) );
        itemizedDirective.appendChild( eid );
        super.renderDispose( rc, update, component );
    }

    /**
     * @see nextapp.echo2.extras.webcontainer.DragSourcePeer
     *      #renderHtml(nextapp.echo2.webcontainer.RenderContext,
     *      nextapp.echo2.app.update.ServerComponentUpdate, org.w3c.dom.Node,
     *      nextapp.echo2.app.Component)
     */
    @Override
    public void renderHtml( RenderContext rc, ServerComponentUpdate update, Node parent, Component component ) {
        // The base rendering runs before the init directive so that the element the directive
        // points to already exists.
        super.renderHtml( rc, update, parent, component );
        rc.getServerMessage().addLibrary( dragSourceService.getId() );

        ServerMessage serverMessage = rc.getServerMessage();
        // The pid attribute holds this component's id, so each drag source gets its own init
        // directive instead of sharing one.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_POSTUPDATE,
                                                "DblClickDragSource.MessageProcessor", "init",
                                                new String[]{ "pid" },
                                                new String[]{ ContainerInstance.getElementId( component ) } );
        Element eid = serverMessage.getDocument().createElement( "item" );
        eid.setAttribute( "eid", ContainerInstance.getElementId( component ) );
        itemizedDirective.appendChild( eid );
    }
}
