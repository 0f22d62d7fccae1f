/*
 * Adds double-click reporting to Echo2's table peer in the same way as the button and drag-source
 * peers, using its own script and "DblClickTable.MessageProcessor". A "dblclick" action is queued
 * under DoubleClickDragSource's command name. Rendering adds a post-update init directive keyed by
 * the table's element id, and disposal adds a pre-remove dispose directive before the base
 * cleanup.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.update.ClientUpdateManager;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.syncpeer.TablePeer;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DoubleClickTablePeer extends TablePeer {
    /**
     * This script id is passed to addLibrary in both renderHtml and renderDispose.
     */
    private static final Service tableService =
        JavaScriptService.forResource( "Echo.DblClickTable", "/com/inet/remote/gui/js/DblClickTable.js" );

    static {
        // Adds the script service to the servlet registry when the class loads, so the client can
        // request it by id.
        WebRenderServlet.getServiceRegistry().add( tableService );
    }

    @Override
    public void processAction( ContainerInstance ci, Component component, Element actionElement ) {
        // Other table actions, such as row selection, fall through to TablePeer.
        if( "dblclick".equals( actionElement.getAttribute( "name" ) ) ) {
            ClientUpdateManager clietUpdateManager = ci.getUpdateManager().getClientUpdateManager();
            // Nothing in this class fires listeners; it only queues the action, and the component
            // receives it later through processInput under this name.
            clietUpdateManager.setComponentAction( component, DoubleClickDragSource.PROPERTY_DBLCLICK_ACTION_COMMAND,
                                                   null );
        } else {
            super.processAction( ci, component, actionElement );
        }
    }

    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component ) {
        rc.getServerMessage().addLibrary( tableService.getId() );
        ServerMessage serverMessage = rc.getServerMessage();
        // Because the directive has no attributes, all tables removed in the same message are
        // listed as items under one dispose element.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_PREREMOVE, "DblClickTable.MessageProcessor",
                                                "dispose", new String[]{}, new String[]{} );
        Element eid = serverMessage.getDocument().createElement( "item" );
        eid.setAttribute( "eid", ContainerInstance.getElementId( component ) );
        itemizedDirective.appendChild( eid );
        super.renderDispose( rc, update, component );
    }

    /**
     * @see nextapp.echo2.webcontainer.syncpeer.TablePeer
     *      #renderHtml(nextapp.echo2.webcontainer.RenderContext,
     *      nextapp.echo2.app.update.ServerComponentUpdate, org.w3c.dom.Node,
     *      nextapp.echo2.app.Component)
     */
    @Override
    public void renderHtml( RenderContext rc, ServerComponentUpdate update, Node parent, Component component ) {
        // The base renderer has to run first so the table's element exists when the init directive
        // refers to it.
        super.renderHtml( rc, update, parent, component );
        rc.getServerMessage().addLibrary( tableService.getId() );

        ServerMessage serverMessage = rc.getServerMessage();
        // Because pid differs per table, each table gets its own post-update init directive.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_POSTUPDATE, "DblClickTable.MessageProcessor",
                                                "init", new String[]{ "pid" },
                                                new String[]{ ContainerInstance.getElementId( component ) } );
        Element eid = serverMessage.getDocument().createElement( "item" );
        eid.setAttribute( "eid", ContainerInstance.getElementId( component ) );
        itemizedDirective.appendChild( eid );
    }
}
