/*
 * Translates Java2D drawing calls into PDF content-stream operators for one page stream. The
 * constructor maps pixels to points with a y-flipping transform and writes a clip rectangle
 * between two pushed graphics states, which only the root instance's dispose pops again. Paint,
 * stroke, clip and transform changes are collected in localState and reach the stream only when a
 * drawing method calls updateStreamState, which has pdfState merge them in. Copies made by
 * create() share the stream and pdfState with their parent but keep their own localState. Text
 * becomes PDF text objects with fonts from the context's font handler, images become XObjects
 * registered with the page, and rollback truncates the stream back to where the root started.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.BaseUtils;
import com.inet.report.GraphicsBase;
import com.inet.report.ReportException;
import com.inet.report.layout.BidiString;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.FontMetricsFromLayout;
import com.inet.report.renderer.pdf.model.Constants;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFFont;
import com.inet.report.renderer.pdf.model.PDFHighlightAnnotation;
import com.inet.report.renderer.pdf.model.PDFImage;
import com.inet.report.renderer.pdf.model.PDFImagePNG;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.model.PDFStream;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.UnitUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.text.AttributedCharacterIterator;

import sun.font.FontAccess;

/**
 * A Graphics that draws into the content stream of a PDF page.
 */
public class GraphicsPDF extends GraphicsBase {

    /**
     * One pixel from a PDF display is 0.75 printing points large.
     */
    private static final float POINT_PER_PIXEL = 0.75f;

    /**
     * Page that receives image registrations and supplies the context and font lookups.
     */
    private PDFPage            page;

    /**
     * Content stream shared by the root and every copy made by create(); all operators are
     * appended here.
     */
    private PDFStream          stream;

    /**
     * Document-wide context taken from the page, used for the font handler, image creation and the
     * optional structure generator.
     */
    private PDFContext         context;

    /**
     * pdfPreState holds the defaults set in the constructor (black paint, butt cap, no dash, miter
     * join, width 1); pdfState is shared with copies and writes localState's settings into the
     * stream via mergeTo; localState holds this instance's own paint, stroke, clip and transform.
     */
    private PDFGraphicsState   pdfState, pdfPreState, localState;

    //true, when this is the Graphics that was created first and was not created by create().
    private boolean            isRootGraphics;

    /**
     * Stream length before the constructor wrote anything, so rollback can remove every byte this
     * Graphics and its copies appended.
     */
    private int                streamPosOnStart;

    /**
     * Page renderer that receives highlight annotations from annotateHighlight.
     */
    private PDFCanvas          canvas;

    /**
     * Create a new Graphics for a PDF stream. The Graphics will be disposed by calling {@link #dispose()}
     * 
     * @param page the {@link PDFPage} where this stream is on
     * @param stream the {@link PDFStream} to draw into
     * @param x the horizontal location where to start drawing
     * @param y the vertical location where to start drawing (from bottom)
     * @param width the width of the clip area
     * @param height the height of the clip area
     * @param canvas the page renderer that created this graphics, used to add annotations.
     */
    public GraphicsPDF( PDFPage page, PDFStream stream, double x, double y, double width, double height, PDFCanvas canvas ) {
        this.page = page;
        this.stream = stream;
        this.canvas = canvas;

        context = page.getContext();
        isRootGraphics = true;
        // Taken before the opening comment, pushes and clip are written, so rollback removes those
        // too.
        streamPosOnStart = stream.getInternalData().getLength();

        // Defaults every derived state starts from; they are set but not written to the stream
        // here.
        pdfPreState = new PDFGraphicsState();
        pdfPreState.setPaint( Color.BLACK, null );
        pdfPreState.setLineCap( PDFStream.LineCap.BUTT_CAP );
        pdfPreState.setLineDash( new float[0], 0 );
        pdfPreState.setLineJoin( PDFStream.LineJoin.MITER );
        pdfPreState.setLineWidth( 1 );
        pdfState = new PDFGraphicsState( page, pdfPreState, pdfPreState );

        localState = new PDFGraphicsState( page, pdfPreState, pdfPreState );
        // Takes the base class's current paint and composite so the first drawing call writes the
        // right colour.
        localState.setPaint( getPaint(), getComposite() );

        // Scales each pixel to 0.75 points and flips the y axis around the start point; pixel
        // (100, 20) maps to (x + 75, y - 15).
        AffineTransform pdfToDeviceTransform = new AffineTransform( POINT_PER_PIXEL, 0, 0, -POINT_PER_PIXEL, x, y );
        // The internal transform is what getTransform, clip and annotateHighlight work from, and
        // localState gets the same matrix so the next merge writes it.
        getInternalTransform().setTransform( pdfToDeviceTransform );
        localState.setTransformMatrix( pdfToDeviceTransform );

        stream.writeComment( "graphics [[[[" );
        // The outer state carries the clip rectangle and the inner state is pushed on top of it;
        // dispose pops both in reverse order.
        stream.writePushGraphicsState();
        stream.writePath( new Rectangle2D.Double( x, y + height, width, -height ) );
        stream.writePathClip();
        stream.writePathEnd();
        stream.writePushGraphicsState();

        // The structure generator is optional; startGraphics here is paired with endGraphics in
        // dispose.
        if( context.getStructGenerator() != null ) {
            context.getStructGenerator().startGraphics( stream.getInternalData() );
        }
    }

    /**
     * Copy constructor.
     * 
     * @param image the master Graphics from which all data is taken.
     */
    private GraphicsPDF( GraphicsPDF image ) {
        // The copy shares page, stream, canvas, context and both shared states, so everything it
        // draws lands in the parent's stream and uses one merge record.
        context = image.context;
        page = image.page;
        stream = image.stream;
        canvas = image.canvas;
        context = image.context;
        isRootGraphics = false;
        pdfState = image.pdfState;
        pdfPreState = image.pdfPreState;
        // Derived from the parent's localState so the copy starts with its settings;
        // isRootGraphics is false, so disposing the copy writes nothing.
        localState = new PDFGraphicsState( page, pdfPreState, image.localState );

        // The transform is copied first, then paint, clip, stroke and composite are re-applied
        // through this instance's setters so localState picks them up.
        getInternalTransform().setTransform( image.getInternalTransform() );
        localState.setTransformMatrix( getInternalTransform() );
        setPaint( image.getPaint() );
        setClip( image.getClip() );
        setStroke( image.getStroke() );
        setComposite( image.getComposite() );
    }

    @Override
    public void dispose() {
        if( !isRootGraphics ) {
            // only the root graphics closes the graphics states opened in the constructor
            return;
        }
        // Cleared before writing so a second dispose call adds nothing.
        isRootGraphics = false;
        // Two pops match the two pushes in the constructor, which ends the clip set there.
        stream.writePopGraphicsState();
        stream.writePopGraphicsState();
        stream.writeComment( "]]]] graphics" );

        if( context.getStructGenerator() != null ) {
            context.getStructGenerator().endGraphics( stream.getInternalData() );
        }
    }

    // Transform commands are handled with a different PDF approach
    @Override
    protected void setTransformImpl( AffineTransform at ) {
    }

    /**
     * Both hooks stay empty; the matrix reaches the stream only through localState, updated in
     * setTransform and transform below.
     */
    @Override
    protected void transformImpl( AffineTransform at ) {
    }

    @Override
    public void setTransform( AffineTransform at ) {
        // After the base class updates the internal transform, the resulting matrix is copied into
        // localState so the next draw writes it.
        super.setTransform( at );
        localState.setTransformMatrix( getInternalTransform() );
    }

    @Override
    public void transform( AffineTransform at ) {
        super.transform( at );
        localState.setTransformMatrix( getInternalTransform() );
    }

    /**
     * A BasicStroke maps directly to PDF line settings (see setStrokeChanged), so the path is
     * stroked with draw mode 3; any other stroke is turned into its outline and filled instead.
     */
    @Override
    public void draw( Shape shape ) {
        Stroke shapestroke = getStroke();
        if( shapestroke instanceof BasicStroke ) {
            stream.writeComment( "draw " + shape + " [[" );
            updateStreamState( 3, shape.getBounds(), shape );
            stream.writePath( shape );
            stream.writePathStroke();
            stream.writeComment( "]] draw" );
        } else {
            stream.writeComment( "draw stroked shape [[" );
            fill( shapestroke.createStrokedShape( shape ) );
            stream.writeComment( "]] draw stroked shape" );
        }
    }

    /**
     * The shape's bounds serve as the overdraw check area and the shape itself as the clip check;
     * writePath reports whether the path was closed and that flag is handed to the fill operator.
     */
    @Override
    public void fill( Shape shape ) {
        stream.writeComment( "fill " + shape + " [[" );
        updateStreamState( 1, shape.getBounds(), shape );
        boolean closed = stream.writePath( shape );
        stream.writePathFill( closed );
        stream.writeComment( "]] fill" );
    }

    @Override
    public void clip( Shape s ) {
        // Both the base clip and localState are narrowed so the Java-side clip and the clip
        // written to the stream agree.
        super.clip( s );
        localState.clip( s );
    }

    @Override
    public void setClip( Shape clip ) {
        super.setClip( clip );
        localState.setClip( clip );
    }

    @Override
    protected void setStrokeChanged() {
        // Only a BasicStroke updates localState; other strokes leave the previous line settings,
        // since draw fills their outlines instead.
        super.setStrokeChanged();
        Stroke shapestroke = getStroke();
        if( shapestroke instanceof BasicStroke ) {
            BasicStroke basicstroke = (BasicStroke)shapestroke;
            // line cap
            switch( basicstroke.getEndCap() ) {
                case BasicStroke.CAP_BUTT:
                    localState.setLineCap( PDFStream.LineCap.BUTT_CAP );
                    break;
                case BasicStroke.CAP_ROUND:
                    localState.setLineCap( PDFStream.LineCap.ROUND_CAP );
                    break;
                case BasicStroke.CAP_SQUARE:
                    localState.setLineCap( PDFStream.LineCap.SQUARE_CAP );
                    break;
                // Unknown cap values leave localState's previous line cap in place.
                default:
                    break;
            }
            // line join
            switch( basicstroke.getLineJoin() ) {
                case BasicStroke.JOIN_MITER:
                    localState.setLineJoin( PDFStream.LineJoin.MITER );
                    break;
                case BasicStroke.JOIN_ROUND:
                    localState.setLineJoin( PDFStream.LineJoin.ROUND );
                    break;
                case BasicStroke.JOIN_BEVEL:
                    localState.setLineJoin( PDFStream.LineJoin.BEVEL );
                    break;
                // Unknown join values likewise keep the previous line join.
                default:
                    break;
            }
            localState.setLineWidth( basicstroke.getLineWidth() );
            localState.setLineDash( basicstroke.getDashArray(), basicstroke.getDashPhase() );
        }
    }

    @Override
    protected void setPaintChanged() {
        super.setPaintChanged();
        // Paint and composite are stored together, so a composite change is handled through the
        // same call.
        localState.setPaint( getPaint(), getComposite() );
    }

    /**
     * Write the pending graphics state changes to the stream.
     * 
     * @param drawMode 1 for fill operations, 3 for stroke operations
     * @param overDrawCheckRect the area that will be drawn, or null
     * @param clipAreaCheckShape the shape that will be drawn, or null
     */
    private void updateStreamState( int drawMode, Rectangle2D overDrawCheckRect, Shape clipAreaCheckShape ) {
        // Must run before any path or text operators are written, so each drawing call starts with
        // the state it needs already in the stream.
        pdfState.mergeTo( localState, stream, drawMode, overDrawCheckRect, clipAreaCheckShape );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void drawString( String text, float x, float y ) {
        // String bounds are relative to the baseline origin and are moved to (x, y); a bounds y of
        // -10 at y = 50 gives a top edge of 40.
        Rectangle2D bounds = getFont().getStringBounds( text, getFontRenderContext() );
        bounds.setRect( bounds.getX() + x, bounds.getY() + y, bounds.getWidth(), bounds.getHeight() );
        updateStreamState( 1, bounds, null );

        // Hindi text is drawn via a Java TextLayout
        if( BidiString.hasHindiCharacters( text ) ) {
            // TextLayout draws back onto this Graphics, so its output reaches the stream through
            // the other drawing methods here.
            new TextLayout( text, getFont(), getFontRenderContext() ).draw( this, x, y );
            return;
        }

        stream.writeTextBegin();

        Font font = getFont();
        // The font size is converted to twips; a 12 pt font gives 240.
        int twipHeight = UnitUtils.pointsToTwips( font.getSize2D() );
        PDFFont pdffont = context.getFontHandler().getPDFFont( font.getName(), font.getStyle(), twipHeight, text, page );
        // Registers the underlying Font2D with the PDF font, obtained through the JDK-internal
        // FontAccess.
        pdffont.addFontReference( FontAccess.getFontAccess().getFont2D( font ) );

        // Emulated bold thickens glyphs by filling and stroking them with a thin line; pdfState
        // records the width so the next stroke operation rewrites its own width.
        if( pdffont.isEmulatedBold() ) {
            stream.writeLineWidth( 0.12 );
            pdfState.setLineWidth( 0.12f );
            // fill and stroke
            stream.writeTextRenderingMode( 2 );
        } else {
            // fill only
            stream.writeTextRenderingMode( 0 );
        }

        // Right-to-left runs are reordered before the characters are written to the PDF.
        if( BidiString.hasRightToLeftChars( text ) ) {
            text = BidiString.getOrderedString( text, null, true );
        }

        // Char spacing stays in the PDF state between text objects, so it is written for every
        // string; it is zero unless the TRACKING attribute is a Float.
        Object tracking = font.getAttributes().get( TextAttribute.TRACKING );
        // The char spacing stays in the PDF state, so it is written for every string; it is zero
        // unless a Float tracking value is given.
        stream.writeTextCharSpacing( tracking instanceof Float ? ((Float)tracking).floatValue() : 0 );

        // The text matrix flips y back because the page transform already flips it; without this
        // the glyphs would appear upside down with their baseline at (x, y).
        AffineTransform fontTransform = new AffineTransform( 1, 0, 0, -1, x, y );
        if( pdffont.isEmulatedItalic() ) {
            fontTransform.concatenate( Constants.EMU_ITALIC_TRANSFORM );
        }

        // The size is passed in twips, as computed above, together with the key that identifies
        // the PDF font.
        stream.writeTextFont( pdffont.getKey(), twipHeight );
        stream.writeTextMatrix( fontTransform );
        stream.writeText( text, pdffont );
        stream.writeTextEnd();
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iterator, (float)x, (float)y );
    }

    /**
     * Only reports the call as not supported; nothing is written to the stream.
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        notSupported( "GraphicsPDF.drawString(AttributedCharacterIterator)" );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        // The glyph outlines are placed at (x, y) and filled as paths with the current paint, so
        // no PDF font is involved.
        fill( g.getOutline( x, y ) );
    }

    @Override
    public Graphics create() {
        // Disposing the copy writes nothing; only the root closes the states it opened.
        return new GraphicsPDF( this );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        // Width and height are at least 1 so horizontal and vertical lines still get an area to
        // check; (10,5)-(10,30) gives rectangle 10,5,1,25.
        updateStreamState( 3,
                           new Rectangle( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.max( 1, Math.abs( x2 - x1 ) ), Math.max( 1, Math.abs( y2
                          - y1 ) ) ), null );
        stream.writePathNew( x1, y1 );
        stream.writePathStraight( x2, y2 );
        stream.writePathStroke();
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        // The same rectangle is used both as the overdraw check area and as the path drawn.
        updateStreamState( 1, new Rectangle( x, y, width, height ), null );
        stream.writePathRectangle( x, y, width, height );
        stream.writePathFill( false );
    }

    @Override
    public void drawRect( int x, int y, int width, int height ) {
        updateStreamState( 3, new Rectangle( x, y, width, height ), null );
        stream.writePathRectangle( x, y, width, height );
        stream.writePathStroke();
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // drawArc uses an open arc and fillArc a pie wedge, as the Graphics contract requires.
        draw( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void drawPolyline( int xPoints[], int yPoints[], int nPoints ) {
        // The first point is read before the loop, so nPoints must be at least 1; with exactly 1
        // only a moveTo is built.
        GeneralPath polyline = new GeneralPath();
        polyline.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ ) {
            polyline.lineTo( xPoints[i], yPoints[i] );
        }
        draw( polyline );
    }

    @Override
    public void drawPolygon( int xPoints[], int yPoints[], int nPoints ) {
        draw( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillPolygon( int xPoints[], int yPoints[], int nPoints ) {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // filter with a null destination returns a new image, which is then drawn at (x, y) at its
        // own size.
        drawImage( op.filter( img, null ), x, y, null );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        // The image is written immediately, so the observer is never needed again and true is
        // returned.
        drawImageImpl( img, createImageTx( x, y, width, height ) );
        return true;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        // The background is filled with the current state first, then the old colour is restored
        // before the image is drawn over it.
        Color oldcolor = getColor();
        setColor( bgcolor );
        fillRect( x, y, width, height );
        setColor( oldcolor );
        return drawImage( img, x, y, width, height, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
                              ImageObserver observer ) {
        // cut the source section into a separate image
        int w = sx2 - sx1;
        int h = sy2 - sy1;
        // Waits for the image to load so the copy below draws complete pixels.
        ImageUtils.waitForImage( img );
        BufferedImage sub = (BufferedImage)ImageUtils.newBufferedImage( w, h );
        sub.createGraphics().drawImage( img, 0, 0, w, h, sx1, sy1, sx2, sy2, observer );
        if( bgcolor != null ) {
            Color oldcolor = getColor();
            setColor( bgcolor );
            fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1 );
            setColor( oldcolor );
        }
        // The copy is scaled to the destination rectangle by the plain drawImage path.
        return drawImage( sub, dx1, dy1, dx2 - dx1, dy2 - dy1, null );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform trans, ImageObserver observer ) {
        // The unit-square image transform is applied first and trans on top of it, so trans
        // positions the image in user space.
        AffineTransform baseTx = new AffineTransform( trans );
        baseTx.concatenate( createImageTx( 0, 0, img.getWidth( observer ), img.getHeight( observer ) ) );
        drawImageImpl( img, baseTx );
        return true;
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform trans ) {
        AffineTransform baseTx = new AffineTransform( trans );
        baseTx.concatenate( createImageTx( 0, 0, img.getWidth(), img.getHeight() ) );
        // Rendered images are converted to a BufferedImage because drawImageImpl works on Image.
        drawImageImpl( PDFImage.convertToBufferedImage( img ), baseTx );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform trans ) {
        drawRenderedImage( img.createDefaultRendering(), trans );
    }

    /**
     * Convert the provided image to PDF and draw it with the provided transform.
     * 
     * @param img the image to draw
     * @param trans the transform to apply for the image
     */
    private void drawImageImpl( Image img, AffineTransform trans ) {
        // Null rectangles mean neither the overdraw nor the clip area is checked for images.
        updateStreamState( 1, null, null ); // No overdraw check
        PDFImage pdfImg;
        try {
            // PNG encoding is tried first; if it throws an IOException or
            // UnsupportedFormatException, the generic PDFImage encoding is used.
            pdfImg = PDFImagePNG.create( context, img, -1 );
        } catch( IOException | PDFImage.UnsupportedFormatException ex ) {
            pdfImg = new PDFImage( context, img );
        }

        // Registered with the page so the key written below resolves to this image.
        page.registerImage( pdfImg );
        stream.writeComment( "drawImage() [[ " );
        // Push and pop confine the image matrix to this one XObject, so the state pdfState tracks
        // stays valid.
        stream.writePushGraphicsState();
        stream.writeMatrix( trans );
        stream.writeXObject( pdfImg.getKey() );
        stream.writePopGraphicsState();
        stream.writeComment( "]] drawImage()" );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        // Only reports the call as not supported; nothing is copied.
        notSupported( "copyArea()" );
    }

    /**
     * Create a floating point Transform that will convert the Image into a location info.
     * 
     * @param x the x position
     * @param y the y position
     * @param w the desired width of the Image
     * @param h the desired height of the Image
     * @return a Transform that has size info included
     */
    private static AffineTransform createImageTx( int x, int y, int w, int h ) {
        // An image XObject fills the unit square; this matrix scales it to w by h and flips it for
        // the y-down space. For x=10, y=20, w=100, h=50, (0,0) maps to (10,70) and (1,1) to
        // (110,20).
        return new AffineTransform( w, 0.0f, 0.0f, -h, x, y + h );
    }

    /**
     * Roll back this Graphics to the state when it was created. This will prevent dispose() from adding anything to the PDF data stream.
     */
    public void rollback() {
        // Copies share the stream, so their output is removed as well; clearing the flag keeps
        // dispose from writing pops for pushes that no longer exist.
        stream.getInternalData().setLength( streamPosOnStart );
        isRootGraphics = false;
    }

    /**
     * Public static entry point that delegates to GraphicsBase.notSupported.
     */
    public static void notSupported( String str ) {
        GraphicsBase.notSupported( str );
    }

    @Override
    public FontMetrics getFontMetrics( Font f ) {
        try {
            // The font size is treated as pixels and converted to twips before the layout is
            // looked up through the page's font handler.
            FontLayout layout = context.getFontHandler().getFontlayout( f.getName(), f.getStyle(), UnitUtils.pixelToTwips( f.getSize() ), "", page );
            return new FontMetricsFromLayout( layout );
        } catch( ReportException ex ) {
            // On a ReportException the error is logged and the base class's metrics are returned.
            BaseUtils.error( "Cannot create FontMetrics for font " + f + ". Using default." );
            BaseUtils.error( ex );
            return super.getFontMetrics( f );
        }
    }

    /**
     * Add a highlight annotation to the page.
     * 
     * @param rects the rectangle areas to highlight
     * @param text the hover text
     * @param color the color to highlight
     */
    public void annotateHighlight( Rectangle2D[] rects, String text, Color color ) {
        // Convert rectangles to device location.
        AffineTransform tx = getInternalTransform();
        // The caller's array is overwritten in place; each rectangle becomes the axis-aligned
        // bounds of its shape under the internal transform, including the pixel-to-point scale and
        // y flip.
        for( int i = 0; i < rects.length; i++ ) {
            rects[i] = tx.createTransformedShape( rects[i] ).getBounds2D();
        }
        PDFHighlightAnnotation highlight = new PDFHighlightAnnotation( context, rects );
        highlight.setText( text );
        highlight.setColor( color );
        // The canvas adds the annotation; nothing is written to the content stream.
        canvas.addAnnotation( highlight );
    }
}
