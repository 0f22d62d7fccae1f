/*
 * Replays a recorded BufferedGraphics2D drawing into a ContentBuilder. apply first asks the
 * builder for a Graphics2D covering the target area, then rotates it and draws the recording onto
 * it. If the builder returns null or a step throws, the recording is rasterised instead. The
 * bitmap is ARGB, one fifteenth of the area per side, and is handed to paintImage. reset replaces
 * position, size, border, link and rotation, so one recording can be applied at several places;
 * after construction rotation stays 0 until reset sets it.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.ContentBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * A call to {@link ContentBuilder#createGraphics} or, as fallback, to {@link ContentBuilder#paintImage}
 */
class DrawGraphicsOperation extends LayoutOperation
{

    private int x;

    private int y;

    private int width;

    private int height;

    private CellBorder border;

    private final BufferedGraphics2D graphics;

    private String url;

    private String anchor;

    /**
     * Degrees; set only by reset. Zero skips rotation, and 90, 180 and 270 pick different pivots
     * in applyRotation.
     */
    private int rotation;

    /**
     * Creates a new instance
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param border
     * @param graphics
     * @param url
     * @param anchor
     */
    DrawGraphicsOperation( int x, int y, int width, int height, CellBorder border, BufferedGraphics2D graphics, String url,
                           String anchor )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.border = border;
        this.graphics = graphics;
        this.url = url;
        this.anchor = anchor;
    }

    /**
     * Resets the operation with new values
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param border
     * @param rotation
     * @param url
     * @param anchor
     */
    void reset( int x, int y, int width, int height, CellBorder border, int rotation, String url, String anchor )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.border = border;
        this.url = url;
        this.anchor = anchor;
        this.rotation = rotation;
    }

    @Override
    void apply( ContentBuilder document ) throws ReportException
    {
        Graphics2D g = null;
        try
        {
            g = document.createGraphics( x, y, width, height, border, url, anchor );
            // On null the code leaves the try block and continues to the bitmap fallback.
            if( g != null )
            {
                applyRotation( g );
                graphics.drawTo( g );
                g.dispose();
                // done
                return;
            }
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            // g is non-null here only when createGraphics succeeded and a later step threw, so the
            // builder is told about its own graphics object. The bitmap fallback still runs
            // afterwards.
            if( g != null )
            {
                document.handleGraphicsError( g, e );
            }
        }
        // The bitmap side is the area side divided by 15, so a side under 15 would give a zero
        // dimension, which BufferedImage rejects. For example, 300 x 150 gives a 20 x 10 image.
        if( width < 15 || height < 15 )
        {
            return;
        }
        // create new bitmap image
        BufferedImage image = new BufferedImage( width / 15, height / 15, BufferedImage.TYPE_INT_ARGB );
        Graphics2D gr = image.createGraphics();
        gr.setColor( Color.BLACK );
        Shape clip = graphics.getDeviceClip();
        if( clip != null )
        {
            // Shifting by the clip's origin moves the recording so that its clipped region starts
            // at the bitmap's top-left corner.
            Rectangle bounds = clip.getBounds();
            gr.translate( -bounds.x, -bounds.y );
        }
        applyRotation( gr );
        gr.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        graphics.drawTo( gr );

        gr.dispose();
        Rectangle bounds = new Rectangle( x, y, width, height );
        // The small bitmap is painted into the full-size bounds, which serve as both target and
        // clip rectangle.
        document.paintImage( image, null, null, bounds, bounds, border, null, url, anchor );
    }

    private void applyRotation( Graphics2D g )
    {
        if( rotation != 0 )
        {
            final int bWidth;
            final int bHeight;
            if( rotation == 180 )
            {
                bWidth = width;
                bHeight = height;
            }
            else
            {
                bWidth = height;
                bHeight = width;
            }
            // The pivot is half the rotated box in bitmap units. For 90 both coordinates take x;
            // for 270 both take y. Example: width 600, height 300, rotation 90 gives bWidth 300
            // and bHeight 600, so x = 10 and y = 20, then y becomes 10, and the graphics turns by
            // minus 90 degrees around (10, 10).
            int x = bWidth / 15 / 2;
            int y = bHeight / 15 / 2;
            switch( rotation )
            {
                case 90:
                    y = x;
                    break;
                case 270:
                    x = y;
                    break;
            }
            g.rotate( -Math.toRadians( rotation ), x, y );
        }
    }
}
