package com.inet.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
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
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import com.inet.report.layout.LayoutFont;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ImageUtil;

/**
 * Java2D Graphics to PDF conversion. <br>
 *
 * @serial exclude
 */
class PdfGraphics extends AbstractGraphics2D implements Cloneable
{
    /**
     * Passed to encodeStream when an encrypted texture pattern stream is written.
     */
    private static final boolean correctTexturePattern = false;
    // factor usually matches the internal units of the pdf draw space: 15 (twips)
    private static final int PIXEL2TWIPS = 15;

    // device pixels (96 dpi) to PDF points (72 dpi)
    static final float DEV2POINTS = 72f / 96;

    /**
     * Command codes for fillOrStroke and applyPaintOperators. BOTH writes stroke and fill
     * settings.
     */
    private static final int FILL = 0;

    private static final int STROKE = 1;

    private static final int BOTH = 2;

    private static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();

    /**
     * the renderer
     */
    private PdfRenderer pdfContext;

    /**
     * the current content command buffer
     */
    private BinaryWriter currentBuffer;

    /**
     * the current path buffer
     */
    private BinaryWriter pathBuffer = new BinaryWriter();

    /**
     * position offset x
     */
    private float originX;

    /**
     * position offset y
     */
    private float originY;

    /**
     * flag is set if graphics object is disposed
     */
    private boolean disposed = false;

    /**
     * the current text command buffer
     */
    private BinaryWriter textBuffer = new BinaryWriter();

    /**
     * temporary double buffer
     */
    private double[] matrixBuffer = new double[6];

    /**
     * a separate clip shape cache
     */
    private Shape clipShape2;

    /**
     * Set when a cyclic gradient is used for a fill, and cleared by the next
     * drawImage(Image,int,int,ImageObserver).
     */
    private boolean cyclicGradientWarned = false;

    /**
     * state flag to indicate a currently active shading pattern object
     */
    private boolean patternActive = false;

    /**
     * Constructor.
     *
     * @param context the parent pdf renderer.
     */
    PdfGraphics( PdfRenderer context )
    {
        // ensureInitialState must run before the page size is read. The page size in points
        // becomes the offset that writePath and gradientPattern add to x and subtract y from.
        this.pdfContext = context;
        context.ensureInitialState();
        this.originX = context.getPageWidthPt();
        this.originY = context.getPageHeightPt();
    }

    /**
     * write the current paint and stroke operators to an stream buffer
     *
     * @param buffer the target stream command buffer
     * @param command 0: fill only, 1: stroke only, 2: fill and stroke
     */
    private void applyPaintOperators( BinaryWriter buffer, int command )
    {
        // compare current object with old context state
        boolean active = pdfContext.isActive();
        // An active renderer state forces both paint and stroke to be written whatever the dirty
        // flags say. deactivate() at the end clears that, so the next call can rely on the cached
        // state.
        boolean colorDirty = active || isPaintDirty();
        if( !colorDirty )
            colorDirty = !pdfContext.isSamePaint( getPaint(), command == BOTH || command == STROKE, getComposite() );

        boolean strokeDirty = active || isStrokeDirty();
        if( colorDirty || strokeDirty )
        {
            // set graphics attributes as required
            Paint paint = getPaint();
            if( command == BOTH || command == STROKE )
            {
                if( colorDirty )
                {
                    writePaint( paint, true, buffer );
                    clearPaintDirty();
                }
                if( strokeDirty )
                {
                    Stroke stroke = getStroke();
                    // Strokes other than BasicStroke write nothing, but the dirty flag is still
                    // cleared.
                    if( stroke instanceof BasicStroke )
                    {
                        // update state dict
                        pdfContext.writeStroke( (BasicStroke)stroke, buffer );
                    }
                    clearStrokeDirty();
                }
            }
            if( (command == BOTH || command == FILL) && colorDirty )
            {
                writePaint( paint, false, buffer );
                clearPaintDirty();
            }
        }
        pdfContext.deactivate();
    }

    /**
     * set the paint attributes and apply the paint. <br>
     * the pattern make this complicated
     */
    private void writePaint( Paint paint, boolean stroke, BinaryWriter buffer )
    {
        Composite composite = getComposite();
        if( !pdfContext.isSamePaint( paint, stroke, composite ) )
        {
            if( paint instanceof Color )
            {
                pdfContext.writePaint( paint, stroke, buffer, composite );
                patternActive = false;
            }
            else if( paint instanceof GradientPaint )
            {
                PdfStream gradient = gradientPattern( (GradientPaint)paint );
                if( stroke )
                {
                    buffer.write( BaseUtils.getBytes( " /Pattern CS " ) );
                    buffer.write( (byte[])gradient.getAttribute( 0 ) );
                    buffer.write( BaseUtils.getBytes( " SCN\n" ) );
                }
                else
                {
                    // Cyclic gradients are rejected only for fills. The flag set here makes the
                    // next drawImage(Image,int,int,ImageObserver) place its image at the origin.
                    if( ((GradientPaint)paint).isCyclic() )
                    {
                        cyclicGradientWarned = true;
                        throwUnsupported( "pdf export: cyclic gradient paint" );
                    }

                    buffer.write( BaseUtils.getBytes( " /Pattern cs " ) );
                    buffer.write( (byte[])gradient.getAttribute( 0 ) );
                    buffer.write( BaseUtils.getBytes( " scn\n" ) );
                }
                pdfContext.setPaint( paint, stroke );
                patternActive = false;
            }
            else if( paint instanceof TexturePaint )
            {
                PdfStream texture = texturePattern( (TexturePaint)paint );
                if( stroke )
                {
                    buffer.write( BaseUtils.getBytes( " /Pattern CS " ) );
                    buffer.write( (byte[])texture.getAttribute( 0 ) );
                    buffer.write( BaseUtils.getBytes( " SCN\n" ) );
                }
                // For a texture the fill pattern is always set, even for a stroke request, so both
                // stroke and fill colour spaces use the texture.
                buffer.write( BaseUtils.getBytes( " /Pattern cs " ) );
                buffer.write( (byte[])texture.getAttribute( 0 ) );
                buffer.write( BaseUtils.getBytes( " scn\n" ) );
                pdfContext.setPaint( paint, stroke );
            }
        }
    }

    /**
     * render the path in device space shape with the current paint, composite and stroke into the stream
     */
    @Override
    public void draw( Shape shape )
    {
        fillOrStroke( shape, STROKE );
    }

    /**
     * render the path in device space shape with the current paint, composite and stroke into the stream
     */
    @Override
    public void fill( Shape shape )
    {
        fillOrStroke( shape, FILL );
    }

    /**
     * Both draw and fill end here. Nothing is written when the renderer reports the paint as
     * invisible.
     */
    private void fillOrStroke( Shape shape, int command )
    {
        syncContext();
        Paint paint = getPaint();
        if( !pdfContext.isVisiblePaint( paint ) )
        {
            return;
        }

        Shape strokedShape = null;
        // The pending pathBuffer content is handed to the new stream before the buffer is cleared.
        // Clip paths written by setClip/clip into pathBuffer therefore precede this shape.
        currentBuffer = pdfContext.beginStreamWith( 3, pathBuffer );
        pathBuffer.setLength( 0 );
        AffineTransform at = getTransform();
        if( command == BOTH || command == STROKE )
        {
            // A determinant other than 1 means the transform scales, and PDF would scale the line
            // width with it. For example, scale(2,2) has determinant 4. The stroke outline is then
            // built in user space and filled instead. Pure rotations and translations have
            // determinant 1 and keep the native stroke operator.
            if( Math.abs( at.getDeterminant() - 1 ) > 0.000001D )
            {
                // a scaling transform would distort the line width: use the stroke outline in user space instead
                Stroke stroke = getStroke();
                if( stroke != null )
                {
                    strokedShape = stroke.createStrokedShape( shape );
                    // A pure STROKE becomes a fill of the outline. For BOTH, the original shape is
                    // filled first and the outline is filled by the recursive call further down.
                    if( command == STROKE )
                    {
                        shape = strokedShape;
                        command = FILL;
                    }
                }
            }
        }

        this.applyPaintOperators( currentBuffer, command );

        // get the shape transformed according the transformation
        Shape transformedShape = at.createTransformedShape( shape );

        BinaryWriter buffer = currentBuffer;
        this.writePath( transformedShape, buffer );
        if( command == BOTH || command == FILL )
        {
            this.writeFillOperator( buffer );
        }
        if( command == BOTH || command == STROKE )
        {
            if( strokedShape != null )
            {
                // The recursion runs syncContext and starts a new stream of its own. The original
                // path was already written to buffer without a paint operator in this branch.
                fillOrStroke( strokedShape, FILL );
            }
            else
            {
                this.writeStrokeOperator( buffer );
            }
        }
        if( command != BOTH && command != FILL && command != STROKE )
        {
            BaseUtils.warning( "PDF GRAPHICS : unknown operation " + command );
        }
    }

    /**
     * Draws the given GlyphVector at the specified coordinate in this graphics context. Calls <code>fill(Shape s)
     * </code>.
     *
     * @param g a <code>GlyphVector</code> object to draw.
     * @param x the X coordinate of the GlyphVector origin.
     * @param y the Y coordinate of the GlyphVector origin.
     * @see GlyphVector
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        // Glyphs are filled as outlines, so no text objects or fonts are written for them.
        fill( g.getOutline( x, y ) );
    }

    /**
     * inline text support.
     */
    @Override
    public void drawString( String str, float x, float y )
    {
        int offsetX = pdfContext.getPageWidth();
        int offsetY = pdfContext.getPageOffsetY();
        // x and y are converted to twips and rounded. For example, 2.4 px becomes 36.
        drawTextRun( str, offsetX + Math.round( x * PIXEL2TWIPS ), offsetY + Math.round( y * PIXEL2TWIPS ) );
    }

    /**
     * inline text support.
     */
    @Override
    public void drawString( String str, int x, int y )
    {
        int offsetX = pdfContext.getPageWidth();
        int offsetY = pdfContext.getPageOffsetY();
        drawTextRun( str, offsetX + x * PIXEL2TWIPS, offsetY + y * PIXEL2TWIPS );
    }

    /**
     * Returns the estimated run width in twips, or 0 for an invisible paint. The
     * AttributedCharacterIterator variant uses it to place the next run.
     */
    private int drawTextRun( String str, int newX, int newY )
    {
        Paint paint = getPaint();
        if( !pdfContext.isVisiblePaint( paint ) )
            return 0;

        // check that the context object is active and apply a paint if necessary
        syncContext();

        // start a new stream if a pending path has been filled
        textBuffer.setLength( 0 );
        // A pending path is flushed into its stream before the text content begins, so drawing
        // order is kept.
        if( pathBuffer.size() > 0 )
        {
            currentBuffer = pdfContext.beginStreamWith( 3, pathBuffer );
            pathBuffer.setLength( 0 );
        }
        currentBuffer = pdfContext.beginContent( 1, textBuffer, false );
        applyPaintOperators( currentBuffer, BOTH );

        DrawState state = null;
        Font font = getFont();
        if( font == null )
            font = new Font( "Times New Roman", Font.PLAIN, 16 );
        String fontName = font.getName();
        int style = font.getStyle();
        state = pdfContext.findFont( fontName, style, str, state );

        // Font size in twips. For example, the 16 pt default gives 240.
        int fontSizeOriginal = font.getSize() * PIXEL2TWIPS;
        LayoutFont currentFont;
        if( pdfContext.isPdfAMode() )
        {
            // PDF/A needs embedded fonts. The checked ReportException is wrapped because
            // Graphics2D methods cannot throw it.
            try
            {
                currentFont = state.getEmbeddedLayoutFont( fontSizeOriginal, fontName, str );
            }
            catch( ReportException ex )
            {
                throw new RuntimeException( ex );
            }
        }
        else
        {
            currentFont = state.getLayoutFont( fontSizeOriginal, fontName, str );
        }

        int anchorWidth = 0;

        AffineTransform at = getTransform(); // rotation alpha
        double[] mat = matrixBuffer;
        at.getMatrix( mat );
        // set offset and transformation matrix
        writeTransform( currentBuffer, mat );

        int estimatedWidth = currentFont.stringWidth( str );
        pdfContext.drawTextRun( str, newX, newY, currentBuffer, anchorWidth, font.getSize() * PIXEL2TWIPS, 0, false, 0, estimatedWidth, false, at, 4, currentFont );

        return estimatedWidth;
    }

    private void handleTextRun( AttributedCharacterIterator iter )
    {
        // text attributes are ignored
    }

    /**
     * inline text support. <br>
     * Each attribute run is drawn as a separate text run.
     */
    @Override
    public void drawString( AttributedCharacterIterator iter, float x, float y )
    {
        StringBuffer text = new StringBuffer( iter.getEndIndex() );
        char c;

        int startX = pdfContext.getPageWidth() + Math.round( x * PIXEL2TWIPS );
        int startY = pdfContext.getPageOffsetY() + Math.round( y * PIXEL2TWIPS );
        int width = 0;
        for( c = iter.first(); c != CharacterIterator.DONE; c = iter.next() )
        {
            // At the first character the buffer is empty, so only non-empty runs are drawn on a
            // boundary.
            if( iter.getIndex() == iter.getRunStart() )
            {
                if( text.length() > 0 )
                {
                    // Each run starts where the previous one ended. For example, a run at 150
                    // twips with width 300 puts the next run at 450.
                    startX += width;
                    width = drawTextRun( text.toString(), startX, startY );
                    text.setLength( 0 );
                }
                handleTextRun( iter );
            }
            text.append( c );
        }
        // The last run has no following boundary and is drawn after the loop.
        drawTextRun( text.toString(), startX + width, startY );
    }

    /**
     * inline text support.
     */
    @Override
    public void drawString( AttributedCharacterIterator iter, int x, int y )
    {
        drawString( iter, (float)x, (float)y );
    }

    /**
     * not implemented yet.
     */
    @Override
    public void drawRenderedImage( RenderedImage image, AffineTransform xform )
    {
    }

    /**
     * not implemented yet.
     */
    @Override
    public void drawRenderableImage( RenderableImage image, AffineTransform xform )
    {
    }

    /**
     * Draws a BufferedImage into the current graphics context and applies a BufferedImageOp on the image data before
     * rendering. <br>
     * The BufferedImage is rendered transformed according the current graphics transformation matrix and clipped
     * according the current clip shape.
     *
     * @param image the image to be rendered.
     * @param bufferedImageOp transformation specifier
     * @param dx the x component of the location
     * @param dy the y component of the location
     */
    @Override
    public void drawImage( BufferedImage image, BufferedImageOp bufferedImageOp, int dx, int dy )
    {
        if( bufferedImageOp != null )
        {
            BufferedImage target = bufferedImageOp.createCompatibleDestImage( image, image.getColorModel() );
            target = bufferedImageOp.filter( image, target );
            this.drawImage( target, dx, dy, null );
        }
        else
        {
            this.drawImage( image, dx, dy, null );
        }
    }

    /**
     * Renders an image, applying a transform from image space into user space before drawing.
     *
     * @param image The image to be rendered.
     * @param xform Used to transform from image space to user space.
     * @return always <code>false</code>
     * @see java.awt.Graphics2D#transform
     * @see java.awt.Graphics2D#setTransform
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        // -1 sizes make renderImageTransformed take the grabbed image size and its natural twips
        // size.
        this.renderImageTransformed( img, 0, 0, -1, -1, null, 0, 0, -1, -1, true, xform );
        return false;
    }

    /**
     * final clean up.
     */
    @Override
    public void dispose()
    {
        // Repeated calls reset the stroke state only once.
        if( !disposed )
        {
            // reset strokeState
            pdfContext.resetStrokeState();

            disposed = true;
        }
    }

    /**
     * @see java.awt.Graphics#drawLine(int, int, int, int)
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        draw( new Line2D.Float( x1, y1, x2, y2 ) );
    }

    /**
     * @see java.awt.Graphics#drawOval(int, int, int, int)
     */
    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        draw( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#fillOval(int, int, int, int)
     */
    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        fill( new Ellipse2D.Float( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#fillRect(int, int, int, int)
     */
    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        fill( new Rectangle2D.Float( x, y, width, height ) );
    }

    /**
     * not supported.
     */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {}

    /**
     * @see java.awt.Graphics#drawArc(int, int, int, int, int, int)
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, 0 ) );
    }

    /**
     * @see java.awt.Graphics#drawRect(int, int, int, int)
     */
    @Override
    public void drawRect( int x, int y, int width, int height )
    {
        this.draw( new Rectangle2D.Float( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#drawRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        draw( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * @see java.awt.Graphics#fillArc(int, int, int, int, int, int)
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // PIE closes the arc through the centre, so the fill covers the wedge. drawArc uses OPEN
        // (0).
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    /**
     * @see java.awt.Graphics#fillRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        fill( new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        draw( toPolygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        // Fewer than two points give no line, so nothing is drawn.
        if( nPoints < 2 )
            return;
        GeneralPath path = new GeneralPath();
        path.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ )
        {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        path.clone();
        draw( path );
    }

    private static Polygon toPolygon( int xPoints[], int yPoints[], int nPoints )
    {
        Polygon polygon = new Polygon();
        for( int i = 0; i < nPoints; i++ )
            polygon.addPoint( xPoints[i], yPoints[i] );
        return polygon;
    }

    /**
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        fill( toPolygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * create a clone as a new graphics derivative.
     */
    @Override
    public Graphics create()
    {
        try
        {
            // clone shares pdfContext, the current buffer and the cached clip with the parent.
            // Only pathBuffer and textBuffer are replaced, so a child clearing its buffers cannot
            // drop the parent's pending content.
            PdfGraphics gr = (PdfGraphics)clone();
            // the state is inherited
            // the shared buffers are duplicated only
            gr.pathBuffer = new BinaryWriter();
            gr.textBuffer = new BinaryWriter();
            return gr;
        }
        catch( Exception e )
        {
            // A failed clone is rethrown unchecked because create() declares no exceptions.
            throw new RuntimeException( e.toString() );
        }
    }

    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.Color,
     *      java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer )
    {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx, int dy, int width, int height, ImageObserver observer )
    {
        return drawImage( img, dx, dy, width, height, null, observer );
    }

    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx, int dy, ImageObserver observer )
    {
        int x = dx * PIXEL2TWIPS;
        int y = dy * PIXEL2TWIPS;
        int width = img.getWidth( ImageUtil.OBSERVER ) * PIXEL2TWIPS;
        int height = img.getHeight( ImageUtil.OBSERVER ) * PIXEL2TWIPS;

        // Only the first image after a cyclic gradient is affected, because the flag is cleared
        // after rendering.
        if( cyclicGradientWarned )
        {
            // after a cyclic gradient paint the image is placed at the origin
            x = 0;
            y = 0;
        }
        renderImageRegion( img, 0, 0, x, y, width, height, null, true );
        cyclicGradientWarned = false;
        return false;
    }

    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.Color,
     *      java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer )
    {
        // Source size is the difference of the source corners, and the target is converted to
        // twips.
        renderImageAt( img, sx1, sy1, sx2 - sx1, sy2 - sy1, bgcolor, dx1 * PIXEL2TWIPS, dy1 * PIXEL2TWIPS, (dx2 - dx1) * PIXEL2TWIPS, (dy2 - dy1) * PIXEL2TWIPS, true );
        return false;
    }

    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx, int dy, int width, int height, Color bgcolor, ImageObserver observer )
    {
        renderImageRegion( img, 0, 0, dx * PIXEL2TWIPS, dy * PIXEL2TWIPS, width * PIXEL2TWIPS, height * PIXEL2TWIPS, bgcolor, true );
        return false;
    }

    /**
     * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx, int dy, Color bgcolor, ImageObserver observer )
    {
        // Draws at the image's natural size.
        return drawImage( img, dx, dy, img.getWidth( ImageUtil.OBSERVER ), img.getHeight( ImageUtil.OBSERVER ), bgcolor, observer );
    }

    /**
     * @see java.awt.Graphics2D#setClip(java.awt.Shape)
     */
    @Override
    public void setClip( Shape shape )
    {
        super.setClip( shape );
        // An empty Area or a rectangle with negative width or height is treated as an empty clip.
        // applyClip then writes a zero-size rectangle as the path, so later drawing is not visible.
        if( shape instanceof Area )
        {
            if( ((Area)shape).isEmpty() )
                shape = new Rectangle();
        }
        else if( shape instanceof Rectangle )
        {
            if( ((Rectangle)shape).width < 0 || ((Rectangle)shape).height < 0 )
                shape = new Rectangle();
        }
        this.clipShape2 = applyClip( shape, pathBuffer, true );
    }

    /**
     * @see java.awt.Graphics2D#clip(java.awt.Shape)
     */
    @Override
    public void clip( Shape shape )
    {
        super.clip( shape );
        // syncContext runs after super.clip and before the intersection. When it switches objects,
        // it first writes this object's old clip again.
        syncContext();
        this.clipShape2 = applyClip( shape, pathBuffer, false );
    }

    /**
     * returns the cached clipping shape in user space. The cached shape is reduced with the inverse transform.
     */
    @Override
    public Shape getClip()
    {
        // Returns null when there is no clip. For a non-invertible transform (e.g. scale 0) the
        // error is logged and null is returned.
        Shape clipShape = null;

        if( clipShape2 != null )
        {
            AffineTransform tr = getTransform();
            if( !tr.isIdentity() )
            {
                try
                {
                    tr = tr.createInverse();
                    clipShape = tr.createTransformedShape( clipShape2 );
                }
                catch( Throwable e )
                {
                    BaseUtils.error( e );
                }
            }
            else
            {
                clipShape = clipShape2;
            }
        }

        return clipShape;
    }

    /**
     * writes the clip to the buffer. Either resets the current clip or intersects it with the given one.
     */
    private Shape applyClip( Shape clip, BinaryWriter buffer, boolean reset )
    {
        Shape clipShape = null;
        if( reset )
        {
            // notice: the getClip should return the clip in user space
            if( clip != null )
            {
                AffineTransform tr = getTransform();
                clipShape = tr.createTransformedShape( clip );
            }
            // restoreClipState returns true when it restored an earlier graphics state. Restoring
            // a PDF graphics state also restores colour and line settings, so paint and stroke
            // must be written again.
            if( pdfContext.restoreClipState( buffer ) )
            {
                this.markPaintDirty();
                this.markStrokeDirty();
            }
            // write the clip shape into the buffer
            if( clipShape != null )
            {
                this.writePath( clipShape, buffer );
                this.writeClipOperator( buffer );
            }
        }
        else
        {
            // intersects current and new clip shape
            Shape oldClip = getClip();
            // The intersection is made in user space and then transformed to device space.
            // clipShape2 therefore always holds device coordinates.
            Shape usedClip = oldClip == null ? clip : intersectShapes( oldClip, clip );
            clipShape = getTransform().createTransformedShape( usedClip );
            // write down the clip shape into the current content stream
            if( clipShape != null )
            {
                this.writePath( clipShape, buffer );
                this.writeClipOperator( buffer );
            }
        }

        return clipShape;
    }

    /**
     * Write the shape curve into the given buffer. The shape is the input given by the user and thus matching the
     * graphics context but not the page dimension. We have to scale this down and inverse the y axis to adjust with
     * PDF.
     *
     * @param shape the current path object
     * @param buffer the target stream buffer
     */
    private void writePath( Shape shape, BinaryWriter buffer )
    {
        // Callers pass shapes already in device space, so no transform is applied to the iterator.
        PathIterator points = shape.getPathIterator( null );
        float[] coord = new float[6];

        int type;
        float currentX = -1, currentY = -1;
        float x = originX, y = originY;
        while( !points.isDone() )
        {
            // write coordinates for the according flag
            type = points.currentSegment( coord );
            switch( type )
            {
                case PathIterator.SEG_CLOSE:
                    this.writeClosePath( buffer );
                    break;
                case PathIterator.SEG_MOVETO:
                    // Points are offset from originX/originY, and y is subtracted because PDF's y
                    // axis points up. For example, with originY 842 a y of 96 px becomes 842 -
                    // 96*0.75 = 770.
                    writeMoveTo( x + coord[0] * DEV2POINTS, y - coord[1] * DEV2POINTS, buffer );
                    currentX = coord[0];
                    currentY = coord[1];
                    break;
                case PathIterator.SEG_LINETO:
                    writeLineTo( x + coord[0] * DEV2POINTS, y - coord[1] * DEV2POINTS, buffer );
                    currentX = coord[0];
                    currentY = coord[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    // convert quadratic curve to cubic curve using the current point as start point
                    final float x1 = (currentX + coord[0] * 2) / 3;
                    final float y1 = (currentY + coord[1] * 2) / 3;
                    final float x2 = (coord[2] + coord[0] * 2) / 3;
                    final float y2 = (coord[3] + coord[1] * 2) / 3;
                    writeCurveTo( x + x1 * DEV2POINTS, y - y1 * DEV2POINTS, x + x2 * DEV2POINTS, y - y2 * DEV2POINTS, x + coord[2] * DEV2POINTS, y - coord[3] * DEV2POINTS, buffer );
                    currentX = coord[2];
                    currentY = coord[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    this.writeCurveTo( x + coord[0] * DEV2POINTS, y - coord[1] * DEV2POINTS, x + coord[2] * DEV2POINTS, y - coord[3] * DEV2POINTS, x + coord[4] * DEV2POINTS, y - coord[5] * DEV2POINTS, buffer );
                    currentX = coord[4];
                    currentY = coord[5];
                    break;
            } // end switch
            points.next();
        } // end while

    }

    /**
     * Apply the current path as clip path.
     */
    private void writeClipOperator( BinaryWriter buffer )
    {
        // W marks the current path as clip, and n ends it without painting.
        buffer.write( BaseUtils.getBytes( " W n " ) );
    }

    private void writeMoveTo( float x, float y, BinaryWriter buffer )
    {
        buffer.writeFloat( x );
        buffer.write( ' ' );
        buffer.writeFloat( y );
        buffer.write( PdfConstants.MOVE_TO );
    }

    private void writeLineTo( float x, float y, BinaryWriter buffer )
    {
        buffer.writeFloat( x );
        buffer.write( ' ' );
        buffer.writeFloat( y );
        buffer.write( PdfConstants.LINE_TO );
    }

    private void writeCurveTo( float x1, float y1, float x2, float y2, float x3, float y3, BinaryWriter buffer )
    {
        buffer.writeFloat( x1 );
        buffer.write( ' ' );
        buffer.writeFloat( y1 );
        buffer.write( ' ' );
        buffer.writeFloat( x2 );
        buffer.write( ' ' );
        buffer.writeFloat( y2 );
        buffer.write( ' ' );
        buffer.writeFloat( x3 );
        buffer.write( ' ' );
        buffer.writeFloat( y3 );
        buffer.write( PdfConstants.CURVE_TO );
    }

    private void writeClosePath( BinaryWriter buffer )
    {
        buffer.write( PdfConstants.CLOSE_PATH );
    }

    private void writeStrokeOperator( BinaryWriter buffer )
    {
        // stroke the current path
        buffer.write( PdfConstants.STROKE_PATH );
    }

    private void writeFillOperator( BinaryWriter buffer )
    {
        // fill the current path
        buffer.write( PdfConstants.FILL_PATH );
    }

    static int toRgbInt( Color c )
    {
        // Packs blue into the high byte and red into the low byte. For example,
        // Color(0x11,0x22,0x33) gives 0x332211.
        return c.getBlue() << 16 | c.getGreen() << 8 | c.getRed();
    }

    private void writeTransform( BinaryWriter writer, double[] mat )
    {
        // Combines the user matrix with the page origin and the pixel-to-point scale.
        mat = pdfContext.transformMatrix( mat, originX, originY, DEV2POINTS );
        PdfRenderer.writeTransform( writer, mat, true );
    }

    @Override
    protected void transformChanged( AffineTransform transform )
    {
    }

    @Override
    protected void transformReplaced( AffineTransform transform )
    {
    }

    private byte[] renderImageRegion( Image img, int tx, int ty, int sx1, int sy1, int sx2, int sy2, Color bgcolor, boolean forground )
    {
        return renderImageAt( img, tx, ty, -1, -1, bgcolor, sx1, sy1, sx2, sy2, forground );
    }

    /**
     * render the image into the current content stream using the transformation of the current graphics object.
     */
    private byte[] renderImageAt( Image img, int tx, int ty, int width, int height, Color bgcolor, int sx1, int sy1, int sx2, int sy2, boolean forground )
    {
        return renderImageTransformed( img, tx, ty, width, height, bgcolor, sx1, sy1, sx2, sy2, forground, null );
    }

    /**
     * render the image into the current content stream using the transformation of the current graphics object
     * combined with the given transform.
     */
    private byte[] renderImageTransformed( Image img, int tx, int ty, int width, int height, Color bgcolor, int sx1, int sy1, int sx2, int sy2, boolean forground, AffineTransform at )
    {
        syncContext();

        // Width and height of -1 grab the whole image, and forceRGB makes the pixels default ARGB
        // ints. grabPixels blocks until done.
        PixelGrabber grabber = new PixelGrabber( img, tx, ty, width, height, true );
        try
        {
            grabber.grabPixels();
        }
        catch( InterruptedException e )
        {
            BaseUtils.error( "interrupted waiting for pixels!" );
            return null;
        }
        if( (grabber.getStatus() & ImageObserver.ABORT) != 0 )
        {
            BaseUtils.error( "image fetch aborted or errored" );
            return null;
        }

        // Negative sizes mean "whole image" and are replaced by the grabbed size before the twips
        // defaults below use them.
        if( width < 0 || height < 0 )
        {
            width = grabber.getWidth();
            height = grabber.getHeight();
        }

        // A negative target size defaults to the natural image size in twips. For example, 40 px
        // gives 600.
        if( sx2 < 0 )
            sx2 = width * PIXEL2TWIPS;
        if( sy2 < 0 )
            sy2 = height * PIXEL2TWIPS;

        int pixels[] = (int[])grabber.getPixels();
        // A pixel count that does not match width*height aborts the image, because the RGB buffer
        // is sized from those values.
        if( pixels.length != width * height )
        {
            BaseUtils.error( "invalid image size " + pixels.length );
            return null;
        }
        ColorModel colorMod = grabber.getColorModel();

        // alpha: byte[width*height], colorSpace: byte[width*height*3]
        byte[] image = new byte[width * height * 3];
        byte[] alpha = null;
        // With a background colour the pixels are blended and no alpha mask is produced. Otherwise
        // alpha is extracted and the content flag is set when a mask exists.
        if( bgcolor != null )
        {
            tintPixels( bgcolor, pixels, image );
        }
        else
        {
            alpha = PdfRenderer.extractRgbAndAlpha( width, height, pixels, colorMod, image, pdfContext.isPdfAMode() );
            if( alpha != null )
                pdfContext.setContentFlag( true );
        }
        ColorModel im = null;
        int numComps = 0;
        int lengthImage = pixels.length * 3;

        // image matrix: size and lower left position of the image in points (twips / 20)
        double[] imageMatrix = new double[6];
        // apply page wide offsets
        int transX = sx1 + pdfContext.getPageWidth();
        // PDF measures y from the bottom. The lower image edge is the paper height minus (page
        // offset + top + height), all in twips. A renderer with id 0 uses its own report
        // properties, any other uses its parent's.
        int transY = (pdfContext.id == 0 ? pdfContext.getReportProperties().getPaperHeight() : pdfContext.getParentRenderer().getReportProperties().getPaperHeight()) - (pdfContext.getPageOffsetY() + sy1 + sy2);
        // Twips divided by 20 give points. For example, a 10 px image is 10*15 = 150 twips, and
        // 150/20 = 7.5 pt, the same as 10 * DEV2POINTS.
        imageMatrix[0] = sx2 / 20.0;
        imageMatrix[1] = 0;
        imageMatrix[2] = 0;
        imageMatrix[3] = sy2 / 20.0;
        imageMatrix[4] = transX / 20.0;
        imageMatrix[5] = transY / 20.0;

        // current transform
        AffineTransform current = getTransform();
        // combined with the given transform
        if( at != null )
            current.concatenate( at );
        double mat[] = new double[6];
        current.getMatrix( mat );
        mat = pdfContext.transformMatrix( mat, originX, originY, DEV2POINTS );

        {
            byte[] stream = pdfContext.createImageBytes( width, height, imageMatrix, mat, im, numComps, image, lengthImage, alpha, pathBuffer, forground );
            // pathBuffer was handed to createImageBytes, so it is cleared to keep it from being
            // written twice.
            if( pathBuffer != null )
                pathBuffer.setLength( 0 );
            return stream;
        }
    }

    /**
     * blends the image pixels with the given background color
     */
    private static void tintPixels( Color bgcolor, int[] pixels, byte[] image )
    {
        final int backRed = bgcolor.getRed();
        final int backGreen = bgcolor.getGreen();
        final int backBlue = bgcolor.getBlue();
        int i = 0;
        int a;
        int r, g, b;
        for( int k = 0; k < pixels.length; k++ )
        {
            a = (pixels[k] >> 24) & 0xFF;
            // Alpha below 20 gives the pure background, 250 and above the pixel as is, anything
            // between a linear blend. The result is opaque RGB with no mask.
            if( a < 20 )
            {
                image[i++] = (byte)backRed;
                image[i++] = (byte)backGreen;
                image[i++] = (byte)backBlue;
            }
            else
            {
                // The PixelGrabber produces pixels in INT_ARGB format
                r = (pixels[k] >> 16) & 0xFF;
                g = (pixels[k] >> 8) & 0xFF;
                b = pixels[k] & 0xFF;
                if( a < 250 )
                {
                    image[i++] = blendChannel( backRed, r, a );
                    image[i++] = blendChannel( backGreen, g, a );
                    image[i++] = blendChannel( backBlue, b, a );
                }
                else
                {
                    image[i++] = (byte)r;
                    image[i++] = (byte)g;
                    image[i++] = (byte)b;
                }
            }
        }
    }

    private static byte blendChannel( int tint, int color, int alpha )
    {
        // Integer division truncates. For example, tint 255, colour 0, alpha 128 gives 255*127/255
        // = 127.
        return (byte)((tint * (255 - alpha) + color * alpha) / 255);
    }

    /**
     * Returns a new shape as intersection of both given shapes.
     */
    static Shape intersectShapes( Shape sh1, Shape sh2 )
    {
        Area area1 = new Area( sh1 );
        Area area2 = new Area( sh2 );
        area1.intersect( area2 );
        return area1;
    }

    /**
     * set the clip immediately into a new defined nested state/stream in a new object.
     */
    @Override
    public void setUserClip( Shape clip )
    {
        super.setUserClip( clip );
        // The clip is written as given, without the current transform, into a new stream that
        // opens a nested state.
        BinaryWriter stream = pdfContext.beginStream( 7 );
        writePath( clip, stream );
        writeClipOperator( stream );
        pdfContext.beginState( stream );
    }

    /**
     * draws a special uni-directional gradient shading to match the Java2D color without blending
     */
    private PdfStream gradientPattern( GradientPaint paint )
    {
        // the shader needs absolute coordinates, so the points are transformed with the current transform
        Point2D p1 = paint.getPoint1();
        Point2D p2 = paint.getPoint2();
        AffineTransform at = this.getTransform();
        at.transform( p1, p1 );
        at.transform( p2, p2 );
        // Patterns are shared when paint and transformed points match. Attributes 1 to 4 (both
        // colours and points) form the signature stored for that lookup.
        PdfStream pattern = pdfContext.findPattern( paint, p1, p2 );
        if( pattern != null )
            return pattern;

        // no pattern to share, so we create a new one
        pattern = null;
        Color[] cols = new Color[2];
        cols[0] = paint.getColor1();
        cols[1] = paint.getColor2();

        // create an uncached pattern /P
        pattern = pdfContext.createObject( 27, null, false, 5 );
        BinaryWriter writer = pattern.data;
        writer.write( BaseUtils.getBytes( "<< /PatternType " ) );
        writer.writeInt( 2 );

        // shading object
        PdfStream shadingObject = pdfContext.createObject( 29, null, false, 5 );
        writer.write( BaseUtils.getBytes( " /Shading " ) );
        writer.write( shadingObject.reference );
        writer.write( PdfConstants.DICT_END );

        // register pattern cache
        pdfContext.addPattern( pattern );
        // store the pattern signature attributes
        pattern.setAttribute( 1, cols[0] );
        pattern.setAttribute( 2, cols[1] );
        pattern.setAttribute( 3, p1 );
        pattern.setAttribute( 4, p2 );

        writer = shadingObject.data;

        // the color function object
        int num1 = gradientFunction( cols );

        writer.write( BaseUtils.getBytes( " << /ShadingType 2 /ColorSpace /DeviceRGB\n" ) );

        shadingObject.setAttribute( 1, cols[0] );
        shadingObject.setAttribute( 2, cols[1] );
        shadingObject.setAttribute( 3, p1 );
        shadingObject.setAttribute( 4, p2 );

        double ox = originX;
        double oy = originY;
        float x1 = (float)(ox + p1.getX() * DEV2POINTS);
        float y1 = (float)(oy - p1.getY() * DEV2POINTS);
        float x2 = (float)(ox + p2.getX() * DEV2POINTS);
        float y2 = (float)(oy - p2.getY() * DEV2POINTS);
        writer.write( BaseUtils.getBytes( "/Coords [" ) );
        writer.writeFloat( x1 );
        writer.write( ' ' );
        writer.writeFloat( y1 );
        writer.write( ' ' );
        writer.writeFloat( x2 );
        writer.write( ' ' );
        writer.writeFloat( y2 );
        writer.write( BaseUtils.getBytes( " ]\n/Function " ) );
        writer.writeInt( num1 );
        writer.write( BaseUtils.getBytes( " 0 R\n" ) );
        writer.write( BaseUtils.getBytes( "/Domain [0.0 1.0]" ) );
        // extend the shading pattern by repeating the extremal value on both sides
        writer.write( BaseUtils.getBytes( " /Extend [true true]" ) );

        // finalize the shading object
        writer.write( PdfConstants.DICT_END );

        return pattern;
    }

    private int gradientFunction( Color[] cols )
    {
        PdfStream func1 = pdfContext.createObject( 25, null, false, 0 );
        // Type 2 with N 1 is a linear interpolation from C0 to C1. Channels are 0..1, for example
        // 128 becomes 0.50196.
        func1.data.write( BaseUtils.getBytes( "<< /FunctionType 2 /Domain [0.0 1.0] /N 1\n" ) );
        String[] cn = new String[] { " /C0 [", " /C1 [" };
        float r1, b1, g1;
        for( int i = 0; i < 2; i++ )
        {
            func1.data.write( BaseUtils.getBytes( cn[i] ) );
            r1 = cols[i].getRed() / 255.0f;
            g1 = cols[i].getGreen() / 255.0f;
            b1 = cols[i].getBlue() / 255.0f;
            func1.data.writeFloat( r1 );
            func1.data.write( ' ' );
            func1.data.writeFloat( g1 );
            func1.data.write( ' ' );
            func1.data.writeFloat( b1 );
            func1.data.write( ']' );
        }
        func1.data.write( PdfConstants.DICT_END );
        return func1.objectNumber;
    }

    /**
     * start a new tiling content stream for texture patterns
     */
    private PdfStream texturePattern( TexturePaint paint )
    {
        // Texture lookups use the origin for both points. The key is the image, the anchor
        // rectangle and the transparency stored as attributes 1 to 3 below.
        Point2D origin = new Point2D.Float( 0, 0 );
        PdfStream pattern = pdfContext.findPattern( paint, origin, origin );
        if( pattern != null )
            return pattern;

        // texture paint image using img bounds and dimension attributes
        BufferedImage img = paint.getImage();
        Rectangle2D bounds = paint.getAnchorRect();
        int composite = paint.getTransparency();
        float minX = (float)bounds.getX();
        float minY = (float)bounds.getY();
        float dimW = (float)bounds.getWidth();
        float dimH = (float)bounds.getHeight();
        Color bgcolor = null; // request automatic alpha estimation
        // The cast truncates before the multiplication. For example, 2.7 px becomes 2*15 = 30
        // twips.
        int x = (int)minX * PIXEL2TWIPS;
        int y = (int)minY * PIXEL2TWIPS;
        int width = (int)dimW * PIXEL2TWIPS;
        int height = (int)dimH * PIXEL2TWIPS;

        // create an uncached pattern /P and render content into it
        pattern = pdfContext.createObject( 28, null, false, 4 );
        // Everything rendered until endSubStream goes into the pattern's own resources, so the two
        // calls must stay paired around renderImageAt.
        byte[] resources = pdfContext.beginSubStream( pattern );

        // paint image directly into pattern local resources
        byte[] alpha = renderImageAt( img, 0, 0, img.getWidth(), img.getHeight(), bgcolor, x, y, width, height, false );
        pdfContext.endSubStream();

        BinaryWriter writer = pattern.data;
        writer.write( BaseUtils.getBytes( "<< /PatternType " ) );
        writer.writeInt( 1 );
        writer.write( BaseUtils.getBytes( " /PaintType " ) );
        writer.writeInt( 1 );
        writer.write( BaseUtils.getBytes( " /TilingType " ) );
        writer.writeInt( 1 );
        // BBox and steps are in points, and the step equals the anchor size, so neighbouring tiles
        // touch without gaps.
        writer.write( BaseUtils.getBytes( " /BBox [" ) );
        writer.writeFloat( minX * DEV2POINTS );
        writer.write( ' ' );
        writer.writeFloat( minY * DEV2POINTS );
        writer.write( ' ' );
        writer.writeFloat( (minX + dimW) * DEV2POINTS );
        writer.write( ' ' );
        writer.writeFloat( (minY + dimH) * DEV2POINTS );
        writer.write( BaseUtils.getBytes( "] /XStep " ) );
        writer.writeFloat( dimW * DEV2POINTS );
        writer.write( BaseUtils.getBytes( " /YStep " ) );
        writer.writeFloat( dimH * DEV2POINTS );
        writer.write( BaseUtils.getBytes( " /Resources " ) );
        writer.write( resources );

        BinaryWriter content = new BinaryWriter();
        double[] mat = new double[6];
        mat[0] = dimW * DEV2POINTS;
        mat[1] = 0;
        mat[2] = 0;
        mat[3] = dimH * DEV2POINTS;
        mat[4] = minX * DEV2POINTS;
        mat[5] = minY * DEV2POINTS;
        writeImageXObject( content, mat, alpha );

        // finalize the content with the current stream length
        if( pdfContext.isEncrypted() )
        {
            pdfContext.encodeStream( writer, content, pattern.objectNumber, 0, correctTexturePattern );
        }
        else
        {
            writer.write( BaseUtils.getBytes( " /Length " ) );
            writer.writeInt( content.size() );
            writer.write( PdfConstants.STREAM_BEGIN );
            content.writeTo( writer );
            writer.write( PdfConstants.STREAM_END );
        }
        content = null;

        // register the pattern and set the pattern key
        pdfContext.addPattern( pattern );
        pattern.setAttribute( 1, img );
        pattern.setAttribute( 2, bounds );
        pattern.setAttribute( 3, composite );

        return pattern;
    }

    private void writeImageXObject( BinaryWriter content, double[] mat, byte[] alpha )
    {
        boolean forground = false;
        // Saving and restoring the graphics state keeps the cm transform from leaking into later
        // pattern content.
        pdfContext.pushGraphicsState( content );
        PdfRenderer.writeTransform( content, mat, forground );
        content.write( alpha );
        content.write( PdfConstants.INVOKE_XOBJECT );
        pdfContext.popGraphicsState( content );
    }

    /**
     * check that the context object is active and apply a paint if necessary.
     */
    private void syncContext()
    {
        // The renderer tracks one active PdfGraphics. When another object was active, its clip may
        // be in the stream, so this object's clip is re-applied through setClip before it draws.
        // When nothing was active yet, the clip is not re-applied.
        PdfGraphics context = pdfContext.getColorSpace();
        if( this != context )
        {
            if( context != null )
                this.setClip( getClip() );
            pdfContext.setColorSpace( this );
        }
    }
}
