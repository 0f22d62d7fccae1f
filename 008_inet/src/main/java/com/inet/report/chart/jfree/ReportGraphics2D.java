/*
 * Adapts a Java2D Graphics2D to the Canvas drawing interface by passing each call on to the
 * wrapped context. The constructor scales the context by 1/15, so every coordinate, size and font
 * a caller passes is in units fifteen times finer than device pixels. The scale and a matching
 * stroke are set on the given context itself, so the caller's Graphics2D stays changed while it is
 * used here.
 */
package com.inet.report.chart.jfree;

import com.inet.report.Canvas;
import com.inet.report.ImageTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.ImageObserver;

/**
 * The class {@link ReportGraphics2D} is a JFreeChart drawing canvas wich encapsulate a Graphics2D object. The
 * graphics object is scaled with 1/15.
 */
public class ReportGraphics2D implements Canvas {

    private final Graphics2D graphics;
    /**
     * Used in place of a null color: white with alpha zero, so anything drawn while no color is
     * set leaves no visible mark.
     */
    private static final Color transparentColor = new Color( 255, 255, 255, 0 );

    /**
     * Creates a new canvas.
     * 
     * @param graphics the graphics context
     */
    public ReportGraphics2D( Graphics2D graphics ) {

        this.graphics = graphics;

        double scaleFactor = 1 / 15.0;
        graphics.scale( scaleFactor, scaleFactor );
        // Width 15 under the 1/15 scale gives lines one pixel wide; butt caps end lines at their
        // end points instead of extending them.
        graphics.setStroke( new BasicStroke( 15.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER ) );
    }

    /**
     * {@inheritDoc}
     */
    public Color getColor() {

        return graphics.getColor();
    }

    /**
     * {@inheritDoc}
     */
    public void setColor( Color color ) {

        if( color == null ) {
            graphics.setColor( transparentColor );
        } else {
            graphics.setColor( color );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setFont( Font font ) {

        graphics.setFont( font );
    }

    /**
     * {@inheritDoc}
     */
    public FontMetrics getFontMetrics() {

        return graphics.getFontMetrics();
    }

    /**
     * {@inheritDoc}
     */
    public void drawLine( int x1, int y1, int x2, int y2 ) {

        graphics.drawLine( x1, y1, x2, y2 );
    }

    /**
     * {@inheritDoc}
     */
    public void fillRect( int x, int y, int width, int height ) {

        graphics.fillRect( x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    public void drawRect( int x, int y, int width, int height ) {

        graphics.drawRect( x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    public void drawOval( int x, int y, int width, int height ) {

        graphics.drawOval( x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    public void fillOval( int x, int y, int width, int height ) {

        graphics.fillOval( x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {

        graphics.drawArc( x, y, width, height, startAngle, arcAngle );
    }

    /**
     * {@inheritDoc}
     */
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {

        graphics.fillArc( x, y, width, height, startAngle, arcAngle );
    }

    /**
     * {@inheritDoc}
     */
    public void drawPolygon( int xPoints[], int yPoints[], int nPoints ) {

        graphics.drawPolygon( xPoints, yPoints, nPoints );
    }

    /**
     * {@inheritDoc}
     */
    public void drawPolygon( Polygon p ) {

        graphics.drawPolygon( p );
    }

    /**
     * {@inheritDoc}
     */
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {

        graphics.fillPolygon( xPoints, yPoints, nPoints );
    }

    /**
     * {@inheritDoc}
     */
    public void fillPolygon( Polygon p ) {

        graphics.fillPolygon( p );
    }

    /**
     * {@inheritDoc}
     */
    public void drawString( String str, int x, int y ) {

        // Empty strings are skipped; a null string is not caught here and is passed on to the
        // context.
        if( str != null && str.length() == 0 ) {
            return;
        }
        graphics.drawString( str, x, y );
    }

    /**
     * {@inheritDoc}
     * @param angle rotation angle
     */
    public void drawRotatedString( int angle, String str, int x, int y ) {

        int px = x;
        int py = y;
        // Turns the context by minus angle degrees around the anchor; angle 90 gives minus half pi
        // radians, so the text runs upward from the anchor.
        graphics.rotate( -angle / 180f * Math.PI, px, py );
        // At 180 degrees the start moves back by the string width, so the upside-down text covers
        // x to x plus the width on screen instead of ending at x.
        if( angle == 180 ) {
            x = x - graphics.getFontMetrics().stringWidth( str );
        }
        graphics.drawString( str, x, y );
        // Rotating back by the same angle around the same point restores the transform; both
        // rotate calls must stay paired or later drawing stays turned.
        graphics.rotate( angle / 180f * Math.PI, px, py );
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {

        // Multiplying by 15 undoes the 1/15 scale: a 40 by 20 pixel image is drawn as 600 by 300
        // units and shows at 40 by 20 pixels.
        return graphics.drawImage( img, x, y, img.getWidth( observer ) * 15, img.getHeight( observer ) * 15,
                                   observer );
    }

    /**
     * {@inheritDoc}
     */
    public boolean drawImage( Image img, int x, int y, int width, int height ) {

        // Width and height are used as given, in scaled units, so they appear at one fifteenth in
        // pixels.
        return graphics.drawImage( img, x, y, width, height, ImageTools.IMAGE_OBSERVER );
    }

    /**
     * Disposes the object to release system resources.
     */
    public void dispose() {

        graphics.dispose();
    }

}
