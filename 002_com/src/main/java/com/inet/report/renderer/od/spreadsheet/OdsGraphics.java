/*
 * Records Java2D drawing calls as spreadsheet drawing elements instead of pixels: each shape,
 * string or image becomes a shape, text or image element added to the DrawingContainer. Each
 * element's style is built and registered through the shared XmlWriter. Every element is placed
 * using the current user transform followed by a translation to the container's offset. Most
 * overloads reduce to draw, fill, drawText or drawImageBytes, so styling and placement are decided
 * in those few methods. Copies made by create share the same container and writer, so output from
 * all of them lands in one place.
 */
package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.BaseGraphics2D;
import com.inet.report.ImageTools;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

class OdsGraphics extends BaseGraphics2D implements Cloneable {

    /**
     * Selects which kind of style createShapeStyle builds; FILL also marks a generic path as
     * filled.
     */
    enum DrawOp {
        DRAW, FILL, DRAW_IMAGE, WRITE_TEXT
    }

    private DrawingContainer canvas;

    private XmlWriter writer;

    /**
     * A translation by the container's offset, converted with ConvertUtils.convertLength; it is
     * applied after the user transform, which shifts every element into the container's position.
     */
    private AffineTransform baseTransform;

    OdsGraphics( XmlWriter writer, DrawingContainer canvas ) {
        this.writer = writer;
        this.canvas = canvas;
        baseTransform = AffineTransform.getTranslateInstance( com.inet.report.renderer.od.ConvertUtils.convertLength( canvas.getOffsetX() ),
                com.inet.report.renderer.od.ConvertUtils.convertLength( canvas.getOffsetY() ) );
    }

    /**
     * A copy shares the container, writer and offset transform with this instance, so drawing on
     * it adds elements to the same container; only the user clip is set explicitly. Any failure is
     * rethrown as a RuntimeException carrying the message text.
     */
    @Override
    public Graphics create() {
        try {
            OdsGraphics result = (OdsGraphics) super.clone();
            result.canvas = this.canvas;
            result.writer = this.writer;
            result.baseTransform = this.baseTransform;
            result.setUserClip( this.getUserClip() );
            return result;
        } catch( Exception ex ) {
            throw new RuntimeException( ex.toString() );
        }
    }

    /**
     * Does nothing, because elements are added to the container as soon as they are drawn.
     */
    @Override
    public void dispose() {
    }

    /**
     * Builds the style from the untransformed shape, then maps the shape into container
     * coordinates and picks an element type by the shape's runtime class.
     */
    private void drawShape( Shape shape, DrawOp op ) {
        ShapeStyle style = createShapeStyle( shape, op );

        //apply transformation
        AffineTransform transform = getTransform();
        // preConcatenate places the offset after the user transform: with a user translation of
        // (10, 0) and a converted offset of (5, 5), the point (0, 0) lands at (15, 5).
        transform.preConcatenate( baseTransform );
        // createTransformedShape returns a general path, so once the combined transform is not the
        // identity (including any non-zero container offset), every shape reaches the PathShape
        // branch below; the specific branches apply only to untransformed shapes.
        if( !transform.isIdentity() ) {
            shape = transform.createTransformedShape( shape );
        }

        Rectangle2D shapeBounds = shape.getBounds2D();
        if( shape instanceof Line2D ) {
            Line2D line = (Line2D) shape;
            canvas.addElement( new LineShape( writer, style, line, shapeBounds, null ) );
        } else if( shape instanceof Rectangle2D ) {
            Rectangle2D rect = (Rectangle2D) shape;
            canvas.addElement( new RectShape( writer, style, rect, shapeBounds, null ) );
        } else if( shape instanceof RoundRectangle2D ) {
            RoundRectangle2D roundRect = (RoundRectangle2D) shape;
            canvas.addElement( new RoundRectShape( writer, style, roundRect, shapeBounds, null ) );
        } else if( shape instanceof Ellipse2D ) {
            Ellipse2D ellipse = (Ellipse2D) shape;
            canvas.addElement( new EllipseShape( writer, style, ellipse, shapeBounds, null ) );
        } else {
            PathIterator pathIterator = shape.getPathIterator( null );
            boolean fillShape = op == DrawOp.FILL;
            canvas.addElement( new PathShape( writer, style, pathIterator, shapeBounds, null, fillShape ) );
        }
    }

    /**
     * Returns the style that a new element references, built from the current color, stroke or
     * paint; the shape is needed only to size a radial gradient.
     */
    private ShapeStyle createShapeStyle( Shape shape, DrawOp op ) {
        ShapeStyle style = null;

        if( op == DrawOp.DRAW ) {
            // The cast requires a BasicStroke, and any other Stroke implementation throws
            // ClassCastException here.
            BasicStroke stroke = (BasicStroke) getStroke();
            int color = com.inet.report.renderer.od.ConvertUtils.toRgb( getColor() );
            style = writer.createStrokeStyle( stroke.getLineWidth(), color );
        } else if( op == DrawOp.WRITE_TEXT ) {
            int color = com.inet.report.renderer.od.ConvertUtils.toRgb( getColor() );
            style = writer.createTextStyle( color );
        } else if( op == DrawOp.FILL ) {
            Paint paint = getPaint();
            // A solid Color paint takes its value from getColor(). Gradient and texture paints are
            // first registered as named resources, and the fill style refers to them by the
            // registered name.
            if( paint instanceof Color ) {
                int color = com.inet.report.renderer.od.ConvertUtils.toRgb( getColor() );
                style = writer.createFillStyle( color );
            } else if( paint instanceof GradientPaint || paint instanceof LinearGradientPaint ) {
                LinearGradientResource gradResource = writer.createLinearGradient( paint );
                NamedRef ref = writer.registerLinearGradient( gradResource );
                style = writer.createGradientFillStyle( ref.getName() );
            } else if( paint instanceof RadialGradientPaint ) {
                RadialGradientPaint radialPaint = (RadialGradientPaint) paint;
                // These are the bounds of the shape before the user and offset transforms, because
                // drawShape calls this method before transforming.
                Rectangle2D shapeBounds = shape.getBounds2D();
                RadialGradientResource radialResource = writer.createRadialGradient( radialPaint, shapeBounds );
                NamedRef ref = writer.registerRadialGradient( radialResource );
                style = writer.createGradientFillStyle( ref.getName() );
            } else if( paint instanceof TexturePaint ) {
                TexturePaint texturePaint = (TexturePaint) paint;
                TexturePatternResource textureResource = writer.createTexturePattern( texturePaint );
                NamedRef ref = writer.registerTexturePattern( textureResource );
                style = writer.createTextureFillStyle( ref.getName() );
            } else {
                // Any other Paint, including custom implementations, aborts the fill with
                // UnsupportedOperationException.
                throw new UnsupportedOperationException( "Paint " + paint + " is not implemented!" );
            }
        } else if( op == DrawOp.DRAW_IMAGE ) {
            style = writer.createImageStyle();
        }

        // The instance returned by registerStyle is the one used, not the one created above.
        style = writer.registerStyle( style );
        return style;
    }

    @Override
    public void draw( Shape shape ) {
        drawShape( shape, DrawOp.DRAW );
    }

    @Override
    public void fill( Shape shape ) {
        drawShape( shape, DrawOp.FILL );
    }

    /**
     * Unlike shapes, text keeps its user-space bounds and receives the combined transform as a
     * separate argument, which both the text element and the font size use.
     */
    private void drawText( String text, float x, float y ) {
        FontRef fontRef = createFontRef();
        ShapeStyle style = createShapeStyle( null, DrawOp.WRITE_TEXT );

        Font font = getFont();
        Rectangle2D bounds = computeTextBounds( font, text, x, y );
        AffineTransform transform = getTransform();
        transform.preConcatenate( baseTransform );

        FontStyle fontStyle = createFontStyle( transform );
        TextElement textElement = writer.createTextElement( style, fontRef.getName(), fontStyle.getName(), text, bounds, transform );
        canvas.addElement( textElement );
    }

    @Override
    public void drawString( String str, float x, float y ) {
        drawText( str, x, y );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float) x, (float) y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        throw new IllegalArgumentException( "Currently not supported!" );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float) x, (float) y );
    }

    /**
     * Estimates the box from the font metrics. For text measuring 100 wide in a 12-point font
     * drawn at (10, 50), the result is x 10, y 39, width 110, height 12, so the box bottom ends
     * one unit below the baseline.
     */
    private Rectangle2D computeTextBounds( Font font, String text, float x, float y ) {
        //estimated text box, widened by 10 percent
        FontMetrics gr = getFontMetrics( font );
        float width = gr.stringWidth( text ) * 1.1f;
        float height = font.getSize2D();
        return new Rectangle2D.Float( x, (y - height) + 1, width, height );
    }

    /**
     * Builds and registers a font style from the current font and color, with the point size
     * scaled by the given transform.
     */
    private FontStyle createFontStyle( AffineTransform transform ) {

        Font font = getFont();
        Color color = getColor();

        boolean underline = false;
        boolean strikethrough = false;
        // Underline and strikethrough count as on only when the attribute holds its "on" value.
        Map attributes = font.getAttributes();
        if( TextAttribute.UNDERLINE_ON.equals( attributes.get( TextAttribute.UNDERLINE ) ) ) {
            underline = true;
        }

        if( TextAttribute.STRIKETHROUGH_ON.equals( attributes.get( TextAttribute.STRIKETHROUGH ) ) ) {
            strikethrough = true;
        }

        //scale the font to reflect the current transformation
        float scale = (float) Math.min( Math.hypot( transform.getScaleX(), transform.getShearY() ),
                                        Math.hypot( transform.getShearX(), transform.getScaleY() ) );

        // The scale is the smaller of the lengths of the transform's two column vectors. A scale
        // of 2 by 3 gives 2, so a 10-point font is passed to convertFontSize as 20 points; a pure
        // rotation keeps both lengths at 1 and leaves the size unchanged.
        FontStyle fontStyle = writer.createFontStyle( font.getName(), com.inet.report.renderer.od.ConvertUtils.convertFontSize( font.getSize2D() * scale ),
                com.inet.report.renderer.od.ConvertUtils.toRgb( color ), font.isBold(), font.isItalic(), underline, strikethrough );

        fontStyle = writer.registerFontStyle( fontStyle );

        return fontStyle;
    }

    /**
     * Creates a font reference and returns the instance registered with the writer, whose name the
     * text and image elements use.
     */
    private FontRef createFontRef() {
        FontRef fontRef = writer.createFontRef();
        return writer.registerFontRef( fontRef );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        Shape shape = new Line2D.Float( x1, y1, x2, y2 );
        draw( shape );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        Shape shape = new Ellipse2D.Float( x, y, width, height );
        draw( shape );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        Shape shape = new Ellipse2D.Float( x, y, width, height );
        fill( shape );
    }

    @Override
    public void drawRect( int x, int y, int width, int height ) {
        Shape shape = new Rectangle2D.Float( x, y, width, height );
        draw( shape );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        Shape shape = new Rectangle2D.Float( x, y, width, height );
        fill( shape );
    }

    /**
     * drawArc uses an open arc while fillArc uses a pie, so a filled arc is closed through its
     * centre.
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        Shape shape = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN );
        draw( shape );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        Shape shape = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE );
        fill( shape );
    }

    /**
     * Reads only the first nPoints entries: shorter arrays throw ArrayIndexOutOfBoundsException,
     * and an nPoints of 0 or less gives an empty polygon.
     */
    private static Polygon createPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        //get the points for the polygon
        Polygon polygon = new Polygon();
        for( int i = 0; i < nPoints; i++ ) {
            polygon.addPoint( xPoints[i], yPoints[i] );
        }
        return polygon;
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        Polygon polygon = createPolygon( xPoints, yPoints, nPoints );
        draw( polygon );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        Polygon polygon = createPolygon( xPoints, yPoints, nPoints );
        fill( polygon );
    }

    /**
     * Fewer than two points draws nothing; otherwise the points are joined into one path that
     * reaches the path branch of drawShape and is stroked, not filled.
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        if( nPoints >= 2 ) {
            //get the points for the polygon line
            GeneralPath path = new GeneralPath();
            path.moveTo( xPoints[0], yPoints[0] );
            for( int i = 1; i < nPoints; i++ ) {
                path.lineTo( xPoints[i], yPoints[i] );
            }
            path.clone();
            draw( path );
        }
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        Shape shape = new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight );
        draw( shape );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        RoundRectangle2D rect = new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight );
        fill( rect );
    }

    /**
     * Both transform hooks do nothing, because the transform is read with getTransform at each
     * drawing call instead of being tracked here.
     */
    @Override
    protected void onSetTransform( AffineTransform transform ) {
    }

    @Override
    protected void onConcatenateTransform( AffineTransform transform ) {
    }

    /**
     * Glyphs are filled as outline shapes, so they become path elements in the current paint
     * rather than text elements.
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        Shape outline = g.getOutline( x, y );
        fill( outline );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        throw new IllegalArgumentException( "Currently not supported!" );
    }

    /**
     * Draws the optional background as a separate filled rectangle in bgcolor and restores the
     * previous color afterwards. It then adds one image element whose bounds stay in user space
     * and whose placement comes from the combined transform.
     */
    boolean drawImageBytes( byte[] imageData, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        if( bgcolor != null ) {
            Color color = getColor();
            setColor( bgcolor );
            fillRect( x, y, width, height );
            setColor( color );
        }

        FontRef fontRef = createFontRef();
        ShapeStyle style = createShapeStyle( null, DrawOp.DRAW_IMAGE );
        Rectangle bounds = new Rectangle( x, y, width, height );
        AffineTransform transform = getTransform();
        transform.preConcatenate( baseTransform );
        ImageElement imageElement = writer.createImageElement( style, fontRef.getName(), imageData, bounds, transform, null );
        canvas.addElement( imageElement );
        return false;
    }

    boolean drawImageWithColor( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        // The AWT image is encoded into bytes with ImageEncoder before it reaches drawImageBytes.
        byte[] imgBuffer = ImageEncoder.encodeImage( img );
        return drawImageBytes( imgBuffer, x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawImageWithColor( img, x, y, width, height, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return drawImageWithColor( img, x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        // The image's own width and height, queried with ImageUtils.OBSERVER, become the
        // destination size.
        int iw = img.getWidth( ImageUtils.OBSERVER );
        int ih = img.getHeight( ImageUtils.OBSERVER );
        return drawImage( img, x, y, iw, ih, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        // The last two crop arguments are the distances from sx2 and sy2 to the right and bottom
        // edges: a 100 by 80 image with sx2 70 and sy2 60 gives 30 and 20. The destination size is
        // the corner difference, so dx1 10 and dx2 50 give a width of 40.
        img = ImageTools.crop( img, sx1, sy1, img.getWidth( ImageUtils.OBSERVER ) - sx2, img.getHeight( ImageUtils.OBSERVER ) - sy2 );
        return drawImage( img, dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    /**
     * Applies xform on top of the current transform for this one call, draws at the origin, and
     * restores the saved transform afterwards so that later drawing is unaffected.
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        AffineTransform origTransform = getTransform();
        transform( xform );
        boolean result = drawImage( img, 0, 0, obs );
        setTransform( origTransform );
        return result;
    }

    /**
     * Encodes the buffered image directly and draws it at its natural pixel size at (x, y).
     */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] imgBuffer = ImageEncoder.encodeRenderedImage( img );
        drawImageBytes( imgBuffer, x, y, w, h, null, null );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        int w = img.getWidth( ImageUtils.OBSERVER );
        int h = img.getHeight( ImageUtils.OBSERVER );
        return drawImage( img, x, y, w, h, observer );
    }

    /**
     * Uses the same save, concatenate and restore pattern as drawImage with a transform, but
     * encodes the image as a RenderedImage.
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        AffineTransform origTransform = getTransform();
        transform( xform );
        byte[] imgBuffer = ImageEncoder.encodeRenderedImage( img );
        int w = img.getWidth();
        int h = img.getHeight();
        drawImageBytes( imgBuffer, 0, 0, w, h, null, null );
        setTransform( origTransform );
    }

    /**
     * Renders the image at its default size and resolution, then passes the result to
     * drawRenderedImage.
     */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        RenderedImage renderedImage = img.createDefaultRendering();
        drawRenderedImage( renderedImage, xform );
    }
}
