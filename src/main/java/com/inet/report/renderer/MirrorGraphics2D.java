/*
 * Mirrors all drawing horizontally for right-to-left layout by putting a flip into the wrapped
 * Graphics2D's own transform, so Java2D itself mirrors every call that is passed through
 * unchanged. The three text methods are the exception: each measures the advance of its text, then
 * drawText flips a second time around the text box, so the glyphs read normally while the box
 * lands on the mirrored span. The mirror exists only in the wrapped graphics' transform, which is
 * shared with anyone else drawing on that object; create copies it and dispose releases the
 * wrapped graphics.
 */
package com.inet.report.renderer;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A graphics for right-to-left readers: everything drawn on it is mirrored horizontally inside an area of a given
 * width, so x becomes width - x. Texts are placed at their mirrored position but are written unmirrored, so that
 * they stay readable. All other calls go to the wrapped graphics.
 */
public class MirrorGraphics2D extends Graphics2D {

    /**
     * The wrapped graphics whose transform already carries the mirror; every call of this class
     * ends here.
     */
    private final Graphics2D graphics;

    /**
     * Wraps a graphics and mirrors it inside the area from 0 to the given width.
     * @param graphics the graphics to draw on
     * @param width the width of the mirrored area
     */
    public MirrorGraphics2D( Graphics2D graphics, double width ) {
        // The flip is added to the given graphics itself, not to a copy, so its owner also sees
        // the mirrored transform afterwards. Translating before scaling maps x to width - x: for
        // width 100, x 30 lands at 70 and x 0 at 100.
        this( graphics );
        graphics.translate( width, 0 );
        graphics.scale( -1, 1 );
    }

    /**
     * Wraps a graphics that is mirrored already, used by {@link #create()}.
     * @param graphics the mirrored graphics
     */
    private MirrorGraphics2D( Graphics2D graphics ) {
        // No flip is added here; the graphics passed in already carries one, and a second flip
        // would cancel it.
        this.graphics = graphics;
    }

    /**
     * Draws a text unmirrored with its left end at the mirrored position of x.
     * @param advance the width of the text
     * @param x the x position of the text start in the unmirrored coordinates
     * @param y the base line
     * @param text draws the text at 0,0 on the given graphics
     */
    private void drawText( double advance, double x, double y, java.util.function.Consumer<Graphics2D> text ) {
        // The transform is saved and put back after drawing, so the extra flip affects only this
        // text and later calls stay mirrored.
        AffineTransform saved = graphics.getTransform();
        // Moving to x + advance and flipping again sends local text coordinate u to x + advance -
        // u before the mirror, so the glyphs run unmirrored over the mirrored span of x to x +
        // advance. With width 100, x 10 and advance 20, local 0 goes to 30 and then to 70 on the
        // device, and local 20 goes to 10 and then to 90.
        graphics.translate( x + advance, y );
        graphics.scale( -1, 1 );
        text.accept( graphics );
        graphics.setTransform( saved );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        // The int position is widened to float so that one method places every plain string.
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        // A null or empty string skips measuring and goes straight to the wrapped graphics; an
        // empty string draws nothing, so its position does not matter.
        if( str == null || str.isEmpty() ) {
            graphics.drawString( str, x, y );
            return;
        }
        // The width is measured with the wrapped graphics' current font and render context, the
        // same pair the text is then drawn with.
        double advance = graphics.getFont().getStringBounds( str, graphics.getFontRenderContext() ).getWidth();
        drawText( advance, x, y, g -> g.drawString( str, 0f, 0f ) );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        // The int position is widened to float so that one method places every attributed text.
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // An empty range draws nothing, and leaving here means no TextLayout is built from empty
        // text.
        if( iterator.getEndIndex() <= iterator.getBeginIndex() ) {
            return;
        }
        // The layout reads the attributed text to get its full advance, including the widths of
        // mixed fonts and styles.
        double advance = new TextLayout( iterator, graphics.getFontRenderContext() ).getAdvance();
        // Reading the text for the layout can leave the iterator away from its start, so it is
        // reset before the same iterator is drawn.
        iterator.first();
        drawText( advance, x, y, g -> g.drawString( iterator, 0f, 0f ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector glyphs, float x, float y ) {
        // The logical width of the glyphs serves as the advance, so the whole run is placed on its
        // mirrored span as one block.
        double advance = glyphs.getLogicalBounds().getWidth();
        drawText( advance, x, y, g -> g.drawGlyphVector( glyphs, 0f, 0f ) );
    }

    @Override
    public void draw( Shape s ) {
        // Shapes, lines and images are passed through unchanged and are mirrored by the flip in
        // the wrapped transform; images therefore appear reversed left to right.
        graphics.draw( s );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        return graphics.drawImage( img, xform, obs );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        graphics.drawImage( img, op, x, y );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        graphics.drawRenderedImage( img, xform );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        graphics.drawRenderableImage( img, xform );
    }

    @Override
    public void fill( Shape s ) {
        graphics.fill( s );
    }

    @Override
    public boolean hit( Rectangle rect, Shape s, boolean onStroke ) {
        return graphics.hit( rect, s, onStroke );
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return graphics.getDeviceConfiguration();
    }

    @Override
    public void setComposite( Composite comp ) {
        graphics.setComposite( comp );
    }

    @Override
    public void setPaint( Paint paint ) {
        graphics.setPaint( paint );
    }

    @Override
    public void setStroke( Stroke s ) {
        graphics.setStroke( s );
    }

    @Override
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        graphics.setRenderingHint( hintKey, hintValue );
    }

    @Override
    public Object getRenderingHint( RenderingHints.Key hintKey ) {
        return graphics.getRenderingHint( hintKey );
    }

    @Override
    public void setRenderingHints( Map<?, ?> hints ) {
        graphics.setRenderingHints( hints );
    }

    @Override
    public void addRenderingHints( Map<?, ?> hints ) {
        graphics.addRenderingHints( hints );
    }

    @Override
    public RenderingHints getRenderingHints() {
        return graphics.getRenderingHints();
    }

    @Override
    public void translate( int x, int y ) {
        // Translations are in mirrored coordinates, so a positive x moves drawing to the left on
        // the device.
        graphics.translate( x, y );
    }

    @Override
    public void translate( double tx, double ty ) {
        graphics.translate( tx, ty );
    }

    @Override
    public void rotate( double theta ) {
        // Because the mirror reverses orientation, a positive angle turns the other way on the
        // device than on an unmirrored graphics.
        graphics.rotate( theta );
    }

    @Override
    public void rotate( double theta, double x, double y ) {
        graphics.rotate( theta, x, y );
    }

    @Override
    public void scale( double sx, double sy ) {
        graphics.scale( sx, sy );
    }

    @Override
    public void shear( double shx, double shy ) {
        graphics.shear( shx, shy );
    }

    @Override
    public void transform( AffineTransform tx ) {
        graphics.transform( tx );
    }

    @Override
    public void setTransform( AffineTransform tx ) {
        // This replaces the whole transform, the flip included: setting one got from getTransform
        // keeps the mirror, while setting the identity removes it.
        graphics.setTransform( tx );
    }

    @Override
    public AffineTransform getTransform() {
        // The returned transform contains the translation and flip added by the public
        // constructor.
        return graphics.getTransform();
    }

    @Override
    public Paint getPaint() {
        return graphics.getPaint();
    }

    @Override
    public Composite getComposite() {
        return graphics.getComposite();
    }

    @Override
    public void setBackground( Color color ) {
        graphics.setBackground( color );
    }

    @Override
    public Color getBackground() {
        return graphics.getBackground();
    }

    @Override
    public Stroke getStroke() {
        return graphics.getStroke();
    }

    @Override
    public void clip( Shape s ) {
        // Clip shapes are given in unmirrored coordinates and are mirrored like any drawing.
        graphics.clip( s );
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return graphics.getFontRenderContext();
    }

    @Override
    public Graphics create() {
        // The copy made by the wrapped graphics keeps the mirrored transform, so the private
        // constructor wraps it without flipping again; drawing on the copy stays mirrored, and
        // changes to its transform do not reach this object.
        return new MirrorGraphics2D( (Graphics2D)graphics.create() );
    }

    @Override
    public Color getColor() {
        return graphics.getColor();
    }

    @Override
    public void setColor( Color c ) {
        graphics.setColor( c );
    }

    @Override
    public void setPaintMode() {
        graphics.setPaintMode();
    }

    @Override
    public void setXORMode( Color c1 ) {
        graphics.setXORMode( c1 );
    }

    @Override
    public Font getFont() {
        return graphics.getFont();
    }

    @Override
    public void setFont( Font font ) {
        graphics.setFont( font );
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        return graphics.getFontMetrics( f );
    }

    @Override
    public Rectangle getClipBounds() {
        return graphics.getClipBounds();
    }

    @Override
    public void clipRect( int x, int y, int width, int height ) {
        graphics.clipRect( x, y, width, height );
    }

    @Override
    public void setClip( int x, int y, int width, int height ) {
        graphics.setClip( x, y, width, height );
    }

    @Override
    public Shape getClip() {
        return graphics.getClip();
    }

    @Override
    public void setClip( Shape clip ) {
        graphics.setClip( clip );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        graphics.copyArea( x, y, width, height, dx, dy );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        graphics.drawLine( x1, y1, x2, y2 );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        graphics.fillRect( x, y, width, height );
    }

    @Override
    public void clearRect( int x, int y, int width, int height ) {
        graphics.clearRect( x, y, width, height );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        graphics.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        graphics.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        graphics.drawOval( x, y, width, height );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        graphics.fillOval( x, y, width, height );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        graphics.drawArc( x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        graphics.fillArc( x, y, width, height, startAngle, arcAngle );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        graphics.drawPolyline( xPoints, yPoints, nPoints );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        graphics.drawPolygon( xPoints, yPoints, nPoints );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        graphics.fillPolygon( xPoints, yPoints, nPoints );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return graphics.drawImage( img, x, y, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return graphics.drawImage( img, x, y, width, height, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        return graphics.drawImage( img, x, y, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return graphics.drawImage( img, x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return graphics.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
                              ImageObserver observer ) {
        return graphics.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
    }

    @Override
    public void dispose() {
        // Disposing releases the wrapped graphics, the only resource this wrapper holds; for a
        // wrapper made by create, that is the copy.
        graphics.dispose();
    }
}
