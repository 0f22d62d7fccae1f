package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BufferedGraphics2D;
import com.inet.report.renderer.doc.Layout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * A <c>LayoutOperation</c> that will draw a Graphics element.
 */
class DrawGraphics extends LayoutOperation
{

    private int x;

    private int y;

    private int width;

    private int height;

    private Adornment adornment;

    private final BufferedGraphics2D bufferedG;

    private String url;

    private String toolTip;

    private int rotation;

    /**
     * Create a operation to draw a graphics.
     * 
     * @param x is the position of the graphics to draw.
     * @param y is the position of the graphics to draw.
     * @param width of the graphics to draw.
     * @param height of the graphics to draw.
     * @param a adornment of the graphics to draw.
     * @param g2d Graphics2D to draw.
     * @param url of the graphics to draw.
     * @param toolTip of the graphics to draw.
     */
    DrawGraphics( int x, int y, int width, int height, Adornment a, BufferedGraphics2D g2d, String url, String toolTip )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = a;
        this.bufferedG = g2d;
        this.url = url;
        this.toolTip = toolTip;
    }

    /**
     * Unlike the constructor, this also sets the rotation. Without a call to it, rotation stays 0.
     */
    void setBounds( int x, int y, int width, int height, Adornment a, int rotation, String url, String toolTip )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = a;
        this.url = url;
        this.toolTip = toolTip;
        this.rotation = rotation;
    }

    @Override
    void draw( Layout document ) throws ReportException
    {
        // The layout may return no Graphics2D. In that case, or if drawing to it throws, the
        // graphics is turned into an image below.
        Graphics2D g = null;
        try
        {
            g = document.createGraphics( x, y, width, height, adornment, url, toolTip );
            if( g != null )
            {
                rotate( g );
                bufferedG.drawTo( g );
                g.dispose();
                return;
            }
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            if( g != null )
            {
                // Lets the layout drop the partly drawn graphics before the image fallback draws
                // again.
                document.removeGraphics( g, e );
            }
        }
        // Sizes are in units of 1/15 pixel, so under 15 units gives an image of zero pixels.
        if( width < 15 || height < 15 )
        {
            return; //Just too small and below workspace resolution of 15.
        }
        //on the fly conversion to an image.
        BufferedImage bi = new BufferedImage( width / 15, height / 15, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2d = bi.createGraphics();
        g2d.setColor( Color.BLACK );
        Shape deviceClip = bufferedG.getDeviceClip();
        if( deviceClip != null )
        {
            Rectangle clipBounds = deviceClip.getBounds();
            // Moves the drawing so the clip's top-left corner lands at the image origin.
            g2d.translate( -clipBounds.x, -clipBounds.y );
        }

        rotate( g2d );

        g2d.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        bufferedG.drawTo( g2d );
        g2d.dispose();

        Rectangle imageRect = new Rectangle( x, y, width, height );
        document.drawImage( bi, null, null, imageRect, imageRect, adornment, null, url, toolTip );
    }

    private void rotate( Graphics2D g2d )
    {
        if( rotation != 0 )
        {
            int w;
            int h;
            if( rotation == 180 )
            {
                w = width;
                h = height;
            }
            else
            {
                w = height;
                h = width;
            }
            // Half the size in pixels, used as the rotation pivot. For 90 and 270 the width and
            // height are swapped first.
            w = w / 15 / 2;
            h = h / 15 / 2;
            switch( rotation )
            {
                case 90:
                    // For a quarter turn both pivot coordinates are made equal, so the rotated
                    // content stays inside the positive area.
                    h = w;
                    break;
                case 270:
                    w = h;
                    break;
            }
            // Negative angle: the rotation value is counter-clockwise in degrees.
            g2d.rotate( -Math.toRadians( rotation ), w, h );
        }
    }
}
