/*
 * A label that records a preview image and a text color for each target component, stored as two
 * map-valued properties. Its peer turns these maps into mouse-over data for the client.
 */
package com.inet.remote.gui.echo2;

import java.util.HashMap;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;

public class MouseOverPreviewLabel extends Label{

    public static final String PROPERTY_MOUSEOVERPREVIEW_TARGET = "mouseOverPreviewTarget";
    public static final String PROPERTY_MOUSEOVERPREVIEW_COLOR = "mouseOverPreviewColor";
    
    public MouseOverPreviewLabel(){
        super();
    }
    
    
    /**
     * Creates each map on first use and reuses it afterwards. Registering the same target again
     * replaces its image and color, and a null color is stored as given, which the peer renders as
     * black.
     */
    public void registerImageForComponent(Component targetComponent, ImageReference targetImage, Color textColor){
        Object property = this.getProperty(PROPERTY_MOUSEOVERPREVIEW_TARGET);
        HashMap map = null;
        if(property instanceof HashMap){
            map = (HashMap) property;
        }else{
            map = new HashMap();
        }               
        map.put(targetComponent, targetImage);
        this.setProperty(PROPERTY_MOUSEOVERPREVIEW_TARGET, map);
        
        Object propertyTextColor = this.getProperty(PROPERTY_MOUSEOVERPREVIEW_COLOR);
        HashMap mapTextColor = null;
        if(propertyTextColor instanceof HashMap){
            mapTextColor = (HashMap)propertyTextColor;
        }else{
            mapTextColor = new HashMap();
        }
        mapTextColor.put(targetComponent, textColor);
        this.setProperty(PROPERTY_MOUSEOVERPREVIEW_COLOR, mapTextColor);
    }
    
}
