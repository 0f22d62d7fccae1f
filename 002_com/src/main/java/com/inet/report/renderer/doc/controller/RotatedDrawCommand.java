/*
 * Page operation that replays recorded drawing onto the page, optionally rotated. It first asks
 * the page renderer for a Graphics2D covering its box; if it gets one, it rotates it and replays
 * the recording there. If no graphics is returned, or drawing throws, it replays the recording
 * into a transparent ARGB image one fifteenth of the box size. That image then goes to drawImage,
 * with the box as both bounds and clip. Position, style, link and rotation can be replaced through
 * setValues, but the recorder cannot.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.PageRenderer;
import com.inet.report.renderer.doc.RecordingGraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

class RotatedDrawCommand extends PageOperation
{

    private int x;

    private int y;

    private int width;

    private int height;

    private BorderStyle renderState;

    private final RecordingGraphics painter;

    private String url;

    private String target;

    private int rotation;

    /**
     * The constructor leaves rotation at 0; only setValues sets it.
     */
    RotatedDrawCommand( int x, int y, int width, int height, BorderStyle ps, RecordingGraphics painter, String url, String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.renderState = ps;
        this.painter = painter;
        this.url = url;
        this.target = target;
    }

    void setValues( int x, int y, int width, int height, BorderStyle ps, int rotation, String url, String target )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.renderState = ps;
        this.url = url;
        this.target = target;
        this.rotation = rotation;
    }

    @Override
    void applyToPage( PageRenderer pageRenderer ) throws ReportException
    {
        Graphics2D g2 = null;
        try
        {
            g2 = pageRenderer.createGraphics( x, y, width, height, renderState, url, target );
            // When the renderer returns null, control falls through to the image path below.
            if( g2 != null )
            {
                applyRotation( g2 );
                painter.replay( g2 );
                g2.dispose();
                return;
            }
        }
        catch( Exception ex )
        {
            // After an exception the error is drawn into the renderer's graphics if one was
            // created, and the image path still runs, so both can reach the page.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
            if( g2 != null )
            {
                pageRenderer.drawError( g2, ex );
            }
        }
        //create image instead
        BufferedImage image = new BufferedImage( width / 15, height / 15,
                BufferedImage.TYPE_INT_ARGB );
        // BufferedImage rejects a zero size, so width and height must each be at least 15; for
        // example, 3000 by 1500 gives a 200 by 100 image.
        g2 = image.createGraphics();
        g2.setColor( Color.BLACK );
        Shape clip = painter.getClip();
        // When the recording has a clip, translating by its negative origin moves the clipped area
        // to the image's top left corner.
        if( clip != null )
        {
            Rectangle rectangle = clip.getBounds();
            g2.translate( -rectangle.x, -rectangle.y );
        }
        applyRotation( g2 );
        g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        painter.replay( g2 );
        g2.dispose();
        Rectangle bounds = new Rectangle( x, y, width, height );
        pageRenderer.drawImage( image, null, null, bounds, bounds, renderState, null, url, target );
    }

    private void applyRotation( Graphics2D g2 )
    {
        // The pivot is computed in image units on both paths, with width and height swapped except
        // for 180. Example: rotation 90, width 300 and height 150 give w=150, h=300, cx=5 and
        // cy=10; cy then becomes 5, so the turn is about (5,5). Rotation 180 keeps 300 and 150 and
        // turns about (10,5).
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
            int cx = (w / 15) / 2;
            int cy = (h / 15) / 2;
            switch( rotation )
            {
                case 90:
                    cy = cx;
                    break;
                case 270:
                    cx = cy;
                    break;
                default:
                    break;
            }
            // The angle is negated, so positive values turn counter-clockwise on screen in
            // Java2D's y-down coordinates.
            g2.rotate( -Math.toRadians( rotation ), cx, cy );
        }
    }

}
