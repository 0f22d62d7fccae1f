package com.inet.report.chart.jfree;

import com.inet.report.Canvas2;
import com.inet.report.CalendarFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.ImageObserver;

/**
 * This class wraps a Graphics2D instance. Only the drawing methods will be supported here!
 */
public final class Graphics2DCanvas implements Canvas2 {

    /**
     * A null colour maps to fully transparent white, so drawing with it leaves nothing visible.
     */
    private static final Color TRANSPARENT = new Color( 0xFF, 0xFF, 0xFF, 0x00 );

    private final Graphics2D graphics;

    /**
     * @param graphics the wrapped graphics
     */
    public Graphics2DCanvas( Graphics2D graphics ) {
        this.graphics = graphics;

        // convert pixel to twips
        graphics.scale( 1 / 15.0, 1 / 15.0 );

        // A width of 15 units is one pixel after the 1/15 scale.
        BasicStroke stroke = new BasicStroke( 15, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
        graphics.setStroke( stroke );
    }

    /**
     * @see com.inet.report.Canvas2#getColor()
     */
    public final Color getColor() {
        return graphics.getColor();
    }

    /**
     * @see com.inet.report.Canvas2#setColor(java.awt.Color)
     */
    public final void setColor( Color color ) {
        if( color == null ) {
            graphics.setColor( TRANSPARENT );
        } else {
            graphics.setColor( color );
        }
    }

    /**
     * @see com.inet.report.Canvas2#setFont(java.awt.Font)
     */
    public final void setFont( Font font ) {
        graphics.setFont( font );
    }

    /**
     * @see com.inet.report.Canvas2#getFontMetrics()
     */
    public final FontMetrics getFontMetrics() {
        return graphics.getFontMetrics();
    }

    /**
     * @see com.inet.report.Canvas2#drawLine(int, int, int, int)
     */
    public final void drawLine( int x1, int y1, int x2, int y2 ) {
        graphics.drawLine( x1, y1, x2, y2 );
    }

    /**
     * @see com.inet.report.Canvas2#fillRect(int, int, int, int)
     */
    public final void fillRect( int left, int top, int width, int height ) {
        graphics.fillRect( left, top, width, height );
    }

    /**
     * @see com.inet.report.Canvas2#drawRect(int, int, int, int)
     */
    public final void drawRect( int left, int top, int width, int height ) {
        graphics.drawRect( left, top, width, height );
    }

    /**
     * @see com.inet.report.Canvas2#drawOval(int, int, int, int)
     */
    public final void drawOval( int left, int top, int width, int height ) {
        graphics.drawOval( left, top, width, height );
    }

    /**
     * @see com.inet.report.Canvas2#fillOval(int, int, int, int)
     */
    public final void fillOval( int left, int top, int width, int height ) {
        graphics.fillOval( left, top, width, height );
    }

    /**
     * @see com.inet.report.Canvas2#drawArc(int, int, int, int, int, int)
     */
    public final void drawArc( int left, int top, int width, int height, int startAngle, int arcAngle ) {
        graphics.drawArc( left, top, width, height, startAngle, arcAngle );
    }

    /**
     * @see com.inet.report.Canvas2#fillArc(int, int, int, int, int, int)
     */
    public final void fillArc( int left, int top, int width, int height, int startAngle, int arcAngle ) {
        graphics.fillArc( left, top, width, height, startAngle, arcAngle );
    }

    /**
     * @see com.inet.report.Canvas2#drawPolyline(int[], int[], int)
     */
    public final void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        // The polyline is drawn closed, with a segment back from the last point to the first.
        graphics.drawPolygon( xPoints, yPoints, nPoints );
    }

    /**
     * @see com.inet.report.Canvas2#drawPolygon(java.awt.Polygon)
     */
    public final void drawPolygon( Polygon polygon ) {
        graphics.drawPolygon( polygon );
    }

    /**
     * @see com.inet.report.Canvas2#fillPolygonPoints(int[], int[], int)
     */
    public final void fillPolygonPoints( int[] xPoints, int[] yPoints, int nPoints ) {
        graphics.fillPolygon( xPoints, yPoints, nPoints );
    }

    /**
     * @see com.inet.report.Canvas2#fillPolygon(java.awt.Polygon)
     */
    public final void fillPolygon( Polygon polygon ) {
        graphics.fillPolygon( polygon );
    }

    /**
     * @see com.inet.report.Canvas2#drawString(java.lang.String, int, int)
     */
    public final void drawString( String text, int x, int y ) {
        // Empty text is skipped, while null still goes to Graphics2D.
        if( text != null && text.length() == 0 ) {
            return;
        }
        graphics.drawString( text, x, y );
    }

    /**
     * @see com.inet.report.Canvas2#drawTextAt(int, java.lang.String, int, int)
     */
    public final void drawTextAt( int angle, String text, int x, int y ) {
        // rotation center stays at the original position
        int originX = x;
        int originY = y;
        // The canvas is rotated counter-clockwise by the angle about the text origin, and turned
        // back after drawing, so later calls are not affected.
        graphics.rotate( -(float)angle / 180.0f * Math.PI, originX, originY );

        // At 180 degrees the text is moved back by its width so that after the rotation it ends at
        // x instead of starting there.
        if( angle == 180 ) {
            FontMetrics fm = graphics.getFontMetrics();
            x = x - fm.stringWidth( text );
        }

        graphics.drawString( text, x, y );
        graphics.rotate( (float)angle / 180.0f * Math.PI, originX, originY );
    }

    /**
     * @see com.inet.report.Canvas2#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)
     */
    public final boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        // The image's pixel size is multiplied by 15 to offset the 1/15 scale, so a 20-pixel image
        // spans 300 units and shows at its own size.
        return graphics.drawImage( img, x, y, img.getWidth( observer ) * 15, img.getHeight( observer ) * 15, observer );
    }

    /**
     * @see com.inet.report.Canvas2#drawImageScaled(java.awt.Image, int, int, int, int)
     */
    public final boolean drawImageScaled( Image img, int x, int y, int width, int height ) {
        return graphics.drawImage( img, x, y, width, height, CalendarFactory.IMAGE_OBSERVER );
    }

    /**
     * @see com.inet.report.Canvas2#flush()
     */
    public final void flush() {
        // flush disposes of the wrapped graphics, so the canvas cannot be drawn on afterwards.
        graphics.dispose();
    }
}
