/*
 * Renders a content pane through the standard peer and adds client-side hooks from an extra script
 * library. Each render queues an init directive for the pane's element, and each dispose queues a
 * dispose directive before the element is removed. Height and width updates sent by the client are
 * parsed into extents and set as component properties through the client update manager.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webcontainer.syncpeer.ContentPanePeer;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InetContentPanePeer extends ContentPanePeer {

    /**
     * Registered with the servlet once when the class loads, so its id can be added as a library
     * to any message this peer writes.
     */
    private static final Service libraryService = JavaScriptService.forResource("Echo.InetContentPane",
            "/com/inet/remote/gui/js/InetContentPane.js");

    static {
        WebRenderServlet.getServiceRegistry().add(libraryService);
    }

    @Override
    public void renderDispose(RenderContext rc, ServerComponentUpdate update, Component component) {
        ServerMessage serverMessage = rc.getServerMessage();

        // The library is added before the directive so the client has the message processor that
        // the directive names.
        serverMessage.addLibrary(libraryService.getId());

        super.renderDispose(rc, update, component);

        // Queued as preremove so the client-side dispose runs before the element is removed; the
        // item's eid attribute names the pane's element.
        Element itemizedUpdateElement = serverMessage.getItemizedDirective("preremove", "EchoInetContentPane.MessageProcessor", "dispose",
                new String[]{}, new String[]{});

        Document document = serverMessage.getDocument();
        Element messagePartElement = document.createElement("item");
        messagePartElement.setAttribute("eid", ContainerInstance.getElementId(component));

        itemizedUpdateElement.appendChild(messagePartElement);
    }

    @Override
    public void renderHtml(RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component) {
        ServerMessage serverMessage = rc.getServerMessage();

        serverMessage.addLibrary(libraryService.getId());

        super.renderHtml(rc, update, parentNode, component);

        String elementId = ContainerInstance.getElementId(component);

        // postupdate runs init after this update's DOM changes are applied, when the element
        // rendered by super exists.
        Element itemizedUpdateElement = serverMessage.getItemizedDirective("postupdate", "EchoInetContentPane.MessageProcessor", "init",
                new String[]{}, new String[]{});

        Document document = serverMessage.getDocument();
        Element messagePartElement = document.createElement("item");
        messagePartElement.setAttribute("eid", elementId);
        itemizedUpdateElement.appendChild(messagePartElement);
    }

    @Override
    public void processPropertyUpdate(nextapp.echo2.webcontainer.ContainerInstance ci, nextapp.echo2.app.Component component, org.w3c.dom.Element propertyElement) {
        // Values arrive as strings in the element's value attribute and are parsed with
        // ExtentRender. Names other than height and width go to the standard handling.
        if ("height".equals(propertyElement.getAttribute("name"))) {
            Extent height = ExtentRender.toExtent(propertyElement.getAttribute("value"));
            ci.getUpdateManager().getClientUpdateManager().setComponentProperty(component, "height", height);
        } else if ("width".equals(propertyElement.getAttribute("name"))) {
            Extent width = ExtentRender.toExtent(propertyElement.getAttribute("value"));
            ci.getUpdateManager().getClientUpdateManager().setComponentProperty(component, "width", width);
        } else {
            super.processPropertyUpdate(ci, component, propertyElement);
        }
    }
}
