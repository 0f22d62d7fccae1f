package com.inet.remote.gui.echo2;

import com.inet.remote.gui.StaticImageReference;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.image.ImageRenderSupport;
import nextapp.echo2.webcontainer.image.ImageTools;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.ServerDelayMessage;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.UserInstance;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.output.XmlDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ServerDelay class provides a message to indicate a long running operation. It contains the given text message
 * and a loader icon, centered in a table that spans the whole view.
 * 
 */
public class ServerDelay extends ServerDelayMessage {
    private static final long serialVersionUID = 1L;

    private Element message;

    private ResourceImageReference loaderImage = new StaticImageReference(
                                                             "/com/inet/remote/gui/template/images/loader.gif");

    /**
     * Creates a standard ServerDelayMessage
     *
     * @param text of the delay message
     */
    public ServerDelay(String text) {
        super();
        // create the DOM document, used by Echo2
        Document document = new XmlDocument("div", null, null, "http://www.w3.org/1999/xhtml").getDocument();
        Element div = document.getDocumentElement();
        div.setAttribute("id", "serverDelayMessage");
        // The overlay starts hidden and sits at z-index 10000 across the whole view, showing a
        // wait cursor once the client makes it visible.
        div.setAttribute("style",
                         "position:absolute;top:0px;left:0px;width:100%;height:100%;cursor:wait;margin:0px;padding:0px;visibility:hidden;z-index:10000;");
        // create the table that should span the whole view
        Element table = document.createElement("table");
        table.setAttribute("style", "width:100%;height:100%;border:0px;padding:0px;");
        div.appendChild(table);
        Element tbody = document.createElement("tbody");
        table.appendChild(tbody);
        // create a tr
        Element tr = document.createElement("tr");
        tbody.appendChild(tr);
        // create the delay message within row td
        Element td = document.createElement("td");
        tr.appendChild(td);
        // create the center div witch loader image and message
        Element centerDiv = document.createElement("div");
        centerDiv.setAttribute("id", "serverDelayMessageLong");
        centerDiv.setAttribute("style",
                         "margin-top:40px;margin-left:auto;margin-right:auto;background-color:#ffffff;color:#000000;padding:40px;width:200px;border:groove 2px #bfbfcf;font-family:verdana,arial,helvetica,sans-serif;font-size:10pt;text-align:center;");
        // create the loader bar
        String uri = ImageTools.getUri(new RenderContext() {
            private ContainerInstance containerInstance;

            public ServerMessage getServerMessage() {
                return null;
            }
            
            @Override
            public ContainerInstance getContainerInstance() {
                // The image is registered in the id table on every call so the URI returned by
                // ImageTools refers to a registered resource.
                if(containerInstance != null) {
                    containerInstance.getIdTable().register(ServerDelay.this.loaderImage);
                    return containerInstance;
                }
                UserInstance instance = getConnection().getUserInstance();
                if(instance instanceof ContainerInstance) {
                    containerInstance = (ContainerInstance) instance;
                    containerInstance.getIdTable().register(ServerDelay.this.loaderImage);
                    return containerInstance;
                }
                // Returns null when the active user instance is not a ContainerInstance.
                return null;
            }

            public Connection getConnection() {
                return WebRenderServlet.getActiveConnection();
            }
        }, new ImageRenderSupport() {
            public ImageReference getImage(Component component, String propertyName) {
                return ServerDelay.this.loaderImage;
            }

        }, new Label() , "icon");
        Element img = document.createElement("img");
        img.setAttribute("src", uri);
        img.setAttribute("hspace", "10");
        img.setAttribute("style", "vertical-align:middle;");
        centerDiv.appendChild(img);
        // set text
        centerDiv.appendChild(document.createTextNode(text));
        td.appendChild(centerDiv);
        message = div;
    }

    /**
     * Get the server delay message element.
     *
     * @return the server delay message element
     */
    public Element getMessage() {
        return message;
    }

}
