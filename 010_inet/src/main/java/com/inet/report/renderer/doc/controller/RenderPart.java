package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.LayoutSink;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * A drawing element that draws a previous rendered element to the report graphics 2D.
 * <p>
 */
class RenderPart extends LayoutOperation {

    private int            x;

    private int            y;

    private int            width;

    private int            height;

    private DocStyle fillStyle;

    private final BufferedGraphics2D graphics;

    private String               url;

    private String               linkTarget;

    /**
     * Not set by the constructor, so it stays 0 (no rotation) until reset supplies a value.
     */
    private int                  rotation;

    /**
     * @param x the x top-left position of the drawing area
     * @param y the y top-left position of the drawing area
     * @param width the width of the drawing area
     * @param height the height of the drawing area
     * @param fillStyle the style of the background
     * @param graphics the sub-graphics to render into the report
     * @param url the url to apply
     * @param linkTarget the url target link
     */
    RenderPart( int x, int y, int width, int height, DocStyle fillStyle, BufferedGraphics2D graphics, String url, String linkTarget ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fillStyle = fillStyle;
        this.graphics = graphics;
        this.url = url;
        this.linkTarget = linkTarget;
    }

    /*
     * (non-Javadoc)
     * Reuses the object for new data.
     */
    void reset( int x, int y, int width, int height, DocStyle newFillStyle, int rotation, String newUrl, String newLinkTarget ) {
        // Everything except graphics is replaced, so one instance can be reused for the same
        // content at a new place.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fillStyle = newFillStyle;
        this.url = newUrl;
        this.linkTarget = newLinkTarget;
        this.rotation = rotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( LayoutSink sink ) throws ReportException {
        Graphics2D g = null;

        try {
            g = sink.createGraphics( x, y, width, height, fillStyle, url, linkTarget );

            // A null graphics means the sink cannot draw vectors here; control then falls through
            // to the image fallback.
            if( g != null ) {
                applyRotation( g );
                graphics.drawTo( g );
                // Returns only after a successful native draw; after an exception the image
                // fallback still runs.
                g.dispose();
                return;
            }
        } catch( Exception ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( ex );
            }
            // An error can be reported only when the sink graphics was actually created.
            if( g != null ) {
                sink.reportError( g, ex );
            }
        }

        // Below 15 units the division by 15 gives a 0 pixel side, and BufferedImage rejects a zero
        // width or height.
        if( width < 15 || height < 15 ) {
            // too small to render as image
            return;
        }
        // fall back to rendering as image
        BufferedImage img = new BufferedImage( width / 15, height / 15, BufferedImage.TYPE_INT_ARGB );
        // The image uses one pixel per 15 units, e.g. a width of 1500 gives 100 pixels.
        Graphics2D tempGraphics = img.createGraphics();
        tempGraphics.setColor( Color.BLACK );
        Shape screenClip = graphics.getDeviceClip();
        if( screenClip != null ) {
            java.awt.Rectangle bounds = screenClip.getBounds();
            // Moves the device clip origin to the image's top-left corner so the content lands
            // inside the image.
            tempGraphics.translate( -bounds.x, -bounds.y );
        }
        applyRotation( tempGraphics );
        tempGraphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        graphics.drawTo( tempGraphics );
        tempGraphics.dispose();

        Rectangle targetLocation = new Rectangle( x, y, width, height );
        // The same rectangle is used as source and target, so the image is scaled back to the
        // original box.
        sink.renderImage( img, null, null, targetLocation, targetLocation, fillStyle, null, url, linkTarget );
    }

    /**
     * Applies the needed rotation to the given graphics 2D
     *
     * @param g the graphics 2d to rotate if neeed.
     */
    private void applyRotation( Graphics2D g ) {
        // For 90 and 270 the pivot comes from the swapped sides. Example for rotation 90 with
        // width 3000 and height 1500: w = 1500, offsetX = 1500/15/2 = 50, offsetY is set to 50,
        // and the graphics is rotated by -90 degrees about (50, 50).
        if( rotation != 0 ) {
            int w;
            int h;
            if( rotation == 180 ) {
                w = width;
                h = height;
            } else {
                w = height;
                h = width;
            }
            // The circle center point in image space
            int offsetX = w / 15 / 2;
            int offsetY = h / 15 / 2;
            switch( rotation ) {
                case 270:
                    offsetX = offsetY;
                    break;
                case 90:
                    offsetY = offsetX;
                    break;
                default:
                    break;
            }

            // A negative angle turns counter-clockwise in the y-down Java2D space.
            g.rotate( -Math.toRadians( rotation ), offsetX, offsetY );
        }
    }

}
