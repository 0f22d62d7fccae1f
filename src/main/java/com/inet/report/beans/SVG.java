package com.inet.report.beans;

import com.inet.classloader.LoaderUtils;
import com.inet.report.util.ParserUtils;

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
 * Java bean for rendering SVG contents
 */
public class SVG extends Component {

    private boolean originalSize       = false;
    private boolean keepRatio          = true;
    private String  pathOrUrlToSVG;
    private boolean drawAntialiased;

    public SVG()
    {
        // Antialiasing is enabled by default.
        drawAntialiased = true;
    }

    /**
     * @return the URL
     */
    private URL getUrl()
    {
        URL url = null;
        try
        {
            url = new URL( pathOrUrlToSVG );
        }
        catch( MalformedURLException e )
        {
            // first try is one try
        }
        if( url == null )
        {
            try
            {
                url = new File( pathOrUrlToSVG ).toURI().toURL();
            }
            catch( MalformedURLException e )
            {
                // second is the last try
            }
        }
        return url;
    }

    @Override
    public void paint( Graphics g )
    {
        Graphics2D g2 = (Graphics2D)g;
        Class universeClass;
        Class diagramClass;
        try
        {
            // The SVG library is loaded reflectively, so this bean compiles and runs without it on
            // the classpath.
            universeClass = LoaderUtils.classForName( "com.kitfox.svg.SVGUniverse" );
            diagramClass = LoaderUtils.classForName( "com.kitfox.svg.SVGDiagram" );
        }
        catch( ClassNotFoundException e )
        {
            g2.setColor( Color.BLACK );
            String text = "svgSalamander-tiny.jar not found.";
            // Centers the message on a guess of 6 pixels per character.
            g.drawString( text, (getWidth() - text.length() * 6) / 2, 20 );
            g2.setColor( Color.RED );
            // The red cross uses getX()/getY(), so it only lines up with the component when the
            // component sits at 0,0.
            g2.drawLine( getX(), getY(), getX() + getWidth(), getY() + getHeight() );
            g2.drawLine( getX(), getY() + getHeight(), getX() + getWidth(), getY() );
            return;
        }

        if( pathOrUrlToSVG != null && getWidth() > 0 && !pathOrUrlToSVG.equals( "" ) && getUrl() != null )
        {
            try
            {
                // Called only to check that the URL can be read; any exception draws a red cross
                // instead of rendering.
                ParserUtils.getFileType( getUrl() );
            }
            catch( Exception e )
            {
                g2.setColor( Color.RED );
                g2.drawLine( getX(), getY(), getX() + getWidth(), getY() + getHeight() );
                g2.drawLine( getX(), getY() + getHeight(), getX() + getWidth(), getY() );
                return;
            }
            if( drawAntialiased )
            {
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            }
            try
            {
                Object universe = universeClass.newInstance();
                Object uniqueURI = universeClass.getMethod( "loadSVG", new Class[] { URL.class } ).invoke( universe, new Object[] { getUrl() } );
                Object diagram = universeClass.getMethod( "getDiagram", new Class[] { URI.class } ).invoke( universe, new Object[] { uniqueURI } );
                diagramClass.getMethod( "setIgnoringClipHeuristic", new Class[] { Boolean.TYPE } ).invoke( diagram, new Object[] { Boolean.TRUE } );

                double imgWidth = ((Number)diagramClass.getMethod( "getWidth", new Class[] {} ).invoke( diagram, new Object[] {} )).doubleValue();
                double imgHeight = ((Number)diagramClass.getMethod( "getHeight", new Class[] {} ).invoke( diagram, new Object[] {} )).doubleValue();
                if( !originalSize )
                {
                    if( keepRatio )
                    {
                        // The smaller of the two scale factors is used for both axes, so the whole
                        // diagram fits in the component. For example, a 100x50 diagram in a
                        // 200x200 box is scaled by 2.
                        if( (getWidth() / imgWidth) >= (getHeight() / imgHeight) )
                        {
                            g2.scale( (getHeight() / imgHeight), (getHeight() / imgHeight) );
                        }
                        else
                        {
                            g2.scale( (getWidth() / imgWidth), (getWidth() / imgWidth) );
                        }
                    }
                    else
                    {
                        g2.scale( (getWidth() / imgWidth), (getHeight() / imgHeight) );
                    }
                }

                // The clip is set in diagram units after scaling, so it covers the scaled diagram
                // area.
                g2.setClip( 0, 0, (int)imgWidth, (int)imgHeight );
                diagramClass.getMethod( "render", new Class[] { Graphics2D.class } ).invoke( diagram, new Object[] { g2 } );
            }
            catch( InvocationTargetException e )
            {
                // Runtime exceptions thrown by the library are rethrown; checked exceptions are
                // silently dropped.
                if( e.getTargetException() instanceof RuntimeException )
                {
                    throw (RuntimeException)e.getTargetException();
                }
            }
            catch( Throwable e )
            {
                // ignore it, just don't render
            }
        }
    }

    /**
     * @return pathOrUrlToSVG
     */
    public String getPathOrUrlToSVG()
    {
        return pathOrUrlToSVG;
    }

    /**
     * @param pathOrUrlToSVG URL to SVG or a path to the SVG (e.g. "file:c:/picture.svg" or "C:/picture.svg")
     * Must have been set
     */
    public void setPathOrUrlToSVG( String pathOrUrlToSVG )
    {
        // a bean just with only a empty property tag does set the property to ""
        // we do not want such values in the pathOrUrlToSVG
        if( "".equals( pathOrUrlToSVG ) )
        {
            this.pathOrUrlToSVG = null;
        }
        else
        {
            this.pathOrUrlToSVG = pathOrUrlToSVG;
        }
    }

    /**
     * return if the SVG graphic should be drawn with Antialiased rendered
     *
     * @return if the SVG graphic should be drawn with Antialiased rendered
     */
    public boolean getDrawAntialiased()
    {
        return drawAntialiased;
    }

    /**
     * set if the SVG graphic should be drawn with Antialiased rendered
     *
     * @param drawAntialiased if the SVG graphic should be drawn with Antialiased rendered
     */
    public void setDrawAntialiased( boolean drawAntialiased )
    {
        this.drawAntialiased = drawAntialiased;
    }

    /**
     * @return originalSize
     */
    public boolean getOriginalSize()
    {
        return originalSize;
    }

    /**
     * @param originalSize Must have been set
     */
    public void setOriginalSize( boolean originalSize )
    {
        this.originalSize = originalSize;
    }

    /**
     * @return keepRatio
     */
    public boolean getKeepRatio()
    {
        return keepRatio;
    }

    /**
     * @param keepRatio Must have been set
     */
    public void setKeepRatio( boolean keepRatio )
    {
        this.keepRatio = keepRatio;
    }
}
