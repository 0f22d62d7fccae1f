/*
 * Builds the XHTML fragment returned as the server delay message. It is a full-screen, hidden,
 * wait-cursor overlay holding a centered box with a loader image and the given text. To get the
 * image's URI, the constructor hands ImageTools.getUri a minimal render context. That context
 * finds the ContainerInstance stored in the HTTP session and registers the image in its id table.
 * getMessage returns the finished root element.
 */
package com.inet.remote.gui.echo2;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.image.ImageRenderSupport;
import nextapp.echo2.webcontainer.image.ImageTools;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.ServerDelayMessage;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.output.XmlDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ServerDelay extends ServerDelayMessage{

    /**
     * The overlay div built by the constructor; it does not change afterwards.
     */
    private Element root;

    private ResourceImageReference loaderImage =
        new ResourceImageReference( "/com/inet/remote/gui/template/images/loader.gif" );
    
    public ServerDelay(String message) {
    	// The document's root element is a div in the XHTML namespace, and every node below is
    	// created from this same document.
    	Document document = new XmlDocument("div", null, null, "http://www.w3.org/1999/xhtml").getDocument();
    	Element node = document.getDocumentElement();
    	node.setAttribute("id", "serverDelayMessage");
    	// z-index 10000 keeps the overlay above page content.
    	node.setAttribute("style", "position:absolute;top:0px;left:0px;width:100%;height:100%;"
                        +"cursor:wait;margin:0px;padding:0px;visibility:hidden;z-index:10000;");
    	
    	Element table = document.createElement("table");
    	table.setAttribute("style", "width:100%;height:100%;border:0px;padding:0px;");
    	node.appendChild(table);
    	
    	Element tbody = document.createElement("tbody");
    	table.appendChild(tbody);
    	Element trFrame = document.createElement("tr");
    	tbody.appendChild(trFrame);
    	Element frame  = document.createElement("td");
    	trFrame.appendChild(frame);
    	
    	Element longMessage = document.createElement("div");
    	longMessage.setAttribute("id","serverDelayMessageLong");
    	longMessage.setAttribute("style", "margin-top:40px;margin-left:auto;margin-right:auto;"
                +"background-color:#ffffff;color:#000000;padding:40px;width:200px;"
                +"border:groove 2px #bfbfcf;font-family:verdana,arial,helvetica,sans-serif;"
                +"font-size:10pt;text-align:center;");

    	// Minimal render context that looks up the session's container instance to register the loader image
    	RenderContext rc = new RenderContext(){
    		
    		// Cached after the first successful session lookup; the loader image is registered
    		// again on every call.
    		private ContainerInstance containerInstance = null;
			public ServerMessage getServerMessage() {
				// Null: this context supplies only the container instance.
				return null;
			}

			
			public ContainerInstance getContainerInstance() {
				if( containerInstance != null) {
					containerInstance.getIdTable().register (loaderImage);
					return containerInstance;
				} 
				// Needs an active ApplicationInstance. Every session attribute is scanned, and the
				// first value that is a ContainerInstance is taken.
				ContainerContext cc = (ContainerContext)ApplicationInstance.getActive().getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
				HttpSession session = cc.getSession();
				if( session != null){
					Enumeration names = session.getAttributeNames();
					while(names.hasMoreElements()){
						Object data = names.nextElement();
						if( data != null){
							Object value = session.getAttribute( data.toString() );
							if( value instanceof ContainerInstance ){
								containerInstance = ((ContainerInstance)value);
								containerInstance.getIdTable().register (loaderImage);
								return containerInstance; 
							}
						}
					}
				}
				// Reached when there is no session or no ContainerInstance in it.
				return null;
			}
			public Connection getConnection() {
				return null;
			}
    		
    	};
    	
    	ImageRenderSupport irs = new ImageRenderSupport(){
            // Always the loader image, whatever component and property are asked for, so the new
            // Label and "icon" passed below serve only to fill the call.
            public ImageReference getImage(Component component, String propertyName) {
            	return ServerDelay.this.loaderImage;
			}
    	};
    	
    	String loadImage = ImageTools.getUri( rc, irs, new Label(), "icon");
    	Element nImage = document.createElement("img");
		nImage.setAttribute("src", loadImage );
			
		nImage.setAttribute("hspace", "10");
		nImage.setAttribute("style", "vertical-align:middle;");
		
		longMessage.appendChild(nImage);

		// Added as a text node, so markup in message shows literally and is not parsed.
		Text textNode = document.createTextNode( message );
		longMessage.appendChild(textNode);
    	
		frame.appendChild(longMessage);
    	
    	root = node;
    	
    }
    
    public Element getMessage() {
    	return root;
    }
    
}
