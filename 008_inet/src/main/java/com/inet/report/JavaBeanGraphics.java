package com.inet.report;

import com.inet.report.pool.FontPool;
import com.inet.report.util.ImageLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

/**
 * The graphics engine used in bean visualization.<br>
 * Wraps all renderer-methods to convert the directly (pixel) related values to the
 * renderer scale.
 * 
 */
public class JavaBeanGraphics extends java.awt.Graphics implements Cloneable {
    /**
     * All coordinates are multiplied by 15 before they reach the renderer; e.g. pixel 10 becomes
     * renderer unit 150.
     */
    private Canvas renderer;
    private Rectangle clip;

    int offsetX = 0;
    int offsetY = 0;

    private Font font;
    private Font scaledFont;

    private boolean isCopy;

    /**
     * The bean position is kept in renderer units, so it is divided by 15 into pixels; integer
     * division drops any remainder.
     */
    JavaBeanGraphics( Canvas renderer, Rectangle rect, JavaBean bean ) {
        this.renderer = renderer;
        clip = rect;
        offsetX = bean.getX()/15;
        offsetY = bean.getY()/15;
    }

    /**
     * The original graphics disposes the shared renderer; copies made by create() leave it open.
     */
    public void dispose() {
        if( !isCopy ) {
            renderer.dispose();
        }
    }

    public void setPaintMode() {
        logUnsupported( "JavaBean: Cannot map setPaintMode() to Renderer." );
    }

    /**
     * Offsets are kept in pixels and scaled along with each drawing call.
     */
    public void translate( int x, int y ) {
        offsetX += x;
        offsetY += y;
    }

    /**
     * Clearing fills the area with the current renderer color, not with a background color.
     */
    public void clearRect( int x, int y, int width, int height ) {
        fillRect( x, y, width, height );
    }

    /**
     * The clip is only stored; the renderer never receives it, so drawing is not clipped.
     */
    public void clipRect( int x, int y, int width, int height ) {
        logUnsupported( "JavaBean: Cannot map clipRect(int x, int y, int width, int height) to Renderer." );
    }

    public void drawLine( int x1, int y1, int x2, int y2 ) {
        renderer.drawLine( ( offsetX + x1 )*15, ( offsetY + y1 )*15, ( offsetX + x2 )*15, ( offsetY + y2 )*15 );
    }

    public void drawOval( int x, int y, int width, int height ) {
        renderer.drawOval( ( offsetX + x )*15, ( offsetY + y )*15, width*15, height*15 );
    }

    public void fillOval( int x, int y, int width, int height ) {
        renderer.fillOval( ( offsetX + x )*15, ( offsetY + y )*15, width*15, height*15 );
    }

    public void fillRect( int x, int y, int width, int height ) {
        renderer.fillRect( ( offsetX + x )*15, ( offsetY + y )*15, width*15, height*15 );
    }

    public void setClip( int x, int y, int width, int height ) {
        clip = new Rectangle( x, y, width, height );
    }

    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        logUnsupported( "JavaBean: Unsupported Graphics function: copyArea(int x, int y, int width, int height, int dx, int dy)" );
    }

    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        renderer.drawArc( ( offsetX + x )*15, ( offsetY + y )*15, width*15, height*15, startAngle, arcAngle );
    }

    public void drawRect( int x, int y, int width, int height ) {
        renderer.drawRect( ( offsetX + x )*15, ( offsetY + y )*15, width*15, height*15 );
    }

    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        logUnsupported( "JavaBean: Unsupported Graphics function: drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)" );
    }

    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        renderer.fillArc( ( offsetX + x )*15, ( offsetY + y )*15, width*15, height*15, startAngle, arcAngle );
    }

    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        logUnsupported( "JavaBean: Unsupported Graphics function: fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)" );
    }

    /**
     * nPoints is passed through, but the copies keep the full array length.
     */
    public void drawPolygon( int xPoints[], int yPoints[], int nPoints ) {
        renderer.drawPolygon( scale( xPoints, offsetX ), scale( yPoints, offsetY ), nPoints );
    }

    private int[] scale( int[] points, int offset ) {
        // scale a copy so the caller's arrays stay unchanged
        int[] scaled = new int[points.length];
        for( int counter = 0; counter < points.length; counter++ ) {
            scaled[counter] = ( offset + points[counter] )*15;
        }
        return scaled;
    }

    public void drawPolyline( int xPoints[], int yPoints[], int nPoints ) {
        if( xPoints.length < nPoints || yPoints.length < nPoints )
            return;

        // Each point is connected to the next one, so the segments form one continuous line.
        for( int i = 0; i < nPoints; i++ ) {
            int x1 = ( offsetX + xPoints[i] )*15;
            int y1 = ( offsetY + yPoints[i] )*15;
            if( i < nPoints - 1 ) {
                int x2 = ( offsetX + xPoints[i + 1] )*15;
                int y2 = ( offsetY + yPoints[i + 1] )*15;
                renderer.drawLine( x1, y1, x2, y2 );
            }
        }
    }

    public void fillPolygon( int xPoints[], int yPoints[], int nPoints ) {
        renderer.fillPolygon( scale( xPoints, offsetX ), scale( yPoints, offsetY ), nPoints );
    }

    public Color getColor() {
        return renderer.getColor();
    }

    public void setColor( Color c ) {
        renderer.setColor( c );
    }

    public void setXORMode( Color c1 ) {
        logUnsupported( "JavaBean: Unsupported Graphics function: setXORMode(Color c1)" );
    }

    public Font getFont() {
        return font;
    }

    /**
     * A null font is ignored and the previous font stays set.
     */
    public void setFont( Font font ) {
        if( font == null )
            return;
        this.font = font;
        // The renderer gets the font scaled by 0x10 (16), while getFont returns the unscaled one.
        scaledFont = font.deriveFont(font.getSize2D()* 0x10 );
        renderer.setFont(scaledFont);
    }

    /**
     * clone() is shallow, so the copy shares the renderer and the clip Rectangle but keeps its own
     * offsets.
     */
    public Graphics create() {
        try {
            JavaBeanGraphics copy = (JavaBeanGraphics)clone();
            copy.isCopy = true;
            return copy;
        } catch( Exception e ) {
            throw new RuntimeException( e.toString() );
        }
    }

    public java.awt.Rectangle getClipBounds() {
        return clip.getBounds();
    }

    public Shape getClip() {
        return clip.getBounds();
    }

    public void setClip( Shape shape ) {
        clip = shape.getBounds();
    }

    public void drawString( String text, int x, int y ) {
        renderer.drawString( text, ( offsetX + x )*15, ( offsetY + y )*15 );
    }

    public void drawString( AttributedCharacterIterator paragraph, int x, int y ) {
        logUnsupported( "JavaBean: Unsupported Graphics function: drawString(AttributedCharacterIterator iterator, int x, int y)" );
    }

    /**
     * The metrics are built from a pooled font of the same name, style and integer size, not from
     * the scaled renderer font.
     */
    public java.awt.FontMetrics getFontMetrics( Font f ) {
        return FontPool.getFontMetrics2(FontPool.createFont(f.getName() , f.getStyle(), f.getSize() ) );
    }

    /**
     * Draws as much of the specified image as is has currently been obtained.
     * 
     * @param img the image to be drawn
     * @param dx1 x coordinate of destination image, top left corner
     * @param dy1 y coordinate of destination image, top left corner
     * @param dx2 x coordinate of destination image, bottom right corner
     * @param dy2 y coordinate of destination image, bottom right corner
     * @param sx1 x coordinate of source image, top left corner
     * @param sy1 y coordinate of source image, top left corner
     * @param sx2 x coordinate of source image, bottom right corner
     * @param sy2 y coordinate of source image, bottom right corner
     * @param observer object to be notified as more of the image is scaled
     *            and converted
     */
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        // The crop arguments are the left and top insets, followed by the distances from sx2 and
        // sy2 to the right and bottom edges of the image.
        Image image = ImageLoader.crop( img, sx1, sy1, img.getWidth( observer )- sx2, img.getHeight( observer )- sy2 );
        return renderer.drawImage( image, ( offsetX + dx1 )*15, ( offsetY + dy1 )*15, ( dx2- dx1 )*15, ( dy2- dy1 )*15 );
    }

    public boolean drawImage( Image image, int x, int y, int width, int height, ImageObserver observer ) {
        return renderer.drawImage( image, ( offsetX + x )*15, ( offsetY + y )*15, width*15, height*15 );
    }

    public boolean drawImage( Image image, int x, int y, ImageObserver observer ) {
        return renderer.drawImage( image, ( offsetX + x )*15, ( offsetY + y )*15, observer );
    }

    /**
     * Draws as much of the specified image as is has currently been obtained.
     * 
     * @param img the image to be drawn
     * @param dx1 x coordinate of destination image, top left corner
     * @param dy1 y coordinate of destination image, top left corner
     * @param dx2 x coordinate of destination image, bottom right corner
     * @param dy2 y coordinate of destination image, bottom right corner
     * @param sx1 x coordinate of source image, top left corner
     * @param sy1 y coordinate of source image, top left corner
     * @param sx2 x coordinate of source image, bottom right corner
     * @param sy2 y coordinate of source image, bottom right corner
     * @param bgcolor background color to be drawn behind transparent pixels
     * @param observer object to be notified as more of the image is scaled
     *            and converted
     */
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        // The background is filled in the bgcolor first, and then the previous color is restored
        // so the caller's color is left unchanged.
        Color previousColor = getColor();
        setColor( bgcolor );
        fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1 );
        boolean result = drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
        setColor( previousColor );
        return result;
    }

    /**
     * @param image the image to be drawn
     * @param x x coordinate of the top left corner of the image
     * @param y y coordinate of the top left corner of the image
     * @param width with to be scaled to
     * @param height height to be scaled to
     * @param bgcolor background color to be drawn behind transparent pixels
     * @param observer object to be notified as more of the image is scaled
     *            and converted
     * @see java.awt.Graphics#drawImage(Image, int, int, int, int, Color,
     *      ImageObserver)
     */
    public boolean drawImage( Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        Color previousColor = getColor();
        setColor( bgcolor );
        fillRect( x, y, width, height );
        boolean result = drawImage( image, x, y, width, height, observer );
        setColor( previousColor );
        return result;
    }

    /**
     * @param image the image to be drawn
     * @param x x coordinate of the top left corner of the image
     * @param y y coordinate of the top left corner of the image
     * @param bgcolor background color to be drawn behind transparent pixels
     * @param observer object to be notified as more of the image is scaled
     *            and converted
     */
    public boolean drawImage( Image image, int x, int y, Color bgcolor, ImageObserver observer ) {
        Color previousColor = getColor();
        setColor( bgcolor );
        // The image size may be -1 while it is still loading, in which case no visible background
        // is filled.
        fillRect( x, y, image.getWidth( observer ), image.getHeight( observer ) );
        boolean result = drawImage( image, x, y, observer );
        setColor( previousColor );
        return result;
    }

    private void logUnsupported( String message ) {
        BaseUtils.warning( message );
    }

}
