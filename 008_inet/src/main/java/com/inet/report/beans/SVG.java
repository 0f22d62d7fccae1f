/*
 * Renders an SVG document by loading the svgSalamander classes by name and calling them only
 * through reflection. paint first checks that those classes load, and if they do not it draws a
 * message and a red cross. It then resolves the path string to a URL and passes it to
 * AttributeIds.checkUrl, drawing a red cross if that throws. Otherwise it loads the document into
 * a new SVGUniverse, takes its diagram, scales the graphics according to originalSize and
 * keepRatio, clips to the diagram size and renders.
 */
package com.inet.report.beans;

import com.inet.report.BaseUtils;
import com.inet.report.util.AttributeIds;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Renderer for SVG files, using the library "svgSalamander-tiny.jar" by reflection
 */
public class SVG extends Component {

    private boolean originalSize = false;
    private boolean keepRatio = true;
    private String pathOrUrlToSVG;
    private boolean drawAntialiased = true;
    
    /**
     * A string without a recognised protocol makes the URL constructor throw
     * MalformedURLException, so the code falls through to treat it as a file path. The method
     * returns null only if both attempts fail.
     */
    private URL resolveUrl() {
        URL url = null;

        /** first try resolving to URL */
        try {
            url = new URL(pathOrUrlToSVG);
        } catch (MalformedURLException e1) {
        }
        
        if (url == null) {
            /** second try resolving to file URL */
            try {
                url = new File(pathOrUrlToSVG).toURI().toURL();
            } catch (MalformedURLException e1) {
            }
        }
        
        return url;
    }
    
    /**
     * Paints the SVG.
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        
        Class<?> svgUniverseClass;
        Class<?> svgDiagramClass;
        
        try {
            // try svg classes
            svgUniverseClass = BaseUtils.loadClass("com.kitfox.svg.SVGUniverse");
            svgDiagramClass = BaseUtils.loadClass("com.kitfox.svg.SVGDiagram");
        } catch (ClassNotFoundException e) {
            g2d.setColor( Color.BLACK );
            String text = "svgSalamander-tiny.jar not found.";
            // The text is centred using an estimate of 6 pixels per character. The message has 33
            // characters, so on a 200-pixel width it starts at x (200 - 198) / 2, which is 1.
            g.drawString( text, (getWidth() - (text.length() * 6)) / 2, 20 );
            g2d.setColor( Color.RED );
            g2d.drawLine( getX(), getY(), getX() + getWidth(), getY() + getHeight() );
            g2d.drawLine( getX(), getY() + getHeight(), getX() + getWidth(), getY() );
            return;
        }
        
        // The URL must resolve before checkUrl and loadSVG are reached. resolveUrl runs again at
        // each use, so one paint may resolve the string up to three times.
        if (pathOrUrlToSVG != null && getWidth() > 0 && !pathOrUrlToSVG.equals("") && resolveUrl() != null) {
            try {
                // If checkUrl throws any exception, the diagram is not loaded and the red cross is
                // drawn instead.
                AttributeIds.checkUrl( resolveUrl() );
            } catch (Exception ex) {
                g2d.setColor( Color.RED );
                g2d.drawLine( getX(), getY(), getX() + getWidth(), getY() + getHeight() );
                g2d.drawLine( getX(), getY() + getHeight(), getX() + getWidth(), getY() );
                return;
            }
            if(drawAntialiased) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);         
            }

            try {
                // A new universe is created on every paint, so no loaded diagram is cached between
                // repaints.
                Object universeInstance = svgUniverseClass.newInstance();
                // The value that loadSVG returns is passed as the URI argument of getDiagram.
                Object path = svgUniverseClass.getMethod( "loadSVG", URL.class ).invoke( universeInstance, resolveUrl() );
                Object diagramUrl = svgUniverseClass.getMethod( "getDiagram", URI.class ).invoke( universeInstance, path );
                svgDiagramClass.getMethod( "setIgnoringClipHeuristic", boolean.class ).invoke( diagramUrl, Boolean.TRUE );

                double diagramWidth = ((Number) svgDiagramClass.getMethod( "getWidth" ).invoke( diagramUrl )).doubleValue();
                double diagramHeight = ((Number) svgDiagramClass.getMethod( "getHeight" ).invoke( diagramUrl )).doubleValue();
                
                if(!originalSize) {
                    if( keepRatio ) {
                        // With keepRatio, the smaller of the two scale factors is used so the
                        // whole diagram fits. For a 200x100 component and a 100x100 diagram,
                        // scaleX is 2 and scaleY is 1, so the height ratio 1 is applied to both
                        // axes.
                        double scaleX = (double)getWidth()/(double)diagramWidth;
                        double scaleY = (double)getHeight()/(double)diagramHeight;
                        if(scaleX >= scaleY)
                            g2d.scale(getHeight()/diagramHeight,getHeight()/diagramHeight);
                        else
                            g2d.scale(getWidth()/diagramWidth,getWidth()/diagramWidth);
                    } else {
                        // Without keepRatio, each axis is scaled on its own, so the diagram fills
                        // the component and may be distorted.
                        g2d.scale(getWidth()/(double)diagramWidth,getHeight()/(double)diagramHeight);
                    }
                }
    
                // The clip is set after scaling, so it is measured in diagram units and covers the
                // scaled diagram area.
                g2d.setClip( 0, 0, (int) diagramWidth, (int) diagramHeight );
                svgDiagramClass.getMethod( "render", Graphics2D.class ).invoke( diagramUrl, g2d );
                
            } catch( InvocationTargetException x ) {
                // re-throw the original runtime exception of the invoked method only
                if( x.getTargetException() instanceof RuntimeException ) {
                    throw (RuntimeException)x.getTargetException();
                }
            } catch (Throwable e) {
                // other failures are ignored
            }
        }
    }

    public String getPathOrUrlToSVG() {
        return pathOrUrlToSVG;
    }
    
    /**
     * An empty string is stored as null, so a null check in paint covers both cases.
     */
    public void setPathOrUrlToSVG( String pathOrUrlToSVG ) {
        if("".equals(pathOrUrlToSVG))
            this.pathOrUrlToSVG = null;
        else
            this.pathOrUrlToSVG = pathOrUrlToSVG;
    }
    public boolean getDrawAntialiased() {
        return drawAntialiased;
    }
    
    public void setDrawAntialiased(boolean antialiased) {
        this.drawAntialiased = antialiased;
    }
    
    public boolean getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(boolean originalSize){
        this.originalSize = originalSize;
    }
    
    public boolean getKeepRatio() {
        return keepRatio;
    }
    
    public void setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
    }
}
