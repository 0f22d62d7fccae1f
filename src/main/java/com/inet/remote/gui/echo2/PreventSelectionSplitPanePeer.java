/*
 * Adds client script to the standard split pane rendering. The script is registered once, when the
 * class loads, as a web service. On each render, the peer asks the client to load the script and
 * queues a directive carrying the pane's element id. renderAdd queues an init directive after the
 * markup update, and renderDispose queues a dispose directive before removal, so every add on the
 * client is matched by a dispose.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.syncpeer.SplitPanePeer;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Element;

/**
 * Split pane peer that additionally registers the PreventSelectionSplitPane client script for every rendered split
 * pane.
 */
public class PreventSelectionSplitPanePeer extends SplitPanePeer {
    private static final Service jsService = JavaScriptService.forResource("Echo.PreventSelectionSplitPane",
                                                        "/com/inet/remote/gui/js/PreventSelectionSplitPane.js");

    static {
        // Runs once per class load, so the script resource is served before any message refers to
        // it.
        WebRenderServlet.getServiceRegistry().add(jsService);
    }

    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component )
    {
        ServerMessage serverMessage = rc.getServerMessage();
        // The library must be requested before the directive, so the client has the processor
        // loaded when the directive runs.
        serverMessage.addLibrary( jsService.getId() );
        super.renderDispose( rc, update, component );
        // dispose the client side part of the split pane
        Element itemElement = serverMessage.getItemizedDirective("preremove",
                "EchoPreventSelectionSplitPane.MessageProcessor", "dispose", new String[] {}, new String[] {});
        // The item's eid tells the client processor which split pane to dispose.
        Element eidItemElement = serverMessage.getDocument().createElement("item");
        eidItemElement.setAttribute("eid", ContainerInstance.getElementId(component));
        itemElement.appendChild(eidItemElement);
    }

    @Override
    public void renderAdd( RenderContext rc, ServerComponentUpdate update, String targetId, Component component )
    {
        ServerMessage serverMessage = rc.getServerMessage();
        serverMessage.addLibrary( jsService.getId() );
        // Calls super first so the pane's markup exists before the postupdate init directive
        // refers to its id.
        super.renderAdd( rc, update, targetId, component );
        // initialize the client side part of the split pane
        String eid = ContainerInstance.getElementId( component );
        // The element id is sent twice, as the pid attribute and as the item's eid.
        Element itemElement = serverMessage.getItemizedDirective( "postupdate", "EchoPreventSelectionSplitPane.MessageProcessor", "init",
                                                                 new String[] { "pid" },
                                                                 new String[] { ContainerInstance.getElementId(component) } );
        Element eidItemElement = serverMessage.getDocument().createElement( "item" );
        eidItemElement.setAttribute( "eid", eid );
        itemElement.appendChild( eidItemElement );
    }

}
