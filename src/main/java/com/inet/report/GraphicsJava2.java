/*
 * Records Graphics2D drawing calls as a binary token stream in the renderer's section buffer, so
 * no pixels are drawn here. Each drawing method first passes this object's graphics id to the
 * renderer, then the current color or fill color, and then writes a token number and its payload.
 * Most payloads carry a length that is inserted in front of them once they are written.
 * Sub-graphics from create() get ascending ids from a counter held by the renderer. The first
 * child of the root graphics also applies a 15x scale plus the report margins, which the clip and
 * text-width code later relies on.
 */
package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.report.config.font.FontPool;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.util.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Not a real Graphics2D just for the use in the server. That means some parts
 * may be not implemented but all is what we need
 */
@SuppressWarnings("serial")
final class GraphicsJava2 extends GraphicsBase {

    /**
     * Shared with every clone made by create(); its counters, current id, font table and output
     * stream are what tie all graphics of one report together.
     */
    private final RendererJava2 renderer;

    /**
     * Cached metrics for the current font; setFont clears it and getFontMetrics fills it lazily.
     */
    private FontMetrics fontMetrics;

    /**
     * Position in out just after the last token number, where endToken inserts the payload length;
     * only one length-prefixed token can be open at a time.
     */
    private int tokenStart;

    /**
     * Set only in a graphics created directly from the root (id 0): a 15x scale plus the left and
     * top margin translation, which is used again when the clip is computed.
     */
    private AffineTransform deviceTransform;

    // the graphics id, -1 if disposed, 0 if root
    private int graphicsID;

    /**
     * Current color as converted by ColorUtils.toCcColor; handed to the renderer before each draw
     * or fill instead of the Color object.
     */
    private int colorValue;

    /**
     * Non-null only while the current paint is a GradientPaint; it goes to the renderer together
     * with colorValue.
     */
    private GradientPaint gradientPaint;

    /**
     * Taken from the renderer's outSec once, at construction, and kept for every token this object
     * writes.
     */
    private MemoryStream out;

    GraphicsJava2( RendererJava2 j_Renderer ) {
        renderer = j_Renderer;
        out = renderer.outSec;
    }

    /**
     * Writes the token number and remembers where its payload starts; every call must be matched
     * by endToken before the next startToken, since tokenStart holds just one position.
     */
    private final void startToken( int token ) {
        out.writeUTF8Int( token );
        tokenStart = out.size();
    }

    /**
     * Inserts the payload size at tokenStart, so the stream reads token, length, payload. For
     * example, a payload of two one-byte ints gives a length of 2 placed right after the token
     * number.
     */
    private final void endToken() {
        out.insertUTF8Int( tokenStart, out.size() - tokenStart );
    }

    /**
     * Both offsets are zero, so every coordinate that adds them is written unchanged.
     */
    private final int getXOffset() {
        return 0;
    }

    private final int getYOffset() {
        return 0;
    }

    @Override
    public final void setColor( Color color ) {

        super.setColor( color );
        // Kept in renderer form so later draw calls do not have to convert the Color again.
        colorValue = ColorUtils.toCcColor( color );
    }

    @Override
    public void setPaint( Paint paint ) {
        super.setPaint( paint );
        // A gradient replaces any earlier gradient; a plain Color clears it and is accepted
        // silently, while any other Paint class is reported through notSupported.
        if( paint instanceof GradientPaint ) {
            gradientPaint = (GradientPaint)paint;
        } else {
            gradientPaint = null;
            if( paint instanceof Color ) {
                return;
            }
            notSupported( "setPaint(" + paint.getClass().getName() + ")" );
        }

    }

    @Override
    public final void setComposite( Composite comp ) {
        // Skips writing a token when the new composite equals the current one, so repeated
        // identical calls do not grow the stream.
        if( comp.equals( getComposite() ) ) {
            return;
        }
        super.setComposite( comp );
        if( comp instanceof AlphaComposite ) {
            AlphaComposite al = (AlphaComposite)comp;
            // Payload is the Porter-Duff rule number followed by the alpha as a float; only
            // AlphaComposite can be sent.
            startToken( 109 ); // composite
            out.writeUTF8Int( al.getRule() );
            out.writeFloat( al.getAlpha() );
            endToken();
        } else {
            notSupported( "Composite class:" + comp.getClass().getName() );
        }
    }

    @Override
    public final void setStroke( Stroke stroke ) {
        // Only BasicStroke writes a token; any other stroke is stored in the base class without
        // notice.
        super.setStroke( stroke );
        int count = -1;
        if( stroke instanceof BasicStroke ) {
            BasicStroke st = (BasicStroke)stroke;
            renderer.refreshGraphics( graphicsID, out );
            startToken( 108 ); // stroke
            out.writeFloat( st.getLineWidth() );
            out.writeUTF8Int( st.getEndCap() );
            out.writeUTF8Int( st.getLineJoin() );
            out.writeFloat( st.getMiterLimit() );
            float[] dash = st.getDashArray();
            // A null dash array is sent as count -1, which also stops the loop below from reading
            // it. A dash array {4, 2} is sent as count 2 followed by the floats 4 and 2.
            if( dash == null ) {
                count = -1;
            } else {
                count = dash.length;
            }
            out.writeUTF8Int( count );
            for( int c = 0; c < count; c++ ) {
                out.writeFloat( dash[c] );
            }
            out.writeFloat( st.getDashPhase() );
            endToken();
        }

    }

    @Override
    public final void setFont( Font font ) {
        Font f = getFont();
        // A null font or one equal to the current font changes nothing, so the cached metrics stay
        // valid.
        if( font != null && !font.equals( f ) ) {
            fontMetrics = null;
            super.setFont( font );
        }
    }

    @Override
    public final FontMetrics getFontMetrics() {
        if( fontMetrics == null ) {
            Font font = getFont();
            // The metrics come from the FontPool font with the same name, style and size, not from
            // the Font object itself.
            Font fp = FontPool.getFont( font.getName(), font.getStyle(), font.getSize() );
            fontMetrics = FontPool.getFontMetrics( fp );
        }
        return fontMetrics;
    }

    @Override
    public final void drawLine( int x1, int y1, int x2, int y2 ) {
        // Each primitive follows the same order: graphics id, then color, then the token, so the
        // renderer has the right state in place before the shape is read.
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshColor( colorValue, gradientPaint, out );
        startToken( 32 ); // draw line
        int offx = getXOffset();
        int offy = getYOffset();
        out.writeUTF8Int( x1 + offx );
        out.writeUTF8Int( y1 + offy );
        out.writeUTF8Int( x2 + offx );
        out.writeUTF8Int( y2 + offy );
        endToken();
    }

    @Override
    public final void fillRect( int x, int y, int width, int height ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshFillColor( colorValue, gradientPaint, out );
        // The coordinate tokens are written without startToken; renderer.sendCoordinates is left
        // to write the rest of the record after the token number.
        out.writeUTF8Int( 35 ); // fill rect
        sendKoordinaten( x, y, width, height );
    }

    /**
     * Writes a gradient as start point, start ARGB, end point, end ARGB and a cyclic flag of 1 or
     * 0; the caller chooses the token number.
     */
    final void sendPaint( int type, GradientPaint gp ) {
        startToken( type );
        Point2D p = gp.getPoint1();
        out.writeFloat( (float)p.getX() );
        out.writeFloat( (float)p.getY() );
        out.writeInt( gp.getColor1().getRGB() );
        p = gp.getPoint2();
        out.writeFloat( (float)p.getX() );
        out.writeFloat( (float)p.getY() );
        out.writeInt( gp.getColor2().getRGB() );
        out.writeUTF8Int( gp.isCyclic() ? 1 : 0 );
        endToken();
    }

    @Override
    public final void drawRect( int x, int y, int w, int h ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshColor( colorValue, gradientPaint, out );
        out.writeUTF8Int( 33 ); // draw rect
        sendKoordinaten( x, y, w, h );
    }

    @Override
    public final void drawOval( int x, int y, int width, int height ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshColor( colorValue, gradientPaint, out );
        out.writeUTF8Int( 41 ); // draw oval
        sendKoordinaten( x, y, width, height );
    }

    @Override
    public final void fillOval( int x, int y, int width, int height ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshFillColor( colorValue, gradientPaint, out );
        out.writeUTF8Int( 42 ); // fill oval
        sendKoordinaten( x, y, width, height );
    }

    /**
     * Adds the (zero) offsets to the position only; width and height are passed unchanged.
     */
    private final void sendKoordinaten( int x, int y, int width, int height ) {
        renderer.sendCoordinates( out, x + getXOffset(), y + getYOffset(), width, height );
    }

    @Override
    public final void drawArc( int x, int y, int w, int h, int startAngle, int arcAngle ) {
        // Color is refreshed here, and the graphics id inside writeArc, before the arc token is
        // started.
        renderer.refreshColor( colorValue, gradientPaint, out );
        writeArc( 43, x, y, w, h, startAngle, arcAngle ); // draw arc
    }

    @Override
    public final void fillArc( int x, int y, int w, int h, int startAngle, int arcAngle ) {
        renderer.refreshFillColor( colorValue, gradientPaint, out );
        writeArc( 44, x, y, w, h, startAngle, arcAngle ); // fill arc
    }

    /**
     * The payload is position, size, start angle and arc angle, all in integer degrees as given by
     * the caller, with no conversion.
     */
    private final void writeArc( int token, int x, int y, int width, int height, int startAngle, int arcAngle ) {
        renderer.refreshGraphics( graphicsID, out );
        startToken( token );
        out.writeUTF8Int( x + getXOffset() );
        out.writeUTF8Int( y + getYOffset() );
        out.writeUTF8Int( width );
        out.writeUTF8Int( height );
        out.writeUTF8Int( startAngle );
        out.writeUTF8Int( arcAngle );
        endToken();
    }

    @Override
    public final void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshColor( colorValue, gradientPaint, out );
        out.writeUTF8Int( 38 ); // draw polygon
        writePolygon( xPoints, yPoints, nPoints );

    }

    /**
     * Wraps its own length around the point count and the coordinates because the token number was
     * written without startToken. With 3 points, the length covers the count plus 6 coordinates.
     */
    private final void writePolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        // do not use the byte counter because we do not know the length of
        // the Array
        int pos = out.size();
        out.writeUTF8Int( nPoints );
        int offx = getXOffset();
        int offy = getYOffset();
        for( int c = 0; c < nPoints; c++ ) {
            out.writeUTF8Int( xPoints[c] + offx );
            out.writeUTF8Int( yPoints[c] + offy );
        }
        // Inserted at pos, so the length ends up between the token number and the point count.
        out.insertUTF8Int( pos, out.size() - pos );
    }

    @Override
    public final void drawPolygon( Polygon p ) {
        drawPolygon( p.xpoints, p.ypoints, p.npoints );
    }

    @Override
    public final void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshFillColor( colorValue, gradientPaint, out );
        out.writeUTF8Int( 39 ); // fill polygon
        writePolygon( xPoints, yPoints, nPoints );
    }

    @Override
    public final void fillPolygon( Polygon p ) {
        fillPolygon( p.xpoints, p.ypoints, p.npoints );
    }

    /**
     * The glyph width is measured at 15 times the font size and divided by 15 to get a finer
     * integer result. For example, size 10 measures at 150; a width of 605 there gives 40 after
     * integer division.
     */
    @Override
    public final void drawString( String str, int x, int y ) {
        int faceID;
        int width;
        try {
            Font font = getFont();
            faceID = renderer.addFontIfNecessary( font.getName(), font.getStyle(), font.getSize() );

            int f2 = (int)( 15F * font.getSize2D() );

            width = renderer.getFontLayout( font.getName(), font.getStyle(), f2, null ).stringWidth( str ) / 15;
        } catch( ReportException re ) {
            throw new RuntimeException( re );
        }

        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshFontID( faceID, out );
        renderer.refreshColor( colorValue, gradientPaint, out );
        startToken( 31 ); // draw string
        out.writeUTF8Int( x );
        out.writeUTF8Int( y );
        // Fixed justify value 1 and bookmark id 0; the measured width is sent both as the width
        // and as the maximum width.
        out.writeUTF8Int( 1 );// Justify
        out.writeUTF8Int( 0 );// Pdfbookmark id
        out.writeUTF8Int( width );
        out.writeUTF8Int( width );// maxwidth
        out.writeStringJava2( str );
        endToken();
    }

    @Override
    public final void dispose() {
        // The root (id 0) and already disposed graphics (-1) write nothing; after the token the id
        // becomes -1, so a second dispose is a no-op.
        if( graphicsID <= 0 ) {
            return;
        }
        // TODO send also the reference counter
        renderer.refreshGraphics( graphicsID, out );
        startToken( 101 ); // dispose
        endToken();
        graphicsID = -1;
    }

    /**
     * Empty override, so finalization adds no work.
     */
    final public void finalize() {
    }

    /**
     * Writes the six matrix values in the order m00, m10, m01, m11, m02, m12, the same order as
     * AffineTransform.getMatrix.
     */
    private final void writeTransform( AffineTransform tr ) {
        out.writeDouble( tr.getScaleX() );
        out.writeDouble( tr.getShearY() );
        out.writeDouble( tr.getShearX() );
        out.writeDouble( tr.getScaleY() );
        out.writeDouble( tr.getTranslateX() );
        out.writeDouble( tr.getTranslateY() );
    }

    @Override
    final protected void setTransformImpl( AffineTransform tr ) {

        renderer.refreshGraphics( graphicsID, out );
        // Token 104 replaces the receiver's transform, while token 103 below multiplies onto it;
        // both use the same six-double payload.
        startToken( 104 ); // set transform
        writeTransform( tr );
        endToken();
    }

    @Override
    final protected void transformImpl( AffineTransform tr ) {

        renderer.refreshGraphics( graphicsID, out );
        startToken( 103 ); // transform
        writeTransform( tr );
        endToken();
    }

    @Override
    public final void setDeviceClip( Shape clip ) {

        // All three clip setters update the base class first, so that getRealClip sees the new
        // state when clipChanged sends it.
        super.setDeviceClip( clip );
        clipChanged();
    }

    @Override
    public final void setClip( Shape clip ) {

        super.setClip( clip );
        clipChanged();
    }

    @Override
    public final void clip( Shape clip ) {

        super.clip( clip );
        clipChanged();
    }

    /**
     * Moves the device clip into device space with deviceTransform and then back through the
     * inverse of the current transform, and intersects it with the user clip if one is set. It
     * returns null when that transform cannot be inverted.
     */
    protected final Shape getRealClip() {

        java.awt.geom.Area a1 = new java.awt.geom.Area( getDeviceClip() );
        try {
            a1.transform( deviceTransform );
            // super.getTransform() could be null in this moment
            a1.transform( getInternalTransform().createInverse() );
        } catch( NoninvertibleTransformException notex ) {
            BaseUtils.printStackTrace( notex );
            return null;
        }
        Shape clip = getClip();
        if( clip != null ) {
            java.awt.geom.Area a2 = new java.awt.geom.Area( clip );
            a1.intersect( a2 );
        }
        return a1;
    }

    private final void clipChanged() {

        // A null clip (non-invertible transform) sends no clip token at all, so the receiver keeps
        // its previous clip.
        Shape clip = getRealClip();
        if( clip != null ) {
            renderer.refreshGraphics( graphicsID, out );
            startToken( 105 ); // clip changed

            writeShape( clip );
            endToken();
        }
    }

    /**
     * Encodes the winding rule, then each segment as its type and 0, 2, 4 or 6 floats for close,
     * move/line, quad and cubic, and ends with -1 as the terminator. A segment type outside those
     * five throws.
     */
    private final void writeShape( Shape shape ) {

        PathIterator pi = shape.getPathIterator( null );
        int wr = pi.getWindingRule();
        out.writeUTF8Int( wr );

        float[] coords = new float[6];
        while( !pi.isDone() ) {
            int type = pi.currentSegment( coords );
            out.writeUTF8Int( type );
            switch( type ) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    out.writeFloat( coords[0] );
                    out.writeFloat( coords[1] );
                    break;
                case PathIterator.SEG_QUADTO: {
                    out.writeFloat( coords[0] );
                    out.writeFloat( coords[1] );
                    out.writeFloat( coords[2] );
                    out.writeFloat( coords[3] );
                    break;
                }
                case PathIterator.SEG_CUBICTO: {
                    out.writeFloat( coords[0] );
                    out.writeFloat( coords[1] );
                    out.writeFloat( coords[2] );
                    out.writeFloat( coords[3] );
                    out.writeFloat( coords[4] );
                    out.writeFloat( coords[5] );
                    break;
                }
                case PathIterator.SEG_CLOSE:
                    break;
                default:
                    throw new RuntimeException( "Unknown Shape Segment type:" + type );
            }
            pi.next();
        }
        out.writeUTF8Int( -1 );
    }

    @Override
    public final void draw( Shape s ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshColor( colorValue, gradientPaint, out );
        startToken( 106 ); // draw shape
        writeShape( s );
        endToken();
    }

    @Override
    public final void fill( Shape s ) {
        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshFillColor( colorValue, gradientPaint, out );
        startToken( 107 ); // fill shape
        writeShape( s );
        endToken();

    }

    @Override
    public final void drawGlyphVector( GlyphVector g, float x, float y ) {
        // Text given as glyphs is sent as a filled outline at x, y, so it uses the fill color and
        // not a font id.
        Shape shape = g.getOutline( x, y );
        fill( shape );
    }

    @Override
    public final void drawString( String str, float x, float y ) {
        // The float position is cast, which truncates toward zero: 3.7 becomes 3 and -1.5 becomes
        // -1.
        drawString( str, (int)x, (int)y );
    }

    @Override
    public final void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        drawString( iterator, (int)x, (int)y );

    }

    @Override
    public final void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        notSupported( "drawString with AttributedCharacterIterator" );
    }

    @Override
    public final void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // The transform is saved, xform applied, the image drawn at 0,0 and the saved transform
        // restored, so the image is placed entirely by xform.
        AffineTransform tr = getTransform();
        transform( xform );
        // we map the image to 0,0
        int x = 0;
        int y = 0;
        // Every image is sent as PNG bytes with type value 1 on each path in this class.
        byte[] image = PNGEncoder.getPNGImageData( img );
        int width = img.getWidth();
        int height = img.getHeight();
        drawImage( image, x, y, width, height, 1 );
        setTransform( tr );
    }

    @Override
    public final void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    @Override
    public final void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // The BufferedImageOp is not applied; the image is encoded as it is.
        byte[] image = PNGEncoder.getPNGImageData( (RenderedImage)img );
        drawImage( image, x, y, img.getWidth(), img.getHeight(), 1 );

    }

    @Override
    public final boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        // TODO test or use drawRenderedImage
        AffineTransform tr = getTransform();
        transform( xform );
        drawImage( img, 0, 0, obs );
        setTransform( tr );
        return true;
    }

    @Override
    public final void copyArea( int x, int y, int width, int height, int dx, int dy ) {

        notSupported( "copyArea" );
    }

    @Override
    public final void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {

        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshColor( colorValue, gradientPaint, out );
        startToken( 46 ); // draw round rect
        out.writeUTF8Int( x );
        out.writeUTF8Int( y );
        out.writeUTF8Int( width );
        out.writeUTF8Int( height );
        out.writeUTF8Int( arcWidth );
        out.writeUTF8Int( arcHeight );
        endToken();
    }

    @Override
    public final void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {

        renderer.refreshGraphics( graphicsID, out );
        renderer.refreshFillColor( colorValue, gradientPaint, out );
        startToken( 47 ); // fill round rect
        out.writeUTF8Int( x );
        out.writeUTF8Int( y );
        out.writeUTF8Int( width );
        out.writeUTF8Int( height );
        out.writeUTF8Int( arcWidth );
        out.writeUTF8Int( arcHeight );
        endToken();
    }

    @Override
    public final void drawPolyline( int xPoints[], int yPoints[], int nPoints ) {
        notSupported( "drawPolyline" );
    }

    @Override
    public final Graphics2D create() {

        try {
            // render commands to byte array, no flush needed
            renderer.refreshGraphics( graphicsID, out );
            GraphicsJava2 g = (GraphicsJava2)super.clone();
            // The clone still holds this object's field values until createInit gives it a new id.
            g.createInit( this );
            return g;
        } catch( CloneNotSupportedException ex ) {
            BaseUtils.printStackTrace( ex );
        }

        // Reached only when cloning fails, after the stack trace has been printed.
        return null;
    }

    private void createInit( GraphicsJava2 gParent ) {
        // Takes the next number from the renderer's shared counter. For example, a count of 3
        // gives id 4, and the counter and current id both become 4.
        int graphicsID = renderer.getGraphicsCount();
        graphicsID++;
        this.graphicsID = graphicsID;
        renderer.setGraphicsCount( graphicsID );
        renderer.setCurrentGraphicsID( graphicsID );
        startToken( 100 ); // create
        out.writeUTF8Int( this.graphicsID );
        endToken();

        // Only a direct child of the root gets the 15x scale and margin offset; deeper children
        // keep the transform they inherit from their parent.
        if( gParent.graphicsID == 0 ) {
            deviceTransform = new AffineTransform( 15F, 0F, 0F, 15F, renderer.getReportProperties().getMarginLeft(),
                                                   renderer.getReportProperties().getMarginTop() );
            transform( deviceTransform );
        }
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, ImageObserver observer ) {

        byte[] image = PNGEncoder.getPNGImageData( img );
        drawImage( image, x, y, img.getWidth( observer ), img.getHeight( observer ), 1 );

        return true;
    }

    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer ) {

        // The last two crop arguments are the distances from sx2 and sy2 to the right and bottom
        // edges. For example, width 100 with sx2 80 gives 20.
        Image image =
            PicturePropertiesUtils.cropImage( img, sx1, sy1, img.getWidth( observer ) - sx2,
                                              img.getHeight( observer ) - sy2 );
        // we cut the image from sx1 to sxx2
        return drawImage( image, dx1, dy1, dx2 - dx1, dy2 - dy1, observer );
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {

        byte[] image = PNGEncoder.getPNGImageData( img );
        drawImage( image, x, y, width, height, 1 );
        return true;
    }

    @Override
    public final boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer ) {

        // The background color is swapped in only for the fill and then restored. Any gradient
        // paint stays set and is passed to the fill as usual.
        int colorBack = this.colorValue;
        this.colorValue = ColorUtils.toCcColor( bgcolor );
        fill( new Rectangle( dx1, dy1, dx2 - dx1, dy2 - dy1 ) );
        this.colorValue = colorBack;
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {

        int colorBack = this.colorValue;
        this.colorValue = ColorUtils.toCcColor( bgcolor );
        fill( new Rectangle( x, y, width, height ) );
        this.colorValue = colorBack;

        byte[] image = PNGEncoder.getPNGImageData( img );
        drawImage( image, x, y, width, height, 1 );

        return true;
    }

    @Override
    public final boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        // Uses the image's own size, read through the observer, as the target size.
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
    }

    final void drawImage( byte[] image, int x, int y, int width, int height, int type ) {
        // The graphics id is sent even when the size is empty; a width or height of zero or below
        // writes no image token.
        renderer.refreshGraphics( graphicsID, out );
        if( width <= 0 || height <= 0 ) {
            return;
        }
        startToken( 36 ); // draw image
        out.writeUTF8Int( x );
        out.writeUTF8Int( y );
        out.writeUTF8Int( width );
        out.writeUTF8Int( height );
        // Four zero ints come before the type; then the PNG length and the raw bytes, all inside
        // one length-prefixed token.
        out.writeUTF8Int( 0 );
        out.writeUTF8Int( 0 );
        out.writeUTF8Int( 0 );
        out.writeUTF8Int( 0 );
        out.writeUTF8Int( type );
        out.writeUTF8Int( image.length );
        out.write( image );
        endToken();
    }
}
