/*
 * Connects HeightDetermineButton to a client script that reports a height. Rendering calls the
 * base button peer and then adds a post-update init directive. Disposal adds a pre-remove dispose
 * directive before the base cleanup. Both directives carry the element id of the button's height
 * component as dhid. When the client sends a "determinedHeight" property update, it is parsed and
 * queued for HeightDetermineButton.processInput; other updates go to ButtonPeer.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.update.ClientUpdateManager;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webcontainer.syncpeer.ButtonPeer;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HeightDetermineButtonPeer extends ButtonPeer {
    /**
     * The id used with addLibrary in both render methods, so the client has the script whose
     * message processor the directives name.
     */
    private static final Service heightButtonService =
        JavaScriptService.forResource( "Echo.HeightDetermineButton", "/com/inet/remote/gui/js/HeightDetermineButton.js" );

    static {
        // Registered once when the class is loaded.
        WebRenderServlet.getServiceRegistry().add( heightButtonService );
    }

    @Override
    public void processPropertyUpdate( ContainerInstance ci,
                                       Component component,
                                       Element actionElement ) {
        // The client sends the property name in the name attribute and the height text in the
        // value attribute.
        if( HeightDetermineButton.PROPERTY_DETERMINED_HEIGHT.equals( actionElement.getAttribute( "name" ) ) ) {
            Extent newHeight = ExtentRender.toExtent( actionElement.getAttribute( "value" ) );
            ClientUpdateManager cum = ci.getUpdateManager().getClientUpdateManager();
            // The update manager later passes this Extent to HeightDetermineButton.processInput,
            // which stores it as the determined height.
            cum.setComponentProperty( component, HeightDetermineButton.PROPERTY_DETERMINED_HEIGHT, newHeight );
        } else {
            super.processPropertyUpdate( ci, component, actionElement );
        }
    }

    /**
     * @see nextapp.echo2.webcontainer.syncpeer.ButtonPeer#renderDispose(RenderContext,
     *      ServerComponentUpdate, nextapp.echo2.app.Component)
     */
    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component ) {
        rc.getServerMessage().addLibrary( heightButtonService.getId() );
        ServerMessage serverMessage = rc.getServerMessage();
        // The cast means this peer only works for HeightDetermineButton components, and the height
        // component must be set. Since dhid is the height component's id, buttons that share one
        // height component share one dispose directive, each adding its own item.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_PREREMOVE, "HeightDetermineButton.MessageProcessor",
                                                "dispose", new String[]{ "dhid" },
                                                new String[]{ ContainerInstance.getElementId( ( (HeightDetermineButton)component ).getHeightComponent() ) } );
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
        // The button's HTML is rendered before the init directive that refers to it.
        super.renderHtml( rc, update, parent, component );
        rc.getServerMessage().addLibrary( heightButtonService.getId() );

        ServerMessage serverMessage = rc.getServerMessage();
        // The directive is grouped by dhid: if two buttons measure the same component, one init
        // directive holds two items; with different components there are two directives.
        Element itemizedDirective =
            serverMessage.getItemizedDirective( ServerMessage.GROUP_ID_POSTUPDATE,
                                                "HeightDetermineButton.MessageProcessor", "init", new String[]{ "dhid" },
                                                new String[]{ ContainerInstance.getElementId( ( (HeightDetermineButton)component ).getHeightComponent() ) } );
        Element eid = serverMessage.getDocument().createElement( "item" );
        eid.setAttribute( "eid", ContainerInstance.getElementId( component ) );
        itemizedDirective.appendChild( eid );
    }
}
