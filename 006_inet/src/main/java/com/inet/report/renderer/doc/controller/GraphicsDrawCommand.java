/*
 * Replays drawing recorded in a BufferedGraphics2D onto a target layout. render first asks the
 * layout for a Graphics2D over the command's box and draws there directly. If none is returned or
 * drawing throws, it paints the recording into an ARGB image scaled down by 15 and hands that to
 * the layout as an image. update can move or restyle the command later, and applyRotation applies
 * its rotation in both paths.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocLayout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Command to replay a {@link BufferedGraphics2D} painting command on {@link Graphics2D}
 *
 */
class GraphicsDrawCommand extends RenderCommand
{
    private int x;
    private int y;
    private int width;
    private int height;
    private Adornment style;
    private final BufferedGraphics2D graphics;
    private String url;
    private String target;
    private int rotation;

    GraphicsDrawCommand( int x, int y, int width, int height, Adornment style, BufferedGraphics2D graphics,
                         String url, String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.graphics = graphics;
        this.url = url;
        this.target = target;
    }


    /**
     * This is the only place rotation is set. The constructor leaves it at 0, so no rotation
     * applies until update is called.
     */
    void update( int x, int y, int width, int height, Adornment style, int rotation, String url, String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.url = url;
        this.target = target;
        this.rotation = rotation;
    }

    @Override
    void render( DocLayout layout ) throws ReportException
    {
        Graphics2D g2d = null;
        try
        {
            g2d = layout.createGraphics( x, y, width, height, style, url, target );
            if( g2d != null )
            {
                applyRotation( g2d );
                graphics.drawTo( g2d );
                g2d.dispose();
                // Returning here skips the image fallback, which is reached only when no
                // Graphics2D came back or an exception was caught.
                return;
            }

        }
        catch( Exception ex )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
            // Graphics object exist but throws an exception
            if( g2d != null )
            {
                // Lets the layout record the failure on the graphics it created; execution still
                // falls through to the image fallback.
                layout.reportError( g2d, ex );
            }
        }
        // No Graphics object exists, render into an image instead
        if( width < 15 || height < 15 )
        {
            // ignore very small graphics
            return;
        }
        // Each pixel covers 15 units, so a 300 by 150 box gives a 20 by 10 image. Boxes under 15
        // were skipped above because they would give a zero-sized image, which BufferedImage
        // rejects.
        BufferedImage img =
            new BufferedImage( width / 15, height / 15, BufferedImage.TYPE_INT_ARGB );
        g2d = img.createGraphics();
        g2d.setColor( Color.BLACK );
        Shape clip = graphics.getDeviceClip();
        if( clip != null )
        {
            Rectangle bounds = clip.getBounds();
            // Shifts drawing so the top-left corner of the recorded device clip lands at the image
            // origin.
            g2d.translate( -bounds.x, -bounds.y );
        }
        applyRotation( g2d );
        g2d.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,
                              RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        graphics.drawTo( g2d );
        g2d.dispose();
        Rectangle bounds = new Rectangle( x, y, width, height );
        // The image is placed on the command's full box, with the same box used as the clip.
        layout.renderImage( img, null, null, bounds, bounds, style, null, url, target );
    }

    private void applyRotation( Graphics2D g2d )
    {
        if( rotation != 0 )
        {
            int rotationW;
            int rotationH;
            // A 180 turn keeps the box orientation, while other angles swap width and height
            // before the center is computed.
            if( rotation == 180 )
            {
                rotationW = width;
                rotationH = height;
            }
            else
            {
                rotationW = height;
                rotationH = width;
            }
            // rotation center in pixels
            int rotationX = rotationW / 15 / 2;
            int rotationY = rotationH / 15 / 2;
            // For quarter turns the center lies on the diagonal. With rotation 90, width 300 and
            // height 150, rotationX is 150/15/2 = 5 and rotationY becomes 5 too; 270 copies
            // rotationY instead.
            switch( rotation )
            {
                case 90:
                    rotationY = rotationX;
                    break;
                case 270:
                    rotationX = rotationY;
                    break;
                default: break;
            }
            // The negative angle turns counterclockwise on screen, because the Java2D y axis
            // points down.
            g2d.rotate( -Math.toRadians( rotation ), rotationX, rotationY );
        }
    }
}
