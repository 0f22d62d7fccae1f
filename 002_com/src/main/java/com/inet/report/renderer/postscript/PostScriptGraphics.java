/*
 * Implements Java2D drawing by writing PostScript operators into the renderer's image stream and
 * copying that stream into the document stream when dispose is called. Coordinates go through the
 * current transform, are multiplied by 15 and are shifted by the renderer margins plus this
 * context's offsets before they are written. Each clip change wraps its clip in a save. The
 * matching restore is written before the next clip or at dispose, tracked by saveDepth and
 * hasPendingState. create clones the context with a higher nestingLevel and registers the copy
 * with the layout, so that disposing the top-level context can close a first-level child's open
 * saves.
 */
package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseGraphics2D;
import com.inet.report.ImageHelper;
import com.inet.report.config.font.FontHelper;
import com.inet.report.util.MemoryStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

/**
 * Graphics implementation that writes PostScript.
 */
class PostScriptGraphics extends BaseGraphics2D
{
    private RenderContext renderer;

    private PageLayout2 layout;

    private PostScriptFontManager fontManager;

    private PostScriptColorManager textWriter;

    /**
     * Receives every color set on this context.
     */
    private AlphaUtil colorWriter;

    private PostScriptImageWriter imageWriter;

    /**
     * Stream that all drawing goes into until dispose copies it to output.
     */
    private MemoryStream buffer;

    private MemoryStream output;

    /**
     * Set when the buffered content was dropped or the last open clip save was restored.
     */
    private boolean bufferDiscarded = true;

    /**
     * True while a save written by a clip method is open and is to be restored before the next
     * clip.
     */
    private boolean hasPendingState = false;

    /**
     * Number of saves written by clip methods and not yet restored.
     */
    private int saveDepth = 0;

    /**
     * 0 for a context built by the constructor; each create gives the copy its parent's level plus
     * one.
     */
    private int nestingLevel = 0;

    /**
     * Added with the renderer margins to every device x coordinate; offsetY does the same for y.
     */
    private int offsetX = 0;

    private int offsetY = 0;

    /**
     * Creates a PostScript graphics context for the given renderer.
     */
    PostScriptGraphics( int xOffset, int yOffset, int initialWidth, int initialHeight, RenderContext psRenderer )
    {
        // Without a renderer the context stays unconfigured and all its collaborators remain null.
        if( psRenderer == null )
        {
            return;
        }

        //instantiate class variables from renderer
        renderer = psRenderer;
        layout = (PageLayout2)renderer.getLayout();
        fontManager = renderer.getFontManager();
        textWriter = renderer.getColorManager();
        colorWriter = renderer.getStreamFilter();
        imageWriter = renderer.getShadingWriter();

        //Stream writer
        buffer = renderer.getImageStream();
        output = renderer.getDocumentStream();
        offsetX = xOffset;
        offsetY = yOffset;
        saveDepth = 0;
        hasPendingState = false;
        bufferDiscarded = false;
        // The initial clip is the given size divided by 15, because sizes come in the renderer's
        // units at 15 per user unit; for example, 9000 gives 600.
        super.setUserClip( new Rectangle2D.Double( 0, 0, initialWidth / 15.0, initialHeight / 15.0 ) );
        // Passes the inherited font through setFont so the font manager holds a matching scaled
        // font from the start.
        setFont( getFont() );
    }

    @Override
    public Graphics create()
    {
        try
        {
            PostScriptGraphics child = (PostScriptGraphics)clone();
            // The save counters are reset so that the copy restores only the saves it writes
            // itself.
            child.hasPendingState = false;
            child.bufferDiscarded = false;
            child.saveDepth = 0;
            child.nestingLevel = nestingLevel + 1;
            // Registering the copy lets the top-level dispose find it and close its open saves.
            layout.getGraphicsCanvases().add( child );
            return child;
        }
        catch( Exception ex )
        {
            // Only the exception text is kept; the cause is not chained.
            throw new RuntimeException( ex.toString() );
        }
    }

    @Override
    public void setUserClip( Shape clip )
    {
        super.setUserClip( clip );

        bufferDiscarded = false;
        // A clip save still open from an earlier clip is restored first, so clips replace each
        // other instead of piling up nested saves; saveDepth then grows by at most one.
        if( hasPendingState )
        {
            popState( buffer );
        }
        hasPendingState = true;
        PsStreamUtil.saveGraphicsState( buffer );
        saveDepth++;

        //write PS matrix and clip
        Bounds b = PostScriptGeometry.createClipPath( clip, 0, 0, true );
        PsStreamUtil.writeClip( buffer, b, 1 );
    }

    @Override
    public void clip( Shape s )
    {
        super.clip( s );
        appendClip( s );
    }

    @Override
    public void setClip( Shape clip )
    {
        super.setClip( clip );
        appendClip( clip );
    }

    private void appendClip( Shape shape )
    {
        if( hasPendingState )
        {
            popState( buffer );
        }
        hasPendingState = true;
        PsStreamUtil.saveGraphicsState( buffer );
        saveDepth++;

        // Writes the superclass's device clip rather than the raw shape, shifted by margins and
        // offsets.
        Bounds b = PostScriptGeometry.createPath( getDeviceClip(), renderer.getLeftMargin() + offsetX, renderer.getTopMargin() + offsetY, true );
        PsStreamUtil.writeClip( buffer, b, 1 );
    }

    @Override
    public void dispose()
    {
        super.setTransform( new AffineTransform() );

        //only fitting the save/restore working
        if( saveDepth < 1 && nestingLevel > 0 )
        {
            bufferDiscarded = true;
            hasPendingState = false;
        }
        else
        {
            bufferDiscarded = false;
            hasPendingState = true;
            if( saveDepth > 0 )
            {
                // Each popState restores only while saves are open and pending. With saveDepth 1
                // the first call restores and clears pending, so the second does nothing. With
                // saveDepth 3, two restores are written and one save stays open.
                popState( buffer );
                popState( buffer );
            }
            // A top-level context with no open saves of its own closes the saves of the first
            // first-level child that still holds any, and of no other child.
            if( nestingLevel == 0 && saveDepth == 0 )
            {
                PostScriptGraphics child;
                final int count = layout.getGraphicsCanvases().size();
                for( int i = 0; i < count; i++ )
                {
                    child = (PostScriptGraphics)layout.getGraphicsCanvases().get( i );
                    if( child.nestingLevel == 1 && child.saveDepth > 0 )
                    {
                        int size = child.saveDepth;
                        for( int n = 0; n < size; n++ )
                        {
                            child.hasPendingState = true;
                            child.bufferDiscarded = false;
                            child.popState( buffer );
                        }
                        break;
                    }
                }
            }

            // Copies everything buffered to the document stream, clears the buffer and makes the
            // document stream the renderer's current target.
            buffer.writeTo( output );
            buffer.reset();

            renderer.setCurrentStream( output );
        }
    }

    @Override
    public void scale( double sx, double sy )
    {
        super.scale( sx, sy );
    }

    @Override
    public void translate( int x, int y )
    {
        super.translate( x, y );
    }

    @Override
    public void translate( double x, double y )
    {
        super.translate( x, y );
    }

    @Override
    public void transform( AffineTransform newTransform )
    {
        super.transform( newTransform );
    }

    @Override
    public void setTransform( AffineTransform newTransform )
    {
        super.setTransform( newTransform );
    }

    /**
     * Called when a new affine transformation is set. Nothing is written here.
     */
    @Override
    protected void onSetTransform( AffineTransform xform )
    {
    }

    /**
     * Called when a transformation is concatenated to the existing affine transformation.
     */
    @Override
    protected void onConcatenateTransform( AffineTransform xform )
    {
        double[] mat = new double[6];
        xform.getMatrix( mat );
    }

    @Override
    public void setColor( Color color )
    {
        super.setColor( color );
        colorWriter.setColor( color );
    }

    @Override
    public void fill( Shape s )
    {
        // The shape is transformed here, so the path builder receives device coordinates along
        // with margins plus offsets as its shift.
        Shape deviceShape = getTransform().createTransformedShape( s );
        Bounds b = PostScriptGeometry.createPath( deviceShape, renderer.getLeftMargin() + offsetX, renderer.getTopMargin() + offsetY, true );

        // The winding rule is read from the untransformed shape; an AffineTransform does not
        // change it.
        int windingRule = s.getPathIterator( null ).getWindingRule();
        Paint paint = getPaint();
        int cc = 0;
        if( paint != null )
        {
            if( paint instanceof Color )
            {
                // Solid colors are converted to the packed cc value used by fillPathWithColor at
                // the end.
                cc = ColorUtils.toCcColor( (Color)paint );
            }
            else if( paint instanceof TexturePaint )
            {
                TexturePaint texturePaint = (TexturePaint)paint;
                texturePaint.getImage();
                Rectangle2D textureRect = texturePaint.getAnchorRect();
                textureRect.getX();
                textureRect.getY();
                // Texture paint ends the call here with the path type set to 0 and no fill
                // operator written.
                b.setType( 0 );
                return;
            }
            else if( paint instanceof GradientPaint )
            {
                GradientPaint gradientPaint = (GradientPaint)paint;
                boolean cyclic = gradientPaint.isCyclic();
                float[] rgbStart = gradientPaint.getColor1().getRGBColorComponents( null );
                float[] rgbEnd = gradientPaint.getColor2().getRGBColorComponents( null );

                // calculate gradient position from the current transform
                AffineTransform transform = getTransform();
                Point2D pt1 = transform.transform( gradientPaint.getPoint1(), null );
                Point2D pt2 = transform.transform( gradientPaint.getPoint2(), null );

                // Gradient end points follow the same mapping as text and images: transform, times
                // 15, plus margin and offset. For example, x 10 with an identity transform, left
                // margin 100 and offsetX 0 gives 250.
                double x1 = pt1.getX() * 15.0 + renderer.getLeftMargin() + offsetX;
                double y1 = pt1.getY() * 15.0 + renderer.getTopMargin() + offsetY;
                double x2 = pt2.getX() * 15.0 + renderer.getLeftMargin() + offsetX;
                double y2 = pt2.getY() * 15.0 + renderer.getTopMargin() + offsetY;

                if( cyclic )
                {
                    // cyclic gradients are not supported
                    super.setTransform( new AffineTransform() );
                    // A cyclic gradient drops everything buffered so far and reports the operation
                    // as unsupported, then falls through to fillPath below.
                    buffer.reset();
                    bufferDiscarded = true;
                    unsupportedOperation( "PS: GradientPaint Cyclic" );
                }
                // support axial gradient paint only for level >= 3 and else replace by average color
                else if( renderer.getLevel() >= 3 )
                {
                    AlphaUtil.writeAxialShading( rgbStart, rgbEnd, x1, y1, x2, y2, renderer, cyclic );
                }
                else
                {
                    colorWriter.setAverageColor( rgbStart, rgbEnd );
                }
                // Gradient fills return here and never reach fillPathWithColor.
                PostScriptGeometry.fillPath( buffer, b, windingRule );
                return;
            }
        }
        else
        {
            try
            {
                // Without a paint the current color is used; if the conversion throws, cc stays 0.
                cc = ColorUtils.toCcColor( getColor() );
            }
            catch( Exception e )
            {
                // color stays 0
            }
        }
        PostScriptGeometry.fillPathWithColor( buffer, b, windingRule, cc );
    }

    @Override
    public void draw( Shape s )
    {
        Shape deviceShape = getTransform().createTransformedShape( s );
        Bounds b = PostScriptGeometry.createPath( deviceShape, renderer.getLeftMargin() + offsetX, renderer.getTopMargin() + offsetY, false );
        Stroke stroke = getStroke();
        // With a stroke, the stroke's outline of the untransformed shape is filled; fill then
        // applies the transform, so stroke widths scale with it.
        if( stroke != null )
        {
            Shape shape = stroke.createStrokedShape( s );
            GeneralPath fillShape = new GeneralPath( shape );
            // Nonzero winding keeps the overlapping parts of the outline, such as at joins,
            // filled.
            fillShape.setWindingRule( GeneralPath.WIND_NON_ZERO );
            fill( fillShape );
        }
        else
        {
            float lineWidth = 1f;
            float[] dash = null;
            double miterLimit = 10.0;

            // Without a stroke, a fixed 1-unit solid line with miter limit 10 is stroked; black is
            // passed only when no color is set, and null otherwise.
            if( getColor() == null )
            {
                ElementRenderer.strokePath( buffer, b, Color.black, miterLimit, dash, lineWidth );
            }
            else
            {
                ElementRenderer.strokePath( buffer, b, null, miterLimit, dash, lineWidth );
            }
        }
    }

    @Override
    public void setFont( Font called_font )
    {
        super.setFont( called_font );
        // A null font reaches only the superclass; the font manager keeps its previous font.
        if( called_font == null )
        {
            return;
        }

        Font newFont = null;
        String fontName = called_font.getName();
        // The point size is scaled by 15 and truncated; for example, 10.5 gives 157.
        int size3 = (int)( called_font.getSize2D() * 15.0F );
        // Names with these three prefixes come from FontHelper and all others from the font
        // manager; either result becomes the font manager's current font.
        if( fontName.startsWith( "fHelvetica" ) || fontName.startsWith( "fTimes" ) || fontName.startsWith( "fCourier" ) )
        {
            newFont = FontHelper.getFont( fontName, called_font.getStyle(), size3 );
        }
        else
        {
            newFont = fontManager.getFont( fontName, called_font.getStyle(), size3 );
        }
        fontManager.setFont( newFont );
    }

    /**
     * Writes the text at the given position.
     */
    @Override
    public void drawString( String str, int x, int y )
    {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void drawString( String str, float x1, float y1 )
    {
        // The save is opened and the matrix written here; the text is then shown at 0,0 of that
        // matrix.
        PsStreamUtil.saveGraphicsState( buffer );

        Point2D.Double point = new Point2D.Double( x1, y1 );
        Point2D npoint = getTransform().transform( point, null );

        double[] matrix = new double[] { 1, 0, 0, 1, 0, 0 };
        getTransform().getMatrix( matrix );
        // The matrix keeps the transform's scale and shear but replaces its translation with the
        // device position of (x1,y1), times 15 plus margins and offsets. For example, a translate
        // by 5 with x1 = 2 gives 7, which becomes 105 before the margin is added.
        matrix[4] = npoint.getX() * 15.0 + renderer.getLeftMargin() + offsetX;
        matrix[5] = npoint.getY() * 15.0 + renderer.getTopMargin() + offsetY;

        PsStreamUtil.writeMatrix( buffer, matrix );

        textWriter.showText( str, 0.0F, 0.0F, true );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        drawString( iterator, (float)x, (float)y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        // Attributed text is reported as unsupported, and nothing is written.
        unsupportedOperation( "drawString with AttributedCharacterIterator" );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        // Glyphs are filled as outline shapes at (x, y), so no font operators are used.
        fill( g.getOutline( x, y ) );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        unsupportedOperation( "copyArea(int x, int y, int width, int height, int dx, int dy)" );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        draw( new Line2D.Double( x1, y1, x2, y2 ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        // ORing the two arcs gives a positive value only when neither is negative and at least one
        // is non-zero. For example, 0 and 5 give a rounded path, while -1 and 5 fall back to a
        // plain rectangle.
        if( ( arcWidth | arcHeight ) > 0 )
        {
            draw( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
        }
        else
        {
            drawRect( x, y, width, height );
        }
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        // Same sign test as drawRoundRect; a non-positive result fills a plain rectangle.
        if( ( arcWidth | arcHeight ) > 0 )
        {
            fill( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
        }
        else
        {
            fillRect( x, y, width, height );
        }
    }

    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        draw( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        fill( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int a_start, int a_end )
    {
        // The outline uses an open arc; fillArc uses PIE so the filled region reaches the center.
        draw( new Arc2D.Double( x, y, width, height, a_start, a_end, Arc2D.OPEN ) );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int arcStart, int arcEnd )
    {
        fill( new Arc2D.Double( x, y, width, height, arcStart, arcEnd, Arc2D.PIE ) );
    }

    @Override
    public void drawPolyline( int xPoints[], int yPoints[], int nPoints )
    {
        // Null arrays, fewer than one point, or arrays shorter than nPoints draw nothing instead
        // of throwing.
        if( xPoints == null || yPoints == null )
        {
            return;
        }
        if( nPoints < 1 )
        {
            return;
        }
        if( xPoints.length < nPoints || yPoints.length < nPoints )
        {
            return;
        }
        // A polyline stays open; drawPolygon and fillPolygon pass true to close the path.
        draw( buildPolyPath( xPoints, yPoints, nPoints, false ) );
    }

    @Override
    public void drawPolygon( int xPoints[], int yPoints[], int nPoints )
    {
        if( xPoints == null || yPoints == null )
        {
            return;
        }
        if( nPoints < 1 )
        {
            return;
        }
        if( xPoints.length < nPoints || yPoints.length < nPoints )
        {
            return;
        }
        draw( buildPolyPath( xPoints, yPoints, nPoints, true ) );
    }

    @Override
    public void fillPolygon( int xPoints[], int yPoints[], int nPoints )
    {
        if( xPoints == null || yPoints == null )
        {
            return;
        }
        if( nPoints < 1 )
        {
            return;
        }
        if( xPoints.length < nPoints || yPoints.length < nPoints )
        {
            return;
        }
        fill( buildPolyPath( xPoints, yPoints, nPoints, true ) );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        PsStreamUtil.saveGraphicsState( buffer );
        // The image transform is appended to the current one; its scale and shear are written as
        // they are, while the translation is mapped by times 15 plus margin and offset.
        AffineTransform ctm = new AffineTransform( getTransform() );
        ctm.concatenate( xform );
        double[] matrix = new double[] { 1, 0, 0, 1, 0, 0 };
        ctm.getMatrix( matrix );
        matrix[4] = matrix[4] * 15.0 + renderer.getLeftMargin() + offsetX;
        matrix[5] = matrix[5] * 15.0 + renderer.getTopMargin() + offsetY;
        PsStreamUtil.writeMatrix( buffer, matrix );
        // The image is placed at the matrix origin with its pixel size times 15; for example, 40
        // pixels give 600.
        return imageWriter.drawImage( img, 0, 0, img.getWidth( obs ) * 15, img.getHeight( obs ) * 15, null );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        // op.filter with a null destination yields a new image, and the result is drawn translated
        // to (x, y).
        img = op.filter( img, null );
        AffineTransform xform = new AffineTransform( 1.0F, 0.0F, 0.0F, 1.0F, x, y );
        drawImage( img, xform, null );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xForm )
    {
        // The render transform is concatenated only while this image is drawn, and the previous
        // transform is restored afterwards.
        AffineTransform old = this.getTransform();
        this.transform( xForm );
        // The rendered image is first copied into a 4-byte ABGR BufferedImage so that it reaches
        // drawImage as an Image.
        BufferedImage buf = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR );
        ( (Graphics2D)buf.getGraphics() ).drawRenderedImage( img, new AffineTransform() );
        buf.flush();
        // With a null bgcolor, this drawImage overload fills the layout's background color behind
        // the image.
        drawImage( buf, 0, 0, img.getWidth(), img.getHeight(), null, null );
        this.setTransform( old );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xForm )
    {
        this.drawRenderedImage( img.createDefaultRendering(), xForm );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
        return drawImage( img, x, y, width, height, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
    {
        return drawImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ), bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        Paint prevPaint = getPaint();
        Color prevColor = getColor();
        // Without a background color the layout supplies one: the normal back color at top level,
        // otherwise the group back color.
        if( bgcolor == null )
        {
            if( layout.isTopLevel() )
            {
                // set null color to default backcolor
                bgcolor = ColorUtils.toJavaColor( layout.getNormalBackColor() );
            }
            else
            {
                bgcolor = ColorUtils.toJavaColor( layout.getGroupBackColor() );
            }
        }
        // The background rectangle is filled under the current transform before the image, and
        // paint and color are restored afterwards.
        if( bgcolor != null )
        {
            setPaint( bgcolor );
            fillRect( x, y, width, height );
        }
        boolean res = drawImageArea( img, x, y, width, height, bgcolor );
        if( bgcolor != null )
        {
            setPaint( prevPaint );
            setColor( prevColor );
        }
        return res;
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer )
    {
        // crop receives the left and top offsets plus the distances from sx2 and sy2 to the right
        // and bottom edges; for example, width 100 and sx2 60 pass 40. The result is drawn at the
        // destination size.
        img = ImageHelper.crop( img, sx1, sy1, img.getWidth( observer ) - sx2, img.getHeight( observer ) - sy2 );
        return drawImage( img, dx1, dy1, dx2 - dx1, dy2 - dy1, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer )
    {
        Paint prevPaint = getPaint();
        Color prevColor = getColor();
        // Unlike the overload above, a null bgcolor here means no background fill at all.
        if( bgcolor != null )
        {
            setPaint( bgcolor );
            fillRect( dx1, dy1, dx2 - dx1, dy2 - dy1 );
        }
        img = ImageHelper.crop( img, sx1, sy1, img.getWidth( observer ) - sx2, img.getHeight( observer ) - sy2 );
        boolean res = drawImageArea( img, dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor );
        if( bgcolor != null )
        {
            setPaint( prevPaint );
            setColor( prevColor );
        }
        return res;
    }

    private boolean drawImageArea( Image img, int x, int y, int width, int height, Color bgcolor )
    {
        // Writes a save and a matrix whose translation is the device position of (x, y), then lets
        // the image writer draw at its origin with the size times 15; for example, width 20
        // becomes 300.
        PsStreamUtil.saveGraphicsState( buffer );

        Point2D.Double point = new Point2D.Double( x, y );
        Point2D npoint = getTransform().transform( point, null );

        double[] matrix = new double[] { 1, 0, 0, 1, 0, 0 };
        getTransform().getMatrix( matrix ); // keep scale setups
        matrix[4] = npoint.getX() * 15.0 + renderer.getLeftMargin() + offsetX;
        matrix[5] = npoint.getY() * 15.0 + renderer.getTopMargin() + offsetY;

        PsStreamUtil.writeMatrix( buffer, matrix );
        boolean res = imageWriter.drawImage( img, 0, 0, width * 15, height * 15, bgcolor );
        return res;
    }

    // ****** internal helper ******

    private void popState( MemoryStream buffer )
    {
        // Does nothing once saveDepth is 0, so extra calls write nothing.
        if( this.saveDepth > 0 )
        {
            this.saveDepth--;
            // The depth drops even when no state is pending, but a restore is written only for a
            // pending state; reaching 0 clears the pending flag and marks the buffer discarded.
            if( hasPendingState )
            {
                if( this.saveDepth <= 0 )
                {
                    hasPendingState = false;
                    bufferDiscarded = true;
                }
                PsStreamUtil.restoreGraphicsState( buffer );
            }
        }
    }

    /**
     * Creates a path from the given points.
     */
    private Shape buildPolyPath( int xPoints[], int yPoints[], int nPoints, boolean closePath )
    {
        int i, x, y;
        GeneralPath buf = new GeneralPath();
        // A single point yields only a moveTo, with no line segment.
        if( nPoints == 1 )
        {
            buf.moveTo( xPoints[0], yPoints[0] );
        }
        else
        {
            for( i = 0; i < nPoints; i++ )
            {
                x = xPoints[i];
                y = yPoints[i];

                if( i < nPoints - 1 )
                {
                    int x2 = xPoints[i + 1];
                    int y2 = yPoints[i + 1];
                    Line2D line = new Line2D.Double( x, y, x2, y2 );
                    // Each segment joins the previous one, so n points form one subpath of n-1
                    // lines; for example, 3 points give 2 lines, plus a closing line for polygons.
                    buf.append( line, true );
                }
            }
            if( closePath )
            {
                buf.closePath();
            }
        }
        return buf;
    }

}
