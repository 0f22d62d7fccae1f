/*
 * Adds client script to the window pane rendering that reports the content's scroll offsets back
 * to the server. The script is registered once at class load. renderAdd and renderDispose queue
 * init and dispose directives for the window's element id. When the client sends horizontalScroll
 * or verticalScroll, processPropertyUpdate turns the text value into an Extent and hands it to the
 * client update manager under the same property name. ScrollEventWindow.processInput then stores
 * it, mapping a vertical value of -1 to 0. Any other property goes to the standard window pane
 * handling.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webcontainer.syncpeer.WindowPanePeer;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Element;

/**
 * provides access to the offset of the scrollbars of a WindowPane.
 */
public class ScrollEventWindowPeer extends WindowPanePeer {
    private static final Service jsService = JavaScriptService.forResource("Echo.ScrollEventWindow",
                                                                 "/com/inet/remote/gui/js/ScrollEventWindow.js");

    static {
        // Runs once per class load, so the script resource is served before any message refers to
        // it.
        WebRenderServlet.getServiceRegistry().add(jsService);
    }

    @Override
    public void renderDispose(RenderContext rc, ServerComponentUpdate update, Component component) {
        ServerMessage serverMessage = rc.getServerMessage();
        // Requests the script library even when disposing, so the dispose processor is present on
        // the client.
        serverMessage.addLibrary(jsService.getId());
        super.renderDispose(rc, update, component);
        // dispose the client side part of the window
        Element itemElement = serverMessage.getItemizedDirective("preremove",
                                "EchoScrollEventWindow.MessageProcessor", "dispose", new String[] {}, new String[] {});
        // The item's eid names the window whose client-side handlers should be removed.
        Element eidItemElement = serverMessage.getDocument().createElement("item");
        eidItemElement.setAttribute("eid", ContainerInstance.getElementId(component));
        itemElement.appendChild(eidItemElement);
    }

    @Override
    public void renderAdd(RenderContext rc, ServerComponentUpdate update, String targetId, Component component) {
        ServerMessage serverMessage = rc.getServerMessage();
        serverMessage.addLibrary(jsService.getId());
        super.renderAdd(rc, update, targetId, component);
        // initialize the client side part of the window
        String eid = ContainerInstance.getElementId(component);
        // Unlike the split pane and table peers, init sends no pid attribute, only the item's eid.
        Element itemElement = serverMessage.getItemizedDirective("postupdate",
                    "EchoScrollEventWindow.MessageProcessor", "init", new String[] {}, new String[] {});
        Element eidItemElement = serverMessage.getDocument().createElement("item");
        eidItemElement.setAttribute("eid", eid);
        itemElement.appendChild(eidItemElement);
    }

    @Override
    public void processPropertyUpdate(ContainerInstance ci, Component component, Element propertyElement) {
        // The names checked here must match ScrollEventWindow's property constants, because that
        // class reads them back in processInput.
        if (ScrollEventWindow.PROPERTY_HORIZONTAL_SCROLL.equals(propertyElement.getAttribute("name"))) {
            // Converts the client's text value, such as a pixel size, into an Extent before it is
            // queued as input for the component.
            Extent newValue = ExtentRender.toExtent(propertyElement.getAttribute("value"));
            ci.getUpdateManager().getClientUpdateManager().setComponentProperty(component,
                    ScrollEventWindow.PROPERTY_HORIZONTAL_SCROLL, newValue);
        } else if (ScrollEventWindow.PROPERTY_VERTICAL_SCROLL.equals(propertyElement.getAttribute("name"))) {
            Extent newValue = ExtentRender.toExtent(propertyElement.getAttribute("value"));
            ci.getUpdateManager().getClientUpdateManager().setComponentProperty(component,
                    ScrollEventWindow.PROPERTY_VERTICAL_SCROLL, newValue);
        } else {
            super.processPropertyUpdate(ci, component, propertyElement);
        }
    }
}
