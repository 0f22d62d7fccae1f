/*
 * Adds client script to the TableEx rendering that sorts and handles double clicks, and turns a
 * double click into a component action. The script is registered once at class load. After the
 * standard HTML is rendered, renderHtml queues an init directive with the table's element id.
 * renderDispose queues a dispose directive before calling the standard disposal. processAction
 * catches the client's "dblclick" action and queues "dblActionCommand" on the table; every other
 * action goes to TableExPeer.
 */
package com.inet.remote.gui.echo2;

import echopointng.ui.syncpeer.TableExPeer;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SortableDoubleClickTablePeer enhances a TableEx with the SortDblClickTable client script and forwards double
 * clicks of the client to the table as an action.
 * 
 */
public class SortableDoubleClickTablePeer extends TableExPeer {
    private static final Service jsService = JavaScriptService.forResource("Echo.SortDblClickTable",
                                                              "/com/inet/remote/gui/js/SortDblClickTable.js");

    static {
        // Runs once per class load, so the script resource is served before any message refers to
        // it.
        WebRenderServlet.getServiceRegistry().add(jsService);
    }

    @Override
    public void processAction(ContainerInstance ci, Component component, Element actionElement) {
        // Only the action name is read. The double click is queued as "dblActionCommand" with a
        // null value, so it carries no row or column data.
        if ("dblclick".equals(actionElement.getAttribute("name"))) {
            ci.getUpdateManager().getClientUpdateManager().setComponentAction(component, "dblActionCommand", null);
            return;
        }
        super.processAction(ci, component, actionElement);
    }

    @Override
    public void renderDispose(RenderContext rc, ServerComponentUpdate update, Component component) {
        // Here the dispose directive is queued before super.renderDispose, the reverse of the
        // split pane and window peers.
        rc.getServerMessage().addLibrary(jsService.getId());
        ServerMessage serverMessage = rc.getServerMessage();
        Element itemElement = serverMessage.getItemizedDirective("preremove",
                                    "SortDblClickTable.MessageProcessor",  "dispose",
                                     new String[] {},  new String[] {});
        Element eidItemElement = serverMessage.getDocument().createElement("item");

        eidItemElement.setAttribute("eid", ContainerInstance.getElementId(component));
        itemElement.appendChild(eidItemElement);
        super.renderDispose(rc, update, component);
    }

    @Override
    public void renderHtml(RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component) {
        // Calls super first so the table markup exists before the postupdate init directive refers
        // to its id.
        super.renderHtml(rc, update, parentNode, component);

        rc.getServerMessage().addLibrary(jsService.getId());
        ServerMessage serverMessage = rc.getServerMessage();
        Element itemElement = serverMessage.getItemizedDirective("postupdate",
                                            "SortDblClickTable.MessageProcessor",  "init",
                                            new String[] {"pid"},
                                            new String[] {ContainerInstance.getElementId(component)});
        Element eidItemElement = serverMessage.getDocument().createElement("item");
        eidItemElement.setAttribute("eid", ContainerInstance.getElementId(component));
        itemElement.appendChild(eidItemElement);
    }
}
