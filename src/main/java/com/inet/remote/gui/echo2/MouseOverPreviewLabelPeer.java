/*
 * Renders a label as usual, then sends a client script the label's mouse-over targets as one
 * encoded string. On render, each target is sent with its text color and image URI; on dispose,
 * only the target ids are sent. Both read the maps that MouseOverPreviewLabel stores in its
 * properties, keyed by target component. The script library is registered with the servlet when
 * the class loads and added to each message before the directives that call it.
 */
package com.inet.remote.gui.echo2;

import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.image.ImageRenderSupport;
import nextapp.echo2.webcontainer.image.ImageTools;
import nextapp.echo2.webcontainer.syncpeer.LabelPeer;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MouseOverPreviewLabelPeer extends LabelPeer{
    
    private static final Service mouseOverLibraryService =
            JavaScriptService.forResource("Echo.MouseOverTarget", "/com/inet/remote/gui/js/MouseOverTarget.js");

    static {
        WebRenderServlet.getServiceRegistry().add(mouseOverLibraryService);
    }

    @Override
    public void renderHtml(RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component) {
        ServerMessage serverMessage = rc.getServerMessage();
        
        serverMessage.addLibrary(mouseOverLibraryService.getId());

        super.renderHtml(rc, update, parentNode, component);
        
        String elementId = ContainerInstance.getElementId(component);
                
        // Entries are joined by a pipe, each written as c_ plus the target's render id, then an
        // equals sign, an rgb color, another equals sign and the image URI. With render ids A and
        // B this gives c_A=rgb(255,0,0)=uriA|c_B=rgb(0,0,0)=uriB. Entry order follows HashMap
        // iteration, so it is not fixed. With no targets the string stays empty, but the directive
        // is still sent.
        String overTargets = "";
        Object property =  component.getProperty(MouseOverPreviewLabel.PROPERTY_MOUSEOVERPREVIEW_TARGET);
        Object propertyTextColor =  component.getProperty(MouseOverPreviewLabel.PROPERTY_MOUSEOVERPREVIEW_COLOR);
        
        HashMap mapTextColor = null;
        if(propertyTextColor instanceof HashMap){
            mapTextColor = (HashMap)propertyTextColor;
        }
        if(property instanceof HashMap){
            HashMap targets = (HashMap)property;            
            for(Object regEntry : targets.entrySet()){
                if(overTargets.length() > 0){
                    overTargets = overTargets + "|"; 
                }                
                final ImageReference image = (ImageReference) ((Map.Entry)regEntry).getValue();                                                
                
                overTargets = overTargets + "c_" + ((Component)((Map.Entry) regEntry).getKey()).getRenderId() + "=";
                
                boolean set = false;
                // A missing color map, or a target with no color in it, falls back to black,
                // rgb(0,0,0).
                if(mapTextColor != null){
                    Color c = (Color)mapTextColor.get(((Map.Entry) regEntry).getKey());
                    if(c != null){
                        set = true;
                        overTargets += "rgb(" + c.getRed() + "," +c.getGreen() + "," +c.getBlue() + ")=";
                    }
                }
                
                if(set == false){
                    overTargets += "rgb(0,0,0)=";
                }
                
                // The anonymous support returns the captured image whatever id it is asked for, so
                // the URI built for this label and the image's render id serves that target's
                // image.
                overTargets += ImageTools.getUri(rc, new ImageRenderSupport() {
                    @Override
                    public ImageReference getImage(Component childComponent, String renderId) {
                        return image;
                    }
                }, component, image.getRenderId());
            }
            
            
        }
        
        
        
        // postupdate runs init once the label's element, rendered by super, is on the page.
        Element itemizedUpdateElement = serverMessage.getItemizedDirective("postupdate", "EchoMouseOverTarget.MessageProcessor", "init",
                new String[]{"overTargets"}, new String[]{overTargets}); 
        
        Document document = serverMessage.getDocument();
        Element messagePartElement = document.createElement("item");
        messagePartElement.setAttribute("eid", elementId);
        itemizedUpdateElement.appendChild(messagePartElement);
    }

    @Override
    public void renderDispose(RenderContext rc, ServerComponentUpdate update, Component component) {
        ServerMessage serverMessage = rc.getServerMessage();

        serverMessage.addLibrary(mouseOverLibraryService.getId());
        
        super.renderDispose(rc, update, component);
        
        // The same target id list as in renderHtml, without colors or URIs, so the client can
        // detach from each target before the label is removed.
        String overTargets = "";
        Object property =  component.getProperty(MouseOverPreviewLabel.PROPERTY_MOUSEOVERPREVIEW_TARGET);
        if(property instanceof HashMap){
            HashMap targets = (HashMap)property;
            for(Object regEntry : targets.entrySet()){
                if(overTargets.length() > 0){
                    overTargets = overTargets + "|"; 
                }
                overTargets = overTargets + "c_" + ((Component)((Map.Entry) regEntry).getKey()).getRenderId();
            }  
        }
        
        Element itemizedUpdateElement = serverMessage.getItemizedDirective("preremove", "EchoMouseOverTarget.MessageProcessor", "dispose",
                new String[]{"overTargets"}, new String[]{overTargets});
        
        Document document = serverMessage.getDocument();
        Element messagePartElement = document.createElement("item");        
        messagePartElement.setAttribute("eid", ContainerInstance.getElementId(component));        
        itemizedUpdateElement.appendChild(messagePartElement);
        
    }
    
    
    
    
}
