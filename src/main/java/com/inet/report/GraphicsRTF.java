package com.inet.report;

import com.inet.report.encode.EMFEncoder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

/**
 * Internal Class.<br>
 * 
 * Used by the engines for output to RTF. Do not present in Dev guide.
 */
class GraphicsRTF extends GraphicsBase implements Cloneable {

    /**
     * One pixel is 15 twips at 96 dpi (1440 twips per inch divided by 96). The renderer's chart
     * position arrives in twips and is divided by this to get pixels; text positions are
     * multiplied by it to go back to twips.
     */
    private static final int PIXEL2TWIPS = 15;

    /**
     * Tolerance for treating two gradient coordinates as equal, or a slope as flat or vertical. A
     * difference below this counts as zero.
     */
    private static final double MAX_ERR = 0.0001;

    EMFEncoder encoder;

    private RendererRTF renderer;

    /**
     * Pixel offset subtracted from every coordinate before it goes to the encoder, so output is
     * relative to the chart origin. It is zero while a chart or Java bean is processed.
     */
    float x_rel_pixels, y_rel_pixels;

    /**
     * Draw stroke.
     */
    public static final int STROKE = 0;

    /**
     * Fill drawing.
     */
    public static final int FILL = 1;

    /**
     * Draw and fill.
     */
    public static final int BOTH = 2;

    static final int GRADIENT_FILL_RECT_H = 0x0;

    static final int GRADIENT_FILL_RECT_V = 0x1;

    static final int GRADIENT_FILL_TRIANGLE = 0x2;

    private Shape clipShape;

    private boolean disposed = false;;

    /**
     * Constructor.
     * @param renderer the RTF renderer that provides the encoder
     */
    GraphicsRTF( RendererRTF renderer )
    {
        // Font sizes are switched off twips because this context works in pixels. A chart or Java
        // bean keeps a zero offset. Every instance registers with the renderer; dispose
        // unregisters it.
        this.renderer = renderer;
        this.encoder = renderer.getEncoder();
        encoder.setFontSizeUnitsTwips( false );
        this.x_rel_pixels = renderer.getChartX() / PIXEL2TWIPS;
        this.y_rel_pixels = renderer.getChartY() / PIXEL2TWIPS;
        if( renderer.getIsProcessingChart() || renderer.getIsProcessingJavaBean() ) {
            x_rel_pixels = 0;
            y_rel_pixels = 0;
        }
        renderer.saveGraphics( this );
    }

    @Override
    protected void setTransformImpl( AffineTransform tx )
    {
        // base does everything
    }

    @Override
    protected void transformImpl( AffineTransform tx )
    {
        // base does everything
    }

    /**
     * Draws the outline of a Shape using the settings of the current Graphics2D. The rendering attributes applied
     * include the Clip, Transform, Paint, Composite and Stroke attributes.<br>
     * @param s The Shape to be drawn.
     * @see Shape
     */
    @Override
    public void draw( Shape s )
    {
        // The current transform is applied here, so makePath only has to subtract the pixel
        // offset.
        Shape shape = getTransShape( s );
        updateGS( STROKE );
        makePath( shape );
        strokePath();
    }

    /**
     * Fills the interior of a Shape using the settings of the Graphics2D context.<br>
     * @param s The Shape to be filled.
     * @see Shape
     */
    @Override
    public void fill( Shape s )
    {
        if( isColorTransparent() ) {
            return;
        }
        // A non-zero winding rule switches the encoder's winding mode on for this fill. The path
        // branch below switches it off again once the path is filled.
        int wrule = s.getPathIterator( null ).getWindingRule();
        if( wrule == PathIterator.WIND_NON_ZERO ) {
            encoder.setWinding( true );
        }
        // updateGS reports the paint kind. Value 2 takes the gradient branch, and 0, 1, 3 and 5
        // fill the path. Any other value falls through the switch and draws nothing.
        switch( updateGS( FILL ) ) {
            case 0:
            case 1:
            case 3:
            case 5:
                makePath( getTransShape( s ) );
                fillPath();
                if( wrule == PathIterator.WIND_NON_ZERO ) {
                    encoder.setWinding( false );
                }
                break;
            case 2:
                // Gradient paint doesn't correctly display in pie plot
                if( renderer.getIsProcessingChart() && renderer.getIsPiePlot() ) {
                    notSupported( "Gradient paint in this version" );
                }
                drawGradient( s );
                break;
        }
    }

    /**
     * Sets the current clip to the given shape. Rendering operations have no effect outside of the clipping area.
     * @param clip The shape used to set the clip
     * @see #clip(Shape)
     */
    @Override
    public void setClip( Shape clip )
    {
        super.setClip( clip );
        if( renderer.getIsProcessingChart() || renderer.getIsProcessingJavaBean() ) {
            // in (content as chart) case clip relative to chart dimension
            clipShape = updateClip( clip, true, false );
        } else {
            clipShape = updateClip( clip, true, false );
        }
    }

    /**
     * Intersects the current clip with the interior of the specified Shape and sets the clip to the resulting
     * intersection. The specified Shape is transfomed with the current Graphics2D Transform. Only the area that falls
     * within the current clipping area as well as the area of the specified Shape will be preserved.<br>
     * @param s The shape to be intersected with the current clip.
     * @see #setClip(Shape)
     * @see #getClip()
     */
    @Override
    public void clip( Shape s )
    {
        super.clip( s );
        clipShape = updateClip( s, false, false );
    }

    /**
     * Get default clip shape.
     * @return the device clip, or the paper bounds in pixels if there is none
     */
    private Shape getDefaultClip()
    {
        // With no device clip, the paper size is used instead, converted from twips to pixels. For
        // example, 12240 by 15840 twips gives 816 by 1056 pixels.
        Shape clip = getDeviceClip();
        if( clip == null ) {
            clip = new Rectangle2D.Float( 0f, 0f, renderer.getReportProperties().getPaperWidth() / PIXEL2TWIPS,
                                          renderer.getReportProperties().getPaperHeight() / PIXEL2TWIPS );
        }
        return clip;
    }

    /**
     * Gets the shape transformed with the current transform.
     * @param s the shape
     * @return the transformed shape, or the shape itself for an identity transform
     */
    private Shape getTransShape( Shape s )
    {
        // An identity transform returns the same Shape object, not a copy.
        AffineTransform tx = getTransform();
        if( !tx.isIdentity() ) {
            s = tx.createTransformedShape( s );
        }
        return s;
    }

    /**
     * Passes changed paint and stroke settings to the encoder for the given drawing mode.
     * @param what STROKE, FILL or BOTH
     * @return the fill style returned by the encoder for a changed paint, 5 after a new stroke, otherwise 0
     */
    private int updateGS( int what )
    {
        // Only changed state is sent, and the changed flags are reset after sending. An unchanged
        // paint or stroke therefore costs nothing and returns 0.
        int hatchStyle = 0;
        final Composite composite = getComposite();
        AlphaComposite acomp = null;
        if( composite instanceof AlphaComposite ) {
            acomp = (AlphaComposite)composite;
        }
        boolean paintStyleChanged = isPaintChanged();
        boolean strokeStyleChanged = isStrokeChanged();
        if( paintStyleChanged || strokeStyleChanged ) {
            final Paint cur_paint = getPaint();
            // For BOTH, the stroke refresh sets 5, then the fill block refreshes the paint again
            // and its result replaces the 5. A stroke that is not a BasicStroke keeps its changed
            // flag and is offered again on the next call.
            if( what == BOTH || what == STROKE ) {
                if( paintStyleChanged ) {
                    hatchStyle = encoder.refreshPaint( cur_paint, acomp );
                    resetPaintChanged();
                }
                if( strokeStyleChanged ) {
                    final Stroke str = getStroke();
                    if( str instanceof BasicStroke ) {
                        encoder.refreshStroke( str, acomp );
                        hatchStyle = 5;
                        resetStrokeChanged();
                    }
                }
            }
            if( what == BOTH || what == FILL ) {
                if( paintStyleChanged ) {
                    hatchStyle = encoder.refreshPaint( cur_paint, acomp );
                    resetPaintChanged();
                }
            }
        }
        return hatchStyle;
    }

    private void updateFont( Font font )
    {
        encoder.setFont( font );
    }

    /**
     * Converts a Shape into encoder path calls. Every point is shifted by the pixel offset.
     * Quadratic segments become cubics, and a close becomes an explicit line back to the start of
     * the subpath.
     */
    private void makePath( Shape s )
    {
        PathIterator pi = s.getPathIterator( null );
        float[] xy = new float[6];
        // The last point and the subpath start are tracked in unshifted coordinates. A quad or
        // close arriving before any moveTo uses the -1 defaults.
        float lastx = -1, lasty = -1;
        float lastdown_x = -1;
        float lastdown_y = -1;
        beginPath();
        while( pi.isDone() == false ) {
            switch( pi.currentSegment( xy ) ) {
                case PathIterator.SEG_MOVETO:
                    moveTo( xy[0] - x_rel_pixels, xy[1] - y_rel_pixels );
                    lastdown_x = lastx = xy[0];
                    lastdown_y = lasty = xy[1];
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo( xy[0] - x_rel_pixels, xy[1] - y_rel_pixels );
                    lastx = xy[0];
                    lasty = xy[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    // Quadratic to cubic, each control point being one third of the way from an
                    // end point toward the quad control point. For start 0, control 3 and end 6,
                    // the cubic controls are (0+6)/3 = 2 and (6+6)/3 = 4.
                    float cubic1[] = new float[2];
                    cubic1[0] = (lastx + xy[0] * 2) / 3;
                    cubic1[1] = (lasty + xy[1] * 2) / 3;
                    float cubic2[] = new float[2];
                    cubic2[0] = (xy[2] + xy[0] * 2) / 3;
                    cubic2[1] = (xy[3] + xy[1] * 2) / 3;
                    cubicTo( cubic1[0] - x_rel_pixels, cubic1[1] - y_rel_pixels, cubic2[0] - x_rel_pixels, cubic2[1]
                            - y_rel_pixels, xy[2] - x_rel_pixels, xy[3] - y_rel_pixels );
                    lastx = xy[2];
                    lasty = xy[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    cubicTo( xy[0] - x_rel_pixels, xy[1] - y_rel_pixels, xy[2] - x_rel_pixels, xy[3] - y_rel_pixels,
                             xy[4] - x_rel_pixels, xy[5] - y_rel_pixels );
                    lastx = xy[4];
                    lasty = xy[5];
                    break;
                // The encoder gets no close command. A closing line is added only when the pen is
                // not already at the subpath start, which avoids a zero-length segment.
                case PathIterator.SEG_CLOSE:
                    if( lastx != lastdown_x || lasty != lastdown_y ) {
                        lineTo( lastdown_x - x_rel_pixels, lastdown_y - y_rel_pixels );
                    }
                    break;
            }
            pi.next();
        }
        endPath();
    }

    private void beginPath()
    {
        encoder.beginPath();
    }

    private void moveTo( float x, float y )
    {
        encoder.moveTo( x, y );
    }

    private void lineTo( float x, float y )
    {
        encoder.lineTo( x, y );
    }

    private void cubicTo( float cx1, float cy1, float cx2, float cy2, float x, float y )
    {
        encoder.cubicTo( cx1, cy1, cx2, cy2, x, y );
    }

    private void endPath()
    {
        encoder.endPath();
    }

    private void strokePath()
    {
        encoder.strokePath();
    }

    private void fillPath()
    {
        // A paint that is a Color with alpha 0 fills nothing. Gradients and other paints always
        // pass.
        if( isColorTransparent() ) {
            return;
        }
        encoder.fillPath();
    }

    /**
     * Renders the text of the specified GlyphVector using the Graphics2D context's rendering attributes. The rendering
     * attributes applied include the Clip, Transform, Paint, Composite and Stroke attributes. The GlyphVector specifies
     * individual glyphs from a Font. The GlyphVector can also contain the glyph positions. This is the fastest way to
     * render a set of characters to the screen.<br>
     * @param g The GlyphVector to be rendered.
     * @param x The x coordinate of the location where the GlyphVector is rendered.
     * @param y The y coordinate of the location where the GlyphVector is rendered.
     * @see GlyphVector
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        // Glyphs are filled as outlines, so they follow the fill rules, including the
        // transparent-color skip.
        fill( g.getOutline( x, y ) );
    }

    /**
     * Renders the text specified by the specified String, using the current text attribute state in the Graphics2D
     * context. The baseline of the first character will be at position (x, y) in the User Space. The rendering
     * attributes applied include the Clip, Transform, Paint, Font and Composite attributes. For characters in script
     * systems such as Hebrew and Arabic, the glyphs can be rendered from right to left, in which case the coordinate
     * supplied is the location of the leftmost character on the baseline.<br>
     * @param s The String to be rendered.
     * @param x The x coordinate of the location where the String should be rendered.
     * @param y The y coordinate of the location where the String should be rendered.
     * @see Font
     * @see FontRenderContext
     */
    @Override
    public void drawString( String s, float x, float y )
    {
        // The ascent moves the baseline position up to the top of the text, because the encoder
        // positions from the top. A twentieth of the ascent is also taken from x. For ascent 20,
        // adj_y is 1; with x=100, y=50 and no offset, xd = 99*15 = 1485 and yd = 30*15 = 450.
        FontMetrics fm = getFontMetrics();
        int adj_x = fm != null ? fm.getAscent() : 0;
        int adj_y = adj_x / 20;
        AffineTransform trans = getTransform();
        boolean drawRotateString = !trans.isIdentity();
        if( drawRotateString ) {
            double[] m = new double[6];
            trans.getMatrix( m );
            // Under a transform, the ascent shift is pushed through the matrix and folded into a
            // world transform together with the pixel offset. x and y are then passed
            // untransformed, scaled to twips.
            float l = (float)( ( m[0] * adj_x ) + ( m[1] * adj_y ) );
            float k = (float)( ( m[2] * adj_x ) + ( m[3] * adj_y ) );
            AffineTransform newTrans = AffineTransform.getTranslateInstance( -x_rel_pixels - k, -y_rel_pixels - l );
            trans.preConcatenate( newTrans );
            trans.getMatrix( m );
            encoder.setWorldTransform( m );
        }
        // Paint and stroke go out before the font, and both must reach the encoder before the
        // string.
        updateGS( BOTH );
        if( isFontChanged() ) {
            updateFont( getFont() );
        }
        int xd, yd;
        int angle = 0;
        if( drawRotateString ) {
            // The cast applies to x alone, so the fraction is dropped before scaling to twips.
            xd = (int)x * PIXEL2TWIPS;
            yd = (int)y * PIXEL2TWIPS;
        } else {
            xd = (int)( x - x_rel_pixels - adj_y ) * PIXEL2TWIPS;
            yd = (int)( y - y_rel_pixels - adj_x ) * PIXEL2TWIPS;
        }
        encoder.drawRotateString( angle, s, xd, yd );
        // The world transform set above is reset to identity after a rotated string so that later
        // output is not affected.
        if( !trans.isIdentity() ) {
            encoder.setIdentityTransform();
        }
    }

    /**
     * Renders the text specified by the specified String, using the current text attribute state in the Graphics2D
     * context. The baseline of the first character will be at position (x, y) in the User Space. The rendering
     * attributes applied include the Clip, Transform, Paint, Font and Composite attributes. For characters in script
     * systems such as Hebrew and Arabic, the glyphs can be rendered from right to left, in which case the coordinate
     * supplied is the location of the leftmost character on the baseline.<br>
     * @param s The String to be rendered.
     * @param x The x coordinate of the location where the String should be rendered.
     * @param y The y coordinate of the location where the String should be rendered.
     * @see Font
     * @see FontRenderContext
     */
    @Override
    public void drawString( String s, int x, int y )
    {
        drawString( s, (float)x, (float)y );
    }

    /**
     * Renders the text specified by the specified java.text.AttributedCharacterIterator, using the Graphics2D context's
     * current rendering attribute state. The baseline of the leftmost character of the first AttributedRun will be at
     * the location specified by the X and Y coordinates. Text is rendered according to the Unicode Bidirectional
     * Algorithm.<br>
     * @param iterator
     * @param x The x coordinate of the location where iterator's text should be rendered.
     * @param y The y coordinate of the location where iterator's text should be rendered.
     * @see AttributedCharacterIterator
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        // px and py are twips (pixels times 15). Text is collected per attribute run and flushed
        // at the start of each new run, and once more for the last run.
        StringBuilder sb = new StringBuilder( iterator.getEndIndex() );
        // white space adjustment accumulation
        int px = Math.round( x * PIXEL2TWIPS );
        int py = Math.round( y * PIXEL2TWIPS );
        // we are ignoring white space in all modes
        int whiteSpacePart = 0;
        // the current attributes
        TextAttributes textAttributes = null;
        for( char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next() ) {
            if( iterator.getIndex() == iterator.getRunStart() ) {
                if( sb.length() > 0 ) {
                    px += whiteSpacePart;
                    whiteSpacePart = drawStringWithAttributes( sb.toString(), px, py, textAttributes );
                    sb.setLength( 0 );
                }
                textAttributes = new TextAttributes( iterator );
            }
            sb.append( c );
        }
        drawStringWithAttributes( sb.toString(), px + whiteSpacePart, py, textAttributes );
    }

    /**
     * Text runs with attributes are not rendered; no advance is returned.
     */
    private int drawStringWithAttributes( String text, int px, int py, TextAttributes textAttributes )
    {
        // Nothing is emitted for attributed text.
        return 0;
    }

    /**
     * Draws the text given by the specified iterator, using this Graphics2D context's current paint. The iterator has
     * to specify a font for each character. The baseline of the first character is at position (x, y) in the User Space.
     * @param iterator The iterator whose text is to be drawn
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @see TextAttribute
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        drawString( iterator, (float)x, (float)y );
    }

    /**
     * Not supported, does nothing.
     * @see java.awt.Graphics2D#drawRenderableImage
     * @see java.awt.Graphics2D#drawRenderedImage
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
    }

    /**
     * Not supported, does nothing.
     * @see java.awt.Graphics2D#drawRenderableImage
     * @see java.awt.Graphics2D#drawRenderedImage
     */
    @Override
    public void drawRenderableImage( RenderableImage image, AffineTransform xform )
    {
    }

    /**
     * Draws a BufferedImage filtered with a BufferedImageOp.<br>
     * @param image The BufferedImage to be drawn.
     * @param op The filter to be applied to the image before drawing, or null to draw the image unfiltered.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @see BufferedImageOp
     * @see Graphics#drawImage
     */
    @Override
    public void drawImage( BufferedImage image, BufferedImageOp op, int x, int y )
    {
        if( op != null ) {
            // The filter writes into a compatible destination image, and the filtered result is
            // drawn untransformed at x, y.
            BufferedImage img1 = op.createCompatibleDestImage( image, image.getColorModel() );
            img1 = op.filter( image, img1 );
            drawImage( img1, x, y, null );
        } else {
            drawImage( image, x, y, null );
        }
    }

    @Override
    public boolean drawImage( Image image, AffineTransform trans, ImageObserver bgobs )
    {
        int x = 0, y = 0;
        AffineTransform old_trans = getTransform();
        AffineTransform set_trans = null;
        // The image transform is concatenated onto the current transform just for this draw, and
        // the previous transform is restored afterwards. If the combination is the identity,
        // nothing is set.
        boolean nothing_to_do = old_trans.isIdentity() && trans.isIdentity();
        if( !nothing_to_do ) {
            old_trans.concatenate( trans );
            if( old_trans.isIdentity() ) {
                // set_trans is identity and before was not.
                nothing_to_do = true;
            } else {
                set_trans = getTransform();
                setTransform( old_trans );
            }
        }
        drawImage( image, x, y, null, bgobs );
        if( !nothing_to_do ) {
            setTransform( set_trans );
        }
        // No way to really know.
        return false;
    }

    /**
     * Disposes of this graphics context and releases any system resources that it is using. A
     * Graphics2D object cannot be used after dispose has been called.
     */
    @Override
    public void dispose()
    {
        // A second dispose does nothing, so the renderer unregisters this context only once. After
        // dispose the encoder is null and drawing calls would fail.
        if( disposed ) {
            return;
        }
        disposed = true;
        encoder = null;
        renderer.disposeGraphics( this );
    }

    /**
     * Draws a line, using the current color, between the points <code>(x1, y1)</code> and <code>(x2, y2)</code> in this
     * graphics context's coordinate system.
     * 
     * @param x1 The x coordinate of the first point.
     * 
     * @param y1 The y coordinate of the first point.
     * 
     * @param x2 The x coordinate of the second point.
     * 
     * @param y2 The y coordinate of the second point.
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        // draw calls updateGS again; the call here only sends changed state earlier.
        updateGS( STROKE );
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    /**
     * Draws the outline of an oval. The result is a circle or ellipse that fits within the rectangle specified by the
     * <code>x</code>, <code>y</code>, <code>width</code>, and <code>height</code> arguments.
     * <p>
     * The oval covers an area that is <code>width&nbsp;+&nbsp;1</code> pixels wide and <code>height&nbsp;+&nbsp;1</code>
     * pixels tall.
     * @param x The x coordinate of the upper left corner of the oval to be drawn.
     * @param y The y coordinate of the upper left corner of the oval to be drawn.
     * @param width The width of the oval to be drawn.
     * @param height The height of the oval to be drawn.
     * @see Graphics#fillOval(int, int, int, int)
     */
    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        updateGS( STROKE );
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * Fills an oval bounded by the specified rectangle with the current color.
     * @param x the x coordinate of the upper left corner of the oval to be filled.
     * @param y the y coordinate of the upper left corner of the oval to be filled.
     * @param width the width of the oval to be filled.
     * @param height the height of the oval to be filled.
     * @see Graphics#drawOval(int, int, int, int)
     */
    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * Draw a rectangle.
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void drawRect( int x, int y, int width, int height )
    {
        draw( new Rectangle2D.Float( x, y, width, height ) );
    }

    /**
     * Fills a rectangle with the current color.
     * @param x The x coordinate of the top left corner of the rectangle.
     * @param y The y coordinate of the top left corner of the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     * @see Graphics#drawRect(int, int, int, int)
     */
    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        fill( new Rectangle2D.Float( x, y, width, height ) );
    }

    /**
     * Copies an area of this graphics context to another area specified.
     * @param x The x coordinate of the left edge of the area to copy.
     * @param y The y coordinate of the top edge of the area to copy.
     * @param width The width of the area.
     * @param height The height of the area.
     * @param dx The horizontal distance from the first area to the copied area.
     * @param dy The vertical distance from the first area to the copied area.
     */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        // not implemented
    }

    /**
     * Draws the outline of a circular or elliptical arc covering the specified rectangle.
     * <p>
     * The resulting arc begins at <code>startAngle</code> and extends for <code>arcAngle</code> degrees, using the
     * current color. Angles are interpreted such that 0&nbsp;degrees is at the 3&nbsp;o'clock position. A positive
     * value indicates a counter-clockwise rotation while a negative value indicates a clockwise rotation.
     * <p>
     * The center of the arc is the center of the rectangle whose origin is (<i>x,&nbsp;y</i>) and whose size is
     * specified by the <i>width</i> and <i>height</i> arguments.
     * <p>
     * The resulting arc covers an area <i>width&nbsp;+1</i> pixels wide by <i>height&nbsp;+1</i> pixels tall.
     * <p>
     * The angles are specified relative to the non-square extents of the bounding rectangle such that 45 degrees always
     * falls on the line from the center of the ellipse to the upper right corner of the bounding rectangle. As a result,
     * if the bounding rectangle is noticeably longer in one axis than the other, the angles to the start and end of the
     * arc segment will be skewed farther along the longer axis of the bounds.
     * @param x The x coordinate of the upper-left corner of the arc to be drawn.
     * @param y The y coordinate of the upper-left corner of the arc to be drawn.
     * @param width The width of the arc to be drawn.
     * @param height The height of the arc to be drawn.
     * @param startAngle The beginning angle.
     * @param arcAngle The angular extent of the arc, relative to the start angle.
     * @see Graphics#fillArc(int, int, int, int, int, int)
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    /**
     * Draws an outlined round-cornered rectangle using this graphics context's current color. The left and right edges
     * of the rectangle are at <code>x</code> and <code>x&nbsp;+&nbsp;width</code>, respectively. The top and bottom
     * edges of the rectangle are at <code>y</code> and <code>y&nbsp;+&nbsp;height</code>.
     * @param x The x coordinate of the left edge of the rectangle.
     * @param y The y coordinate of the top edge of the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     * @param arcWidth The horizontal diameter of the arc at the four corners.
     * @param arcHeight The vertical diameter of the arc at the four corners.
     * @see Graphics#fillRoundRect(int, int, int, int, int, int)
     */
    public void drawRoundRect( float x, float y, float width, float height, float arcWidth, float arcHeight )
    {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * Draws an outlined round-cornered rectangle using this graphics context's current color. The left and right edges
     * of the rectangle are at <code>x</code> and <code>x&nbsp;+&nbsp;width</code>, respectively. The top and bottom
     * edges of the rectangle are at <code>y</code> and <code>y&nbsp;+&nbsp;height</code>.
     * @param x The x coordinate of the left edge of the rectangle.
     * @param y The y coordinate of the top edge of the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     * @param arcWidth The horizontal diameter of the arc at the four corners.
     * @param arcHeight The vertical diameter of the arc at the four corners.
     * @see Graphics#fillRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        drawRoundRect( (float)x, (float)y, (float)width, (float)height, (float)arcWidth, (float)arcHeight );
    }

    /**
     * Fills a circular or elliptical arc covering the specified rectangle. The resulting arc begins at
     * <code>startAngle</code> and extends for <code>arcAngle</code> degrees. Angles are interpreted such that 0&nbsp;
     * degrees is at the 3&nbsp;o'clock position. A positive value indicates a counter-clockwise rotation while a
     * negative value indicates a clockwise rotation.
     * <p>
     * The center of the arc is the center of the rectangle whose origin is (<i>x,&nbsp;y</i>) and whose size is
     * specified by the <i>width</i> and <i>height</i> arguments.
     * <p>
     * The resulting arc covers an area <i>width&nbsp;+1</i> pixels wide by <i>height&nbsp;+1</i> pixels tall.
     * <p>
     * The angles are specified relative to the non-square extents of the bounding rectangle such that 45 degrees always
     * falls on the line from the center of the ellipse to the upper right corner of the bounding rectangle. As a result,
     * if the bounding rectangle is noticeably longer in one axis than the other, the angles to the start and end of the
     * arc segment will be skewed farther along the longer axis of the bounds.
     * @param x The x coordinate of the upper-left corner of the arc to be filled.
     * @param y The y coordinate of the upper-left corner of the arc to be filled.
     * @param width The width of the arc to be filled.
     * @param height The height of the arc to be filled.
     * @param startAngle The beginning angle.
     * @param arcAngle The angular extent of the arc, relative to the start angle.
     * @see Graphics#drawArc(int, int, int, int, int, int)
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    /**
     * Fills the specified rounded corner rectangle with the current color. The left and right edges of the rectangle are
     * at <code>x</code> and <code>x&nbsp;+&nbsp;width&nbsp;- 1</code>, respectively. The top and bottom edges of the
     * rectangle are at <code>y</code> and <code>y&nbsp;+&nbsp;height&nbsp;- 1</code>.
     * @param x The x coordinate of the left edge of the rectangle.
     * @param y The y coordinate of the top edge of the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     * @param arcWidth The horizontal diameter of the arc at the four corners.
     * @param arcHeight The vertical diameter of the arc at the four corners.
     * @see Graphics#drawRoundRect(int, int, int, int, int, int)
     */
    public void fillRoundRect( float x, float y, float width, float height, float arcWidth, float arcHeight )
    {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * Fills the specified rounded corner rectangle with the current color. The left and right edges of the rectangle are
     * at <code>x</code> and <code>x&nbsp;+&nbsp;width&nbsp;- 1</code>, respectively. The top and bottom edges of the
     * rectangle are at <code>y</code> and <code>y&nbsp;+&nbsp;height&nbsp;- 1</code>.
     * @param x The x coordinate of the left edge of the rectangle.
     * @param y The y coordinate of the top edge of the rectangle.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     * @param arcWidth The horizontal diameter of the arc at the four corners.
     * @param arcHeight The vertical diameter of the arc at the four corners.
     * @see Graphics#drawRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        fillRoundRect( (float)x, (float)y, (float)width, (float)height, (float)arcWidth, (float)arcHeight );
    }

    /**
     * Draws a closed polygon defined by arrays of <i>x</i> and <i>y</i> coordinates. Each pair of
     * (<i>x</i>,&nbsp;<i>y</i>) coordinates defines a point.
     * @param xPoints an array of <i>x</i> points
     * @param yPoints an array of <i>y</i> points
     * @param nPoints the total number of points
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     * @see java.awt.Graphics#fillPolygon(java.awt.Polygon)
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     */
    @Override
    public void drawPolygon( int xPoints[], int yPoints[], int nPoints )
    {
        Polygon p = new Polygon( xPoints, yPoints, nPoints );
        drawPolygon( p );
    }

    /**
     * Draws the outline of the specified polygon.
     * @param p the polygon to draw
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     * @see java.awt.Graphics#fillPolygon(java.awt.Polygon)
     */
    @Override
    public void drawPolygon( Polygon p )
    {
        draw( p );
    }

    @Override
    public void drawPolyline( int xPoints[], int yPoints[], int nPoints )
    {
        // With fewer than two points there is no segment, so nothing is drawn.
        if( nPoints < 2 ) {
            return;
        }
        GeneralPath gp = new GeneralPath();
        gp.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ ) {
            gp.lineTo( xPoints[i], yPoints[i] );
        }
        Shape shape = (Shape)gp.clone();
        draw( shape );
    }

    /**
     * Fills a closed polygon defined by arrays of <i>x</i> and <i>y</i> coordinates.
     * <p>
     * This method draws the polygon defined by <code>nPoint</code> line segments, where the first <code>nPoint&nbsp;-
     * 1</code> line segments are line segments from <code>(xPoints[i&nbsp;-&nbsp;1],
     * yPoints[i&nbsp;-&nbsp;1])</code> to <code>(xPoints[i], yPoints[i])</code>, for 1&nbsp;&le;&nbsp;<i>i</i>
     * &nbsp;&le;&nbsp;<code>nPoints</code>. The figure is automatically closed by drawing a line connecting the final
     * point to the first point, if those points are different.
     * @param xPoints a an array of <code>x</code> coodinates.
     * @param yPoints a an array of <code>y</code> coodinates.
     * @param nPoints a the total number of points.
     * @see java.awt.Graphics#fillPolygon(java.awt.Polygon)
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     * @see java.awt.Graphics#drawPolygon(Polygon)
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * Fills the polygon defined by the specified <code>Polygon</code> object with the graphics context's current color.
     * @param p the polygon to fill.
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     * @see java.awt.Graphics#drawPolygon(Polygon)
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     */
    @Override
    public void fillPolygon( Polygon p )
    {
        fill( p );
    }

    /**
     * Creates a new <code>Graphics</code> object that is a copy of this <code>Graphics</code> object.
     * @return a new graphics context that is a copy of this graphics context.
     */
    @Override
    public Graphics create()
    {
        try {
            return createClone();
        } catch( Exception ex ) {
            // Only the exception text is kept; the cause is not attached.
            throw new RuntimeException( ex.toString() );
        }
    }

    /**
     * Draws the specified area of the image into the specified destination rectangle. This method behaves as if it
     * called {@link #drawImage(Image, int, int, int, int, int, int, int, int, Color, ImageObserver)} without a
     * background color.
     * @param image the image to be drawn
     * @param x the <i>x</i> coordinate where the top left corner of the image is to be drawn
     * @param y the <i>y</i> coordinate where the top left corner of the image is to be drawn
     * @param x2 the <i>x</i> coordinate where the bottom right corner of the image is to be drawn
     * @param y2 the <i>y</i> coordinate where the bottom right corner of the image is to be drawn
     * @param sx1 the <i>x</i> coordinate of the top left corner in the image
     * @param sy1 the <i>y</i> coordinate of the top left corner in the image
     * @param sx2 the <i>x</i> coordinate of the bottom right corner in the image
     * @param sy2 the <i>y</i> coordinate of the bottom right corner in the image
     * @param observer Notified of image changes, if not <code>null</code>
     * @return always false
     * @see Image
     * @see ImageObserver
     */
    @Override
    public boolean drawImage( Image image, int x, int y, int x2, int y2, int sx1, int sy1, int sx2, int sy2,
                              ImageObserver observer )
    {
        return drawImage( image, x, y, x2, y2, sx1, sy1, sx2, sy2, null, observer );
    }

    /**
     * Draws the specified image, scaling it to fit inside the specified rectangle.
     *
     * <p>
     * This method behaves as if it called {@link #drawImage(Image, int, int, int, int, int, int, int, int, Color,
     * ImageObserver)} without a background color.
     * @param image the image.
     * @param x the <i>x</i> coordinate.
     * @param y the <i>y</i> coordinate.
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     * @param observer object to be notified as more of the image is converted.
     * @see ImageObserver
     * @see Image
     */
    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, ImageObserver observer )
    {
        return drawImage( image, x, y, width, height, null, observer );
    }

    /**
     * Draws the specified image at the specified location in its own size.
     * @param image the image to be drawn.
     * @param x the <i>x</i> coordinate, in user space, of the upper left corner of the image.
     * @param y the <i>y</i> coordinate, in user space, of the upper left corner of the image.
     * @param observer object to be notified as more of the image is scaled and converted.
     * @see Image
     * @see ImageObserver
     * @see #drawImage(Image, int, int, int, int, int, int, int, int, Color, ImageObserver)
     */
    @Override
    public boolean drawImage( Image image, int x, int y, ImageObserver observer )
    {
        return drawImage( image, x, y, null, observer );
    }

    /**
     * Draws the specified area of the specified image, scaling it to fit inside the specified area of the destination.
     * If a background color is given, the destination rectangle is filled with it first.
     * @param image the image to be drawn.
     * @param dx1 the <i>x</i> coordinate of the first corner of the destination rectangle in user space.
     * @param dy1 the <i>y</i> coordinate of the first corner of the destination rectangle in user space.
     * @param dx2 the <i>x</i> coordinate of the second corner of the destination rectangle in user space.
     * @param dy2 the <i>y</i> coordinate of the second corner of the destination rectangle in user space.
     * @param sx1 the <i>x</i> coordinate of the first corner of the source rectangle in Image coordinates.
     * @param sy1 the <i>y</i> coordinate of the first corner of the source rectangle in Image coordinates.
     * @param sx2 the <i>x</i> coordinate of the second corner of the source rectangle in Image coordinates.
     * @param sy2 the <i>y</i> coordinate of the second corner of the source rectangle in Image coordinates.
     * @param bgcolor the background color to be drawn for transparent pixels prior to drawing.
     * @param observer object to be notified as more of the image is scaled and converted
     * @return always false
     * @see java.awt.Image
     * @see java.awt.image.ImageObserver
     */
    @Override
    public boolean drawImage( Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              Color bgcolor, ImageObserver observer )
    {
        AffineTransform trc = getTransform();
        // The background is painted as a rectangle under the image, and the caller's color is
        // restored afterwards.
        if( bgcolor != null ) {
            Color c = getColor();
            setColor( bgcolor );
            fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1 );
            setColor( c );
        }
        // With a transform, the pixel offset is folded into the world transform and the
        // coordinates stay in user space. Without one, the offset is subtracted from the
        // destination corners directly.
        boolean saveContext = ( trc != null ) && !trc.isIdentity();
        if( saveContext ) {
            double[] m = new double[6];
            trc.getMatrix( m );
            AffineTransform newTrc = AffineTransform.getTranslateInstance( -x_rel_pixels, -y_rel_pixels );
            trc.preConcatenate( newTrc );
            trc.getMatrix( m );
            encoder.setWorldTransform( m );
        } else {
            dx1 -= x_rel_pixels;
            dy1 -= y_rel_pixels;
            dx2 -= x_rel_pixels;
            dy2 -= y_rel_pixels;
        }
        encoder.drawImageEx( image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer, false, false );
        if( saveContext ) {
            // A world transform set for the image is reset so later output is not affected.
            encoder.setIdentityTransform();
        }
        // should improve on this return ?
        return false;
    }

    /**
     * Draws the specified image scaled to fit inside the specified rectangle.
     * <p>
     * The image is drawn inside the specified rectangle of this graphics context's coordinate space, and is scaled if
     * necessary. Transparent pixels are drawn in the specified background color.
     * <p>
     * The background color is not drawn unless the <i>bgcolor</i> argument is non-null.
     * @param image the specified image to be drawn.
     * @param x the <i>x</i> coordinate of the upper-left corner of the area in which the image is to be drawn.
     * @param y the <i>y</i> coordinate of the upper-left corner of the area in which the image is to be drawn.
     * @param width the width of the area in which the image is to be drawn.
     * @param height the height of the area in which the image is to be drawn.
     * @param bgcolor the background color to paint under the non-opaque portions of the image.
     * @param observer the image observer to be notified as more of the image is converted.
     * @see java.awt.Image
     * @see java.awt.image.ImageObserver
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, java.awt.image.ImageObserver)
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        // The destination corners are built from width and height. A source corner of -1, -1 is
        // passed with the full-image origin.
        return drawImage( image, x, y, x + width, y + height, 0, 0, -1, -1, bgcolor, observer );
    }

    /**
     * Draws the specified image in its own size. The image is drawn with its top-left corner at
     * (<i>x</i>,&nbsp;<i>y</i>) in this graphics context's coordinate space. Transparent pixels are drawn in the
     * specified background color.
     * <p>
     * The background color is not drawn unless the <i>bgcolor</i> argument is non-null.
     * @param image the specified image to be drawn.
     * @param x the <i>x</i> coordinate of the upper-left corner of the image.
     * @param y the <i>y</i> coordinate of the upper-left corner of the image.
     * @param bgcolor the background color to paint under the non-opaque portions of the image.
     * @param observer the image observer to be notified as more of the image is converted.
     * @see java.awt.Image
     * @see java.awt.image.ImageObserver
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image image, int x, int y, Color bgcolor, ImageObserver observer )
    {
        // The image's own size is used; it may be -1 if the observer has not yet received it.
        int width = image.getWidth( observer );
        int height = image.getHeight( observer );
        return drawImage( image, x, y, width, height, bgcolor, observer );
    }

    /**
     * Fill a shape with a linear gradient. This is used by Chart.
     * @param shape the shape to fill.
     * @return true if the gradient was drawn
     */
    boolean drawGradient( Shape shape )
    {
        // Only a non-cyclic linear GradientPaint is drawn exactly. A gradient that is horizontal
        // or vertical goes straight to drawGradientParams. Any other gradient is turned so that it
        // becomes horizontal, drawn, and the world transform is restored afterwards.
        final Paint pt = getPaint();
        if( pt instanceof GradientPaint ) {
            boolean doHorizontalGradient = false, doVerticalGradient = false;
            final GradientPaint gPaint = (GradientPaint)pt;
            if( gPaint.isCyclic() ) {
                // A cyclic gradient is reported but still drawn as a single non-repeating
                // gradient.
                notSupported( "Cyclic gradient paint in this version" );
            }
            Point2D pt1 = gPaint.getPoint1();
            Point2D pt2 = gPaint.getPoint2();
            if( Math.abs( pt1.getX() - pt2.getX() ) < MAX_ERR ) {
                doVerticalGradient = true;
            }
            if( Math.abs( pt1.getY() - pt2.getY() ) < MAX_ERR ) {
                doHorizontalGradient = true;
            }
            // Both axes matching means both points coincide, so there is no direction to fill
            // along.
            if( doVerticalGradient && doHorizontalGradient ) {
                BaseUtils.error( "gradient paint: different points must be defined" );
                return false;
            }
            double angle = 0.0d;
            if( !doVerticalGradient && !doHorizontalGradient ) {
                // angle is the slope dy/dx, not radians. For points (0,0) and (10,5) it is 0.5. A
                // slope within MAX_ERR of 0, or whose inverse is within MAX_ERR of 0, is snapped
                // to exactly horizontal or vertical.
                angle = ( pt2.getY() - pt1.getY() ) / ( pt2.getX() - pt1.getX() );
                if( Math.abs( angle ) <= MAX_ERR ) {
                    pt2 = new Point2D.Double( pt2.getX(), pt1.getY() );
                    doHorizontalGradient = true;
                } else if( Math.abs( 1 / angle ) <= MAX_ERR ) {
                    pt2 = new Point2D.Double( pt1.getX(), pt2.getY() );
                    doVerticalGradient = true;
                }
            }
            final Color startColor = gPaint.getColor1();
            final Color endColor = gPaint.getColor2();
            if( startColor == null || endColor == null ) {
                BaseUtils.error( "gradient paint: color not defined" );
                return false;
            }
            // Identical end colors are rejected instead of being drawn as a flat fill.
            if( startColor.equals( endColor ) ) {
                BaseUtils.error( "gradient paint: different colors must be defined" );
                return false;
            }
            final Shape shapeTransformed = getTransShape( shape );
            // The end points are mapped in place into device space, so they match the transformed
            // shape.
            getTransform().transform( pt1, pt1 );
            getTransform().transform( pt2, pt2 );
            if( doVerticalGradient || doHorizontalGradient ) {
                drawGradientParams( shapeTransformed, pt1, pt2, startColor, endColor, gPaint.isCyclic() );
                return true;
            }
            Rectangle2D shapeRect2d = shapeTransformed.getBounds2D();
            //
            // the diagonal angle to [startPoint, endPoint] box
            //
            double boxDiagAngle = ( shapeRect2d.getMaxY() - shapeRect2d.getMinY() )
                    / ( shapeRect2d.getMaxX() - shapeRect2d.getMinX() );
            //
            // Correct start and end point according to shape,
            // because the Shape may be like a (dent) polygon.
            //
            Point2D correctedPoint1 = pt1, correctedPoint2 = pt2;
            // For a positive slope the gradient starts at the top-left corner of the bounds and
            // ends where that line leaves the box. For slope 1 on a 100 by 50 box starting at
            // (0,0), 1 >= 0.5, so the end is (100, 0+1*100) = (100,100).
            if( angle > MAX_ERR ) {
                correctedPoint1 = new Point2D.Double( shapeRect2d.getMinX(), shapeRect2d.getMinY() );
                if( angle >= boxDiagAngle ) {
                    // the vertical line from endPoint maximal X is in shape
                    double newY = shapeRect2d.getMinY() + angle * ( shapeRect2d.getMaxX() - shapeRect2d.getMinX() );
                    correctedPoint2 = new Point2D.Double( shapeRect2d.getMaxX(), newY );
                } else if( angle > MAX_ERR ) {
                    // the horizontal line from endPoint maximal Y is in shape
                    double newX = ( shapeRect2d.getMaxY() - shapeRect2d.getMinY() ) / angle + shapeRect2d.getMinX();
                    correctedPoint2 = new Point2D.Double( newX, shapeRect2d.getMaxY() );
                }
            } else {
                correctedPoint2 = new Point2D.Double( shapeRect2d.getMaxX(), shapeRect2d.getMinY() );
                if( -angle >= boxDiagAngle ) {
                    // the vertical line from endPoint minimal X is in shape
                    double newY = shapeRect2d.getMinY() - angle * ( shapeRect2d.getMaxX() - shapeRect2d.getMinX() );
                    correctedPoint1 = new Point2D.Double( shapeRect2d.getMinX(), newY );
                } else {
                    // the horizontal line from endPoint minimal Y is in shape
                    double newX = ( shapeRect2d.getMaxY() - shapeRect2d.getMinY() ) / angle + shapeRect2d.getMaxX();
                    correctedPoint1 = new Point2D.Double( newX, shapeRect2d.getMaxY() );
                }
            }
            pt1 = correctedPoint1;
            pt2 = correctedPoint2;
            // A world transform rotated by the gradient angle about the half-distance point is
            // sent to the encoder. The points and the shape are mapped through the inverse
            // rotation, so the gradient becomes axis-aligned in that rotated space.
            final double angleRad = Math.atan( angle );
            double x = ( pt2.getX() - pt1.getX() ) / 2;
            double y = ( pt2.getY() - pt1.getY() ) / 2;
            AffineTransform transformAngle = getTransform();
            transformAngle.translate( x, y );
            transformAngle.rotate( angleRad );
            final double[] matrix = new double[6];
            transformAngle.getMatrix( matrix );
            encoder.setWorldTransform( matrix );
            transformAngle.rotate( -angleRad );
            transformAngle = AffineTransform.getRotateInstance( -angleRad );
            transformAngle.translate( -x, -y );
            pt1 = transformAngle.transform( pt1, null );
            pt2 = transformAngle.transform( pt2, null );
            final Shape shapeXformed = transformAngle.createTransformedShape( shapeTransformed );
            // The rotated shape is already in device coordinates, so it replaces the clip without
            // a further transform.
            setClip( shapeXformed, true );
            drawGradientParams( shapeXformed, pt1, pt2, startColor, endColor, gPaint.isCyclic() );
            // The world transform is restored to the plain current transform after the rotated
            // gradient.
            getTransform().getMatrix( matrix );
            encoder.setWorldTransform( matrix );
        } else {
            BaseUtils.error( "Gradient paint expected instead of " + pt.getClass() );
            return false;
        }
        return true;
    }

    private void drawGradientParams( Shape boxShape, Point2D pt1, Point2D pt2, Color startColor, Color endColor,
                                     boolean cyclic )
    {
        // The direction is found again from the points themselves. When neither axis matches, the
        // fill mode is vertical.
        final boolean doVerticalGradient = Math.abs( pt1.getX() - pt2.getX() ) < MAX_ERR;
        final boolean doHorizontalGradient = Math.abs( pt1.getY() - pt2.getY() ) < MAX_ERR;
        final int fillMode = doHorizontalGradient ? GRADIENT_FILL_RECT_H : GRADIENT_FILL_RECT_V;
        // The points and colors are swapped so that the gradient always runs left to right or top
        // to bottom, with the colors following their points.
        if( ( doHorizontalGradient && pt1.getX() > pt2.getX() )
                || doVerticalGradient && pt1.getY() > pt2.getY() )
        {
            final Point2D point = pt1;
            final Color color = startColor;
            pt1 = pt2;
            startColor = endColor;
            pt2 = point;
            endColor = color;
        }
        final int NUM_RECTS = 1;
        final int MAX_VERTEX = 2 * NUM_RECTS;
        double x0 = pt1.getX();
        double y0 = pt1.getY();
        double x1 = pt2.getX();
        double y1 = pt2.getY();
        final Rectangle shapeBoundsRect = boxShape.getBounds();
        // some corrections
        if( doHorizontalGradient ) {
            y0 = shapeBoundsRect.getMinY();
            y1 = y0 + shapeBoundsRect.getHeight();
        } else {
            x0 = shapeBoundsRect.getMinX();
            x1 = x0 + shapeBoundsRect.getWidth();
        }
        // set up gradient structure
        final int[] x = new int[MAX_VERTEX];
        final int[] y = new int[MAX_VERTEX];
        final Color[] col = new Color[MAX_VERTEX];
        final int[] indices = new int[3 * NUM_RECTS];
        int index = 0;
        // gradient only simple linear for now
        setVertexes( x, y, col, index++, x0, y0, startColor, x1, y1, endColor );
        // indices
        for( int i = 0; i < MAX_VERTEX; i++ ) {
            indices[i] = i;
        }
        Shape savedClip = null;
        // For charts, the clip is narrowed to the shape during the gradient and restored
        // afterwards. Without a clip, the default clip is restored.
        if( renderer.getIsProcessingChart() ) {
            savedClip = clipShape;
            if( savedClip == null ) {
                savedClip = getDefaultClip();
            }
            clip( boxShape );
        }
        encoder.drawGradient( shapeBoundsRect, MAX_VERTEX, NUM_RECTS, fillMode, x, y, col, indices );
        if( renderer.getIsProcessingChart() ) {
            setClip( savedClip );
        }
    }

    private void setVertexes( final int[] x, final int[] y, final Color[] col, final int index, double x1,
                              double y1, final Color color1, double x2, double y2, final Color color2 )
    {
        // Vertices are rounded to whole pixels; for example, 10.5 becomes 11.
        x[2 * index] = (int)Math.round( x1 );
        y[2 * index] = (int)Math.round( y1 );
        col[2 * index] = color1;
        x[2 * index + 1] = (int)Math.round( x2 );
        y[2 * index + 1] = (int)Math.round( y2 );
        col[2 * index + 1] = color2;
    }

    /**
     * Creates a new <code>Graphics</code> object based on the current <code>Graphics</code> object. All
     * of the attributes and rendering properties are copied to the new <code>Graphics</code>
     * instance. The new <code>Graphics</code> object can then be modified by
     * translating, clipping, etc. and used independently of the original <code>Graphics</code> object.
     * @return a newly constructed copy of the <code>Graphics</code> object.
     */
    private GraphicsRTF createClone()
    {
        GraphicsRTF clone = null;
        try {
            // A clone shares the renderer and its field values. It is given the renderer's current
            // encoder and registered separately, so each copy can be disposed on its own.
            clone = (GraphicsRTF)( clone() );
        } catch( CloneNotSupportedException ex ) {
            clone = new GraphicsRTF( renderer );
        }
        clone.encoder = renderer.getEncoder();
        renderer.saveGraphics( clone );
        return clone;
    }

    /**
     * Gets the current clipping area.
     * @return a <code>Shape</code> object representing the current clipping area, or <code>null</code> if no clipping
     * area is set.
     */
    @Override
    public Shape getClip()
    {
        // For charts and Java beans the clip is returned as stored, in device coordinates.
        // Otherwise it is mapped back through the inverse transform into user space. If the
        // transform cannot be inverted, the error is logged and null is returned.
        if( renderer.getIsProcessingChart() || renderer.getIsProcessingJavaBean() ) {
            // in (content as chart) case clip relative to chart dimension
            return clipShape;
        } else {
            Shape s = null;
            if( clipShape != null ) {
                AffineTransform saveCurrentClip = getTransform();
                if( !saveCurrentClip.isIdentity() ) {
                    try {
                        s = saveCurrentClip.createInverse().createTransformedShape( clipShape );
                    } catch( Throwable err ) {
                        BaseUtils.error( err );
                    }
                } else {
                    s = clipShape;
                }
            }
            return s;
        }
    }

    /**
     * Checks whether the current paint is a fully transparent color.
     * @return true if nothing would be painted
     */
    private boolean isColorTransparent()
    {
        final Paint pt = getPaint();
        if( ( pt instanceof Color ) && ( ( (Color)pt ).getAlpha() == 0 ) ) {
            return true;
        }
        return false;
    }

    /**
     * Sets the current clipping area to an arbitrary clip shape.
     * <p>
     * Invoking this method with <code>null</code> sets the clip to the default clip.
     * @param clip the new clip area to be set.
     * @param isDeviceCoordinates whether the clip is already in device coordinates
     * @see #getClip
     * @see #clipRect(int, int, int, int)
     */
    public void setClip( Shape clip, boolean isDeviceCoordinates )
    {
        clipShape = updateClip( clip, true, isDeviceCoordinates );
    }

    /**
     * Updates graphics to new clip area.
     * @param clip new clip area.
     * @param readRendererClip true to replace the clip, false to intersect it with the current clip
     * @param isDeviceCoordinates whether the clip is already in device coordinates
     * @return clip area in transformed coordinates.
     */
    private Shape updateClip( Shape clip, boolean readRendererClip, boolean isDeviceCoordinates )
    {
        Shape transformedClip = null;
        // Replace mode sends the new clip, or the default clip for null, to the encoder as a path.
        // Intersect mode combines it with the current clip first.
        if( readRendererClip ) {
            if( clip != null ) {
                transformedClip = isDeviceCoordinates ? clip : getTransform().createTransformedShape( clip );
            } else {
                transformedClip = getDefaultClip();
            }
            makePath( transformedClip );
            encoder.selectClip( readRendererClip );
        } else {
            Shape prevClipShape = getClip();
            // For charts and Java beans, the intersection is taken in device space. Otherwise it
            // is taken in user space and then transformed; a null clip without a previous clip
            // there selects nothing.
            if( renderer.getIsProcessingChart() || renderer.getIsProcessingJavaBean() ) {
                // in (content as chart) case clip relative to chart dimension
                Shape resultClip = null;
                if( clip != null ) {
                    if( isDeviceCoordinates ) {
                        resultClip = clip;
                    } else {
                        resultClip = getTransform().createTransformedShape( clip );
                    }
                } else {
                    resultClip = getDefaultClip();
                }
                transformedClip = ( prevClipShape == null ) ? resultClip : intersectShapes( prevClipShape, resultClip );
            } else {
                Shape resultClip = ( prevClipShape == null ) ? clip : intersectShapes( prevClipShape, clip );
                transformedClip = getTransform().createTransformedShape( resultClip );
            }
            if( transformedClip != null ) {
                makePath( transformedClip );
                encoder.selectClip( true );
            }
        }
        // The changed flag is cleared after every clip update, even if no clip was sent.
        resetClipChanged();
        return transformedClip;
    }

    /**
     * Returns an {@link Area} which is the intersection of the specified shapes.
     * @param oldShape the first shape
     * @param newShape the second shape
     * @return the intersection of the specified shapes.
     */
    static Area intersectShapes( Shape oldShape, Shape newShape )
    {
        // The result is an Area even when a shape is a plain rectangle. Both inputs must be
        // non-null.
        Area areaOld = new Area( oldShape );
        areaOld.intersect( new Area( newShape ) );
        return areaOld;
    }

    /**
     * @see com.inet.report.GraphicsBase#isSupportLocalCoordinates()
     */
    @Override
    public boolean isSupportLocalCoordinates()
    {
        return true;
    }

}
