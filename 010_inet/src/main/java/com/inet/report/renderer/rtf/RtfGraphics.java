/*
 * Renders Java2D drawing calls as vector path, text and clip records on the EMF encoder of the RTF
 * layout writer. The constructor turns the drawing area from twips into a pixel origin, installs a
 * translation to that origin and uses the area as the device clip. Draw, fill and clip calls
 * transform each shape, and appendShapePath subtracts the origin again so the encoder gets
 * coordinates relative to the drawing area. Before each stroke, fill or text, applyPaint sends any
 * changed paint or stroke to the encoder. Auto flush is switched off at construction, and dispose
 * flushes the encoder once through the writer together with the origin.
 */
package com.inet.report.renderer.rtf;

import com.inet.graphics.GraphicsBase;
import com.inet.report.encode.EmfEncoder;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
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
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Cloneable is what create() relies on: a copy shares the context, the writer and the origin of
 * this instance.
 */
class RtfGraphics extends GraphicsBase implements Cloneable
{
    /**
     * Source of the layout writer and of the page size used when no device clip exists; it stays
     * null for an instance built without a context.
     */
    private RtfWriteContext context;

    private RtfBaseWriter writer;

    /**
     * Encoder that every path, paint, font, clip and image call goes to; create() sets it on each
     * copy from the same writer.
     */
    private EmfEncoder encoder;

    /**
     * Pixel position of the drawing area on the page (twips divided by 15); it is subtracted from
     * every coordinate sent to the encoder and passed to flushEncoder on dispose.
     */
    private float originX;

    private float originY;

    /**
     * Starts as true so that an instance built without a context never flushes on dispose, since
     * its writer is null.
     */
    private boolean disposed = true;

    /**
     * Holds the transformed clip shape that applyClip last sent to the encoder.
     */
    private Shape lastClip;

    /**
     * Create Graphics instance. If RtfWriteContext is null then the instance stays uninitialized.
     * 
     * @param x The left coordinate of the drawing area in TWIPS
     * @param y the top coordinate of the drawing area in TWIPS
     * @param width The width of the drawing area in TWIPS
     * @param height The height of the drawing area in TWIPS
     * @param context RtfWriteContext
     */
    RtfGraphics( int x, int y, int width, int height, RtfWriteContext context )
    {
        // Without a context the instance keeps its null writer and encoder, so only dispose, which
        // returns early, can be called on it.
        if( context == null )
            return;

        this.context = context;
        writer = context.getLayoutWriter();
        encoder = writer.getEncoder();

        // With auto flush off, drawing output is held in the encoder until dispose calls
        // flushEncoder.
        encoder.setAutoFlush( false );

        disposed = false;

        // translate co-ordinates.
        // x is converter to pixels
        originX = x / 15;
        // y is converter to pixels
        originY = y / 15;

        // The translation makes user coordinates page based: a point drawn at (0,0) maps to
        // (originX, originY), which appendShapePath later subtracts back out. For example x = 1500
        // twips gives originX = 100, because the integer division truncates before the value
        // becomes a float.
        AffineTransform transform = new AffineTransform();
        transform.translate( originX, originY );
        super.setTransform( transform );
        // Set graphics clip area.
        // width is converter to pixels
        // heights is converter to pixels
        super.setDeviceClip( new Rectangle2D.Double( originX, originY, width / 15d, height / 15d ) );
    }

    @Override
    public Graphics create()
    {
        try
        {
            // The clone copies the disposed flag, so a copy made from a live instance will also
            // call flushEncoder when it is disposed.
            RtfGraphics rtfGraphics = (RtfGraphics)clone();
            EmfEncoder encoder = writer.getEncoder();
            rtfGraphics.encoder = encoder;
            return rtfGraphics;
        }
        catch( Exception ex )
        {
            throw new RuntimeException( ex.toString() );
        }
    }

    @Override
    public void dispose()
    {
        // The transform is reset even on a repeated call; only the first call on a live instance
        // reaches flushEncoder.
        super.setTransform( new AffineTransform() );

        if( disposed )
            return;
        disposed = true;
        // Passes the origin so the writer can place the buffered drawing at the area's position on
        // the page.
        writer.flushEncoder( context, originX, originY );
    }

    @Override
    public void setClip( Shape clip )
    {
        // Replaces the encoder clip: the new shape (or the default area when it is null) is
        // transformed and sent with clipToPath(true).
        super.setClip( clip );
        lastClip = applyClip( clip, true, false );
    }

    @Override
    public void clip( Shape s )
    {
        // Narrows the clip: applyClip intersects the current clip with s and sends the
        // intersection to the encoder as a replacement clip.
        super.clip( s );
        lastClip = applyClip( s, false, false );
    }

    /**
     * Does nothing; the transform is applied explicitly when drawing.
     * 
     * @see com.inet.graphics.GraphicsBase#setTransformImpl(java.awt.geom.AffineTransform)
     */
    @Override
    protected void setTransformImpl( AffineTransform transform )
    {
    }

    /**
     * Does nothing; the transform is applied explicitly when drawing.
     * 
     * @see com.inet.graphics.GraphicsBase#transformImpl(java.awt.geom.AffineTransform)
     */
    @Override
    protected void transformImpl( AffineTransform tx )
    {
    }

    @Override
    public void drawGlyphVector( GlyphVector gv, float x, float y )
    {
        // Text drawn as a glyph vector becomes a filled outline path, so it goes through the
        // transparency, winding and paint handling of fill.
        Shape shapes = gv.getOutline( x, y );
        fill( shapes );
    }

    @Override
    public void drawString( String str, int x, int y )
    {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void drawString( String str, float x, float y )
    {
        // Without font metrics the ascent is 0, so the string is placed with its top at y instead
        // of being raised by the ascent.
        FontMetrics metrics = getFontMetrics();
        int ascent = metrics != null ? metrics.getAscent() : 0;
        // The descent is taken as one twentieth of the ascent, truncated: an ascent of 12 gives 0
        // and an ascent of 40 gives 2.
        int descent = ascent / 20;
        AffineTransform transform = getTransform();
        boolean transformed = !transform.isIdentity();

        if( transformed )
        {
            float translX, translY;
            double[] matrix = new double[6];
            transform.getMatrix( matrix );
            // The matrix is in getMatrix order {m00, m10, m01, m11, m02, m12}, so both values mix
            // the ascent and the descent through the scale and shear terms.
            translX = (float)( matrix[0] * ascent + matrix[1] * descent );
            translY = (float)( matrix[2] * ascent + matrix[3] * descent );
            // Pre-concatenating the negative origin, offset by the ascent terms, makes the pushed
            // matrix map straight into area-relative coordinates, so x and y below are only scaled
            // to twips.
            transform.preConcatenate( AffineTransform.getTranslateInstance( -originX - translY, -originY - translX ) );
            transform.getMatrix( matrix );
            encoder.pushTransform( matrix );
        }
        // Mode 2 sends a changed paint and, if it is a BasicStroke, a changed stroke before the
        // text is written.
        applyPaint( 2 );
        if( isFontDirty() )
            setEncoderFont( getFont() );

        int tx, ty;
        if( transformed )
        {
            // The cast comes before the multiply, so x = 12.7 gives 12 * 15 = 180 twips.
            tx = (int)x * 15;
            ty = (int)y * 15;
        }
        else
        {
            // With no transform the position is made area relative and moved from the baseline to
            // the top. For example x = 110, y = 120, origin (100,100), ascent 12, descent 0 gives
            // tx = 150 and ty = 120.
            tx = (int)( x - originX - descent ) * 15;
            ty = (int)( y - originY - ascent ) * 15;
        }
        encoder.drawString( 0, str, tx, ty );

        // Pops the matrix pushed in the transformed branch, so later drawing is not affected by
        // it.
        if( !transform.isIdentity() )
        {
            encoder.popTransform();
        }
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        throwNotSupported( "drawString with AttributedCharacterIterator" );
    }

    // Shape drawing.
    @Override
    public void draw( Shape shape )
    {
        // The shape is transformed to page space here, and appendShapePath then takes off the
        // origin; stroke and paint are sent before the path so strokePath uses them.
        shape = transformShape( shape );
        applyPaint( 0 );
        appendShapePath( shape );
        finishDraw();
    }

    @Override
    public void fill( Shape shape )
    {
        // We do not do any thing if the paint is transparent.
        if( isTransparentPaint() )
            return;

        // The winding rule is read from the untransformed shape, because an affine transform does
        // not change it.
        int rule = shape.getPathIterator( null ).getWindingRule();
        if( rule == PathIterator.WIND_NON_ZERO )
        {
            // The non-zero flag is set before painting and cleared after the path fill below, so
            // shapes with the even-odd rule keep the encoder default.
            encoder.setNonZeroWinding( true );
        }
        // Apply paint.
        int mode = applyPaint( 1 );
        // Modes 0, 1, 3 and 5 go out as path fills, and 2 is a gradient.
        switch( mode )
        {
            case 0:
            case 1:
            case 3:
            case 5:
                // Each of these modes fills the path built from the transformed shape with the
                // fill colour set by applyPaint.
                shape = transformShape( shape );
                appendShapePath( shape );
                fillPath();
                if( rule == PathIterator.WIND_NON_ZERO )
                {
                    encoder.setNonZeroWinding( false );
                }
                return;
            case 2:
                throwNotSupported( "Gradient paint in this version" );
                return;
            default:
                throwNotSupported( "Paint is not supported: " + mode );
                return;
        }
    }

    // Image drawing.
    @Override
    public void copyArea( int dx, int dy, int width, int height, int x, int y )
    {
        throwNotSupported( "copyArea(int x, int y, int width, int height, int dx, int dy)" );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        boolean noTransform = false;
        AffineTransform base = getTransform();
        AffineTransform save = null;
        // The current transform and xform are combined; only when the result differs from identity
        // is it set for the draw and the old transform restored afterwards.
        if( base.isIdentity() && xform.isIdentity() )
        {
            noTransform = true;
        }
        else
        {
            base.concatenate( xform );

            // A product can still be identity, for example when xform is the inverse of the
            // current transform, and then no transform is set.
            if( base.isIdentity() )
            {
                noTransform = true;
            }
            else
            {
                save = getTransform();
                setTransform( base );
                noTransform = false;
            }
        }

        // The image is drawn at (0,0) because xform already carries its placement.
        drawImage( img, 0, 0, null, obs );
        if( !noTransform )
            setTransform( save );
        return false;
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        if( op != null )
        {
            // The filter writes into a new compatible destination image, and that result is drawn
            // in place of the source.
            drawImage( op.filter( img, op.createCompatibleDestImage( img, img.getColorModel() ) ), x, y, null );
        }
        else
        {
            drawImage( img, x, y, null );
        }
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
        return drawImage( img, x, y, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgColor, ImageObserver observer )
    {
        // The image's own width and height, as reported to the observer, become the size of the
        // destination rectangle.
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgColor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
        return drawImage( img, x, y, width, height, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int w, int h, Color bgColor, ImageObserver observer )
    {
        // The width and height become the opposite corner (x + w, y + h), and the source corners
        // go to the encoder as 0, 0, -1, -1.
        return drawImage( img, x, y, x + w, y + h, 0, 0, -1, -1, bgColor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              ImageObserver observer )
    {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              Color bgColor, ImageObserver observer )
    {
        throwNotSupported( "drawImage in this version" );

        AffineTransform transform = getTransform();
        boolean transformed = transform != null && !transform.isIdentity();
        if( transformed )
        {
            double[] matrix = new double[6];
            transform.getMatrix( matrix );

            // As in drawString, the negative origin is put in front of the transform, so the
            // pushed matrix maps image coordinates to area-relative ones.
            transform.preConcatenate( AffineTransform.getTranslateInstance( -originX, -originY ) );
            transform.getMatrix( matrix );
            encoder.pushTransform( matrix );
        }
        else
        {
            // Without a transform the origin is subtracted directly; the compound assignment
            // truncates, so dx1 = 110 with originX = 100.0 gives 10.
            dx1 -= originX;
            dx2 -= originX;
            dy1 -= originY;
            dy2 -= originY;
        }

        // If we have a background for the image, we fill up the area.
        if( bgColor != null )
        {
            // The background is filled as a rectangle over the destination, and the caller's
            // colour is restored so later drawing is unaffected.
            Color oldColor = getColor();
            setColor( bgColor );
            fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1 );
            setColor( oldColor );
        }
        encoder.drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgColor, observer, false, false );

        if( transformed )
        {
            encoder.popTransform();
        }
        return false;
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        // The rendered image is copied into an ARGB BufferedImage so it can go through the
        // Image-based drawImage with the given transform.
        BufferedImage image = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        image.setData( img.getData() );
        drawImage( image, xform, null );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        // draw applies the paint again; by then the dirty flags are cleared, so the encoder gets
        // no second update.
        applyPaint( 0 );
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    @Override
    public void drawPolyline( int[] x, int[] y, int nPoints )
    {
        // Null arrays, fewer than two points or arrays shorter than nPoints draw nothing and raise
        // no error.
        if( x == null || y == null )
        {
            return;
        }

        if( nPoints < 2 )
        {
            return;
        }

        if( x.length < nPoints || y.length < nPoints )
            return;

        // The path is left open, unlike drawPolygon, so the last point is not joined back to the
        // first.
        GeneralPath path = new GeneralPath();
        path.moveTo( x[0], y[0] );
        for( int i = 1; i < nPoints; i++ )
        {
            path.lineTo( x[i], y[i] );
        }
        path = (GeneralPath)path.clone();
        draw( path );
    }

    @Override
    public void drawPolygon( Polygon p )
    {
        draw(p);
    }

    @Override
    public void drawPolygon( int[] x, int[] y, int nPoints )
    {
        if( x == null || y == null )
        {
            return;
        }
        // A single point is accepted here, while drawPolyline needs at least two.
        if( nPoints < 1 )
        {
            return;
        }
        if( x.length < nPoints || y.length < nPoints )
            return;
        // The Polygon's path iterator ends with a close segment, so appendShapePath joins the last
        // vertex back to the first.
        Polygon poly = new Polygon( x, y, nPoints );
        drawPolygon( poly );
    }

    /**
     * Fills a polygon defined by the specified set of points. The method has the same signature as drawPolygon but instead
     * of drawing the outlined shape this method fills it with the current paint.
     *
     * @param x the array with the X coordinates of the polygon.
     * @param y the array with the Y coordinates of the polygon.
     * @param nPoints the count of vertices of the polygon.
     */
    @Override
    public void fillPolygon( int[] x, int[] y, int nPoints )
    {
        if( x == null || y == null )
        {
            return;
        }
        if( nPoints < 1 )
        {
            return;
        }
        if( x.length < nPoints || y.length < nPoints )
            return;
        Polygon poly = new Polygon( x, y, nPoints );
        fill( poly );
    }

    /**
     * Polygon paths use the even-odd rule, so the encoder's non-zero flag stays unset for them.
     */
    @Override
    public void fillPolygon( Polygon poly )
    {
        fill(poly);
    }

    @Override
    public void drawRect( int x, int y, int width, int height )
    {
        draw( new Rectangle2D.Float( x, y, width, height ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    private void fillRoundRectPath( float x, float y, float width, float height, float arcwidth, float archeight )
    {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcwidth, archeight ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int w, int h, int arcw, int arch )
    {
        fillRoundRectPath( x, y, w, h, arcw, arch );
    }

    private void drawRoundRectPath( float x, float y, float width, float height, float arcwidth, float archeight )
    {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcwidth, archeight ) );
    }

    @Override
    public void drawRoundRect( int x, int y, int w, int h, int arcw, int arch )
    {
        drawRoundRectPath( x, y, w, h, arcw, arch );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // An OPEN arc strokes only the curve, with no chord or radii.
        Arc2D arc = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN );
        draw( arc );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // Built as a PIE arc, so filling covers the wedge back to the centre.
        Arc2D arc = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE );
        fill( arc );
    }

    @Override
    public void drawOval( int x1_pixels, int y1_pixels, int width_pixels, int height_pixels )
    {
        Ellipse2D ellipse = new Ellipse2D.Float( x1_pixels, y1_pixels, width_pixels, height_pixels );
        draw( ellipse );
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        Ellipse2D ellipse = new Ellipse2D.Float( x, y, width, height );
        fill( ellipse );
    }

    private void appendShapePath( Shape clip )
    {
        // (x1, y1) tracks the current point and (x0, y0) the start of the subpath, both before the
        // origin is subtracted; -1 only holds until the first move.
        float x1 = -1, y1 = -1, x0 = -1, y0 = -1;
        // The iterator gets no transform because callers pass shapes that are already transformed.
        PathIterator path = clip.getPathIterator( null );
        float[] coords = new float[6];
        beginPath();

        while( !path.isDone() )
        {
            int segment = path.currentSegment( coords );
            switch( segment )
            {
                case PathIterator.SEG_MOVETO:
                    // Every coordinate is moved from page space to area space by subtracting the
                    // origin, matching the origin passed to flushEncoder.
                    moveTo( coords[0] - originX, coords[1] - originY );
                    x1 = x0 = coords[0];
                    y1 = y0 = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo( coords[0] - originX, coords[1] - originY );
                    x1 = coords[0];
                    y1 = coords[1];
                    break;
                case PathIterator.SEG_QUADTO:
                {
                    // convert the quadratic curve to a cubic one
                    float x0c1 = ( x1 + 2.0f * coords[0] ) / 3.0f;
                    float y0c1 = ( y1 + 2.0f * coords[1] ) / 3.0f;
                    float x0c2 = ( coords[2] + 2.0f * coords[0] ) / 3.0f;
                    float y0c2 = ( coords[3] + 2.0f * coords[1] ) / 3.0f;
                    // The control points come from degree elevation, (start + 2 * control) / 3 and
                    // (end + 2 * control) / 3. For example start (0,0), control (3,3) and end
                    // (6,0) give (2,2) and (4,2).
                    cubicTo( x0c1 - originX, y0c1 - originY, x0c2 - originX, y0c2 - originY, coords[2] - originX,
                             coords[3] - originY );
                    x1 = coords[2];
                    y1 = coords[3];
                }
                    break;
                case PathIterator.SEG_CUBICTO:
                    cubicTo( coords[0] - originX, coords[1] - originY, coords[2] - originX, coords[3] - originY,
                             coords[4] - originX, coords[5] - originY );
                    x1 = coords[4];
                    y1 = coords[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close segment sends no close command; a line back to the subpath start is
                    // added only when the current point is elsewhere.
                    if( x1 != x0 || y1 != y0 )
                    {
                        lineTo( x0 - originX, y0 - originY );
                    }
                    break;
                default:
                    break;
            }
            path.next();
        }
        endPath();
    }

    /**
     * These helpers pass path commands straight to the encoder; beginPath and endPath bracket each
     * shape that appendShapePath builds.
     */
    private void beginPath()
    {
        encoder.beginPath();
    }

    private void endPath()
    {
        encoder.endPath();
    }

    private void finishDraw()
    {
        encoder.strokePath();
    }

    private void moveTo( float x, float y )
    {
        encoder.moveTo( x, y );
    }

    private void lineTo( float x, float y )
    {
        encoder.lineTo( x, y );
    }

    private void cubicTo( float x1, float y1, float x2, float y2, float x3, float y3 )
    {
        encoder.curveTo( x1, y1, x2, y2, x3, y3 );
    }

    /**
     * Repeats the transparency check, so an alpha-zero colour never reaches the encoder's
     * fillPath.
     */
    private void fillPath()
    {
        // We do not do any thing if the paint is transparent.
        if( isTransparentPaint() )
            return;

        encoder.fillPath();
    }

    private boolean isTransparentPaint()
    {
        // Only a Color with alpha 0 counts as transparent; other Paint types and partly
        // transparent colours are always drawn.
        Paint paint = getPaint();
        // If the paint is transparent, we do not need to paint.
        if( paint instanceof Color && ( (Color)paint ).getAlpha() == 0 )
            return true;
        return false;
    }

    /*
     * 
     * Will apply the changes for the paint.
     *
     */
    private int applyPaint( int mode )
    {
        // The composite, alpha value and paint.
        int retMode = 0;
        // A non-alpha composite is passed to the encoder as a null alpha.
        Composite composite = getComposite();
        AlphaComposite alpha = null;
        if( composite instanceof AlphaComposite )
        {
            alpha = (AlphaComposite)composite;
        }
        // Both flags are read once here, so when mode 2 has a dirty paint setPaint runs in both
        // blocks below, and the result of the second call is the one returned.
        boolean applyPaint = isPaintDirty();
        boolean applyStroke = isStrokeDirty();
        if( applyPaint || applyStroke )
        {
            // Modes 0 and 2 send paint and stroke, and modes 1 and 2 send paint; with nothing
            // dirty the result is 0.
            Paint paint = getPaint();
            // If we are not just setting the fill color.
            if( mode == 2 || mode == 0 )
            {
                // If the paint has changed, we will change the paint.
                if( applyPaint )
                {
                    retMode = encoder.setPaint( paint, alpha );
                    clearPaintDirty();
                }
                // If the stroke has changed, we will change the stroke.
                if( applyStroke )
                {
                    Stroke stroke = getStroke();
                    // Other stroke types are not sent and stay dirty, so each later stroke call
                    // checks them again.
                    if( stroke instanceof BasicStroke )
                    {
                        encoder.setStroke( stroke, alpha );
                        retMode = 5;
                        clearStrokeDirty();
                    }
                }
            }
            if( ( mode == 2 || mode == 1 ) )
            {
                if( applyPaint )
                {
                    retMode = encoder.setPaint( paint, alpha );
                    clearPaintDirty();
                }
            }
        }
        return retMode;
    }

    private Shape transformShape( Shape shape )
    {
        AffineTransform transform = getTransform();
        // An identity transform returns the same shape object untouched.
        if( !transform.isIdentity() )
        {
            shape = transform.createTransformedShape( shape );
        }
        return shape;
    }

    /**
     * Try to apply the clip with the giving transforms.
     * 
     * @param shape The new clip shape.
     * @param substitute true to substitute the clip.
     * @param force not used
     * @return the transformed clip shape
     */
    private Shape applyClip( Shape shape, boolean substitute, boolean force )
    {
        // With substitute set, a null shape means the default area, which is already in device
        // space and so is not transformed.
        Shape newShape = null;
        if( substitute )
        {
            if( shape != null )
            {
                shape = getTransform().createTransformedShape( shape );
            }
            else
            {
                // We set the default clipping.
                shape = defaultClipArea();
            }
            // The clip is built as an ordinary encoder path and then used by clipToPath, so no
            // draw or fill path may be open at this point.
            appendShapePath( shape );
            encoder.clipToPath( substitute );
        }
        else
        {
            // We get the old clipping.
            Shape oldShape = getClip();

            // If there is no clip, we will make the clip.
            if( oldShape == null )
            {
                // With no clip set before, the new shape is used as it is; otherwise the two are
                // intersected as Areas.
                newShape = shape;
            }
            else
            {
                // We need to combine the clippings.
                newShape = intersectShapes( oldShape, shape );
            }
            // AffineTransform returns null for a null shape, so clip(null) with no earlier clip
            // sends nothing and null is returned.
            shape = getTransform().createTransformedShape( newShape );
            if( shape != null )
            {
                appendShapePath( shape );
                encoder.clipToPath( true );
            }
        }
        // The flag is cleared on both branches, since the encoder clip now matches the clip set on
        // the base class.
        clearDeviceClipDirty();
        return shape;
    }

    private Shape defaultClipArea()
    {
        // The device clip from the constructor is the drawing area in page pixels; only when it is
        // missing is the whole page, converted from twips by dividing by 15, used.
        Shape shape = getDeviceClip();
        if( shape == null )
            shape = new Rectangle2D.Float( 0, 0, context.getPageWidth() / 15, context.getPageHeight() / 15 );
        return shape;
    }

    private static Area intersectShapes( Shape a, Shape b )
    {
        // Area intersection handles any pair of shapes, so the combined clip is always an Area.
        Area newArea = new Area( a );
        newArea.intersect( new Area( b ) );
        return newArea;
    }

    private void setEncoderFont( Font font )
    {
        // Only called from drawString while the font is dirty, just before the text command that
        // uses it.
        encoder.setFont( font );
    }
}
