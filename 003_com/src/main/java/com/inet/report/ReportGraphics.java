/*
 * Implements Graphics2D by recording drawing into an SVG-style byte buffer instead of pixels. The
 * constructor opens an outer transform, by default a scale of 15, and dispose closes it and copies
 * the whole buffer to the output writer exactly once, so nothing reaches the output before
 * dispose. Every outline or filled shape ends in fill, which moves it into device space, cuts it
 * with the combined clip and writes it as a path with the current paint. Images are PNG-encoded
 * and written under a transform, and text becomes string elements except glyph vectors, which are
 * filled as outlines. The clip is kept as an area in device space, rebuilt from the user clip and
 * the clip whenever it is marked dirty.
 */
package com.inet.report;

import com.inet.report.encode.PngEncoder;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.BinaryWriter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

class ReportGraphics extends AbstractGraphics2D
{

    /**
     * Collects all drawing; it is written to output only in dispose.
     */
    private BinaryWriter svgBuffer;

    private BinaryWriter output;

    /**
     * Cached result of getClipArea; it is null when neither a user clip nor a clip is set.
     */
    private java.awt.geom.Area clipArea; // Combined clip area, in device space

    /**
     * Lets a clip set under one transform still map correctly after later transform changes.
     */
    private AffineTransform savedTransform; // Transform at the time the clip was set

    private boolean disposed;

    public ReportGraphics( BinaryWriter output )
    {
        this( output, null );
    }

    public ReportGraphics( BinaryWriter output, AffineTransform transform )
    {
        this.output = output;
        this.svgBuffer = new BinaryWriter();
        // Example: with the default scale a shape 2 units wide becomes 30 units wide in the
        // output.
        transform = transform != null ? transform : AffineTransform.getScaleInstance( 15, 15 );
        SVGUtils.writeStartTransform( svgBuffer, transform );
    }

    /**
     * @see java.awt.Graphics#copyArea(int, int, int, int, int, int)
     */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        throwUnsupported( "copyArea(int,int,int,int,int,int)" );
    }

    /**
     * @see java.awt.Graphics#create()
     */
    @Override
    public Graphics create()
    {
        throwUnsupported( "create()" );
        return this;
    }

    /**
     * @see java.awt.Graphics#dispose()
     */
    @Override
    public void dispose()
    {
        // The flag makes repeated dispose calls do nothing, so the end transform and the buffer
        // copy happen once; drawing after dispose only reaches the buffer.
        if( !disposed )
        {
            disposed = true;
            SVGUtils.writeEndTransform( svgBuffer );
            output.write( svgBuffer.toByteArray() );
        }
    }

    /**
     * @see java.awt.Graphics2D#draw(Shape)
     */
    @Override
    public void draw( Shape s )
    {
        // Turns the outline into a filled shape with the current stroke, so lines are clipped and
        // written exactly like fills.
        fill( getStroke().createStrokedShape( s ) );
    }

    protected java.awt.geom.Area getClipArea()
    {
        if( isClipDirty() )
        {
            // With no user clip this starts with no area, so only the clip, if any, applies.
            clipArea = ( getUserClip() == null ? null : new java.awt.geom.Area( getUserClip() ) );
            if( getClip() != null )
            {
                java.awt.geom.Area clipsArea = new java.awt.geom.Area( getClip() );
                // The clip was given in user space under the transform saved when it was set;
                // mapping it with that transform puts it in the same device space as the fill
                // areas.
                clipsArea.transform( savedTransform );
                if( clipArea == null )
                {
                    clipArea = clipsArea;
                }
                else
                {
                    // With both a user clip and a clip present, only their overlap may be painted.
                    clipArea.intersect( clipsArea );
                }
            }
            clearClipDirty();
        }
        return clipArea;
    }

    @Override
    public void setUserClip(Shape s) {
        // Records the transform before the parent stores the clip, so getClipArea can map it
        // later.
        savedTransform = getTransform();
        super.setUserClip(s);
    }

    @Override
    public void setClip(Shape s) {
        savedTransform = getTransform();
        super.setClip(s);
    }

    /**
     * @see java.awt.Graphics#clip(Shape)
     */
    @Override
    public void clip( Shape s )
    {
        // Merges s with the current clip: s is mapped to device space, intersected, then mapped
        // back with the inverse transform so setClip receives user coordinates; with no current
        // clip, s is set as given.
        if( s != null )
        {
            java.awt.geom.Area clip = getClipArea();
            if( clip != null )
            {
                java.awt.geom.Area theClip = new java.awt.geom.Area( s ).createTransformedArea( getTransform() );
                clip.intersect( theClip );
                try
                {
                    clip.transform( getTransform().createInverse() );
                    s = clip;
                }
                catch( NoninvertibleTransformException e )
                {
                    // If the transform cannot be inverted, s is set unchanged, without the
                    // intersection.
                    e.printStackTrace();
                }
            }
        }
        setClip( s );
    }

    /**
     * No work is needed before a transform change, because the clip carries its own
     * savedTransform.
     */
    @Override
    protected void beforeTransform( AffineTransform transform )
    {
    }

    @Override
    protected void beforeSetTransform( AffineTransform transform )
    {
    }

    /**
     * @see java.awt.Graphics#drawArc(int, int, int, int, int, int)
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        draw( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    /**
     * @see java.awt.Graphics2D#drawGlyphVector(GlyphVector, float, float)
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        // Text drawn this way is written as filled outline paths placed at x, y, not as a text
        // element.
        fill( AffineTransform.getTranslateInstance( x, y ).createTransformedShape( g.getOutline() ) );
    }

    /**
     * @see java.awt.Graphics2D#drawImage(BufferedImage, BufferedImageOp, int, int)
     */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        // The image goes through the plain placement path at x, y; op is not passed on.
        drawImage( img, x, y, null );
    }

    /**
     * @see java.awt.Graphics2D#drawImage(Image, AffineTransform, ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, AffineTransform transform, ImageObserver observer )
    {
        int width = img.getWidth( null );
        int height = img.getHeight( null );
        // -1 is the AWT value for a size not yet known; nothing is written and false is returned.
        if( width == -1 || height == -1 )
        {
            return false;
        }
        byte[] rawImageData = null;
        try
        {
            // Encoding errors are logged only in debug mode; the image element is still written
            // and false is returned.
            rawImageData = PngEncoder.encodePngScaled( img, width, height, observer );
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        AffineTransform t = getTransform();
        // The image's own transform is applied after the current one, so the image is drawn at its
        // origin in its own coordinates.
        t.concatenate( transform );
        SVGUtils.writeStartTransform( svgBuffer, t );
        SVGUtils.writeImage( svgBuffer, rawImageData, null, 0, 0, width, height );
        SVGUtils.writeEndTransform( svgBuffer );
        return rawImageData == null ? false : true;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
    {
        // Sizes from the observer may be -1; drawEncodedImage then returns false without writing.
        return drawEncodedImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ) );
    }

    /**
     * @see java.awt.Graphics#drawImage(Image, int, int, ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
        return drawEncodedImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ) );
    }

    /**
     * @see java.awt.Graphics#drawImage(Image, int, int, int, int, Color, ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        return drawEncodedImage( img, x, y, width, height );
    }

    /**
     * @see java.awt.Graphics#drawImage(Image, int, int, int, int, ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
        return drawEncodedImage( img, x, y, width, height );
    }

    /**
     * Encodes the image scaled to width by height and writes it at x, y inside the internal
     * transform; returns false for an unknown size or a failed encoding.
     */
    private boolean drawEncodedImage( Image img, int x, int y, int width, int height )
    {
        if( width == -1 || height == -1 )
        {
            return false;
        }
        byte[] rawImageData = null;
        try
        {
            rawImageData = PngEncoder.encodePngScaled( img, width, height, null );
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        SVGUtils.writeStartTransform( svgBuffer, getInternalTransform() );
        SVGUtils.writeImage( svgBuffer, rawImageData, null, x, y, width, height );
        SVGUtils.writeEndTransform( svgBuffer );
        return rawImageData == null ? false : true;
    }

    /**
     * @see java.awt.Graphics#drawImage(Image, int, int, int, int, int, int, int, int, Color, ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer )
    {
        // The source rectangle is copied into its own image and drawn into the destination
        // rectangle.
        Image part = cropImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
        // An empty source or destination rectangle draws nothing and counts as complete.
        if( part == null )
        {
            return true;
        }
        // Any mirroring is already inside part, so the destination is normalised: dx1 10 and dx2 4
        // give x 4 and width 6.
        return drawEncodedImage( part, Math.min( dx1, dx2 ), Math.min( dy1, dy2 ), Math.abs( dx2 - dx1 ), Math.abs( dy2 - dy1 ) );
    }

    /**
     * @see java.awt.Graphics#drawImage(Image, int, int, int, int, int, int, int, int, ImageObserver)
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer )
    {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    /**
     * Copies the source rectangle of the image into a new image, mirrored as the destination corners require.
     * Returns null if the source or destination rectangle is empty.
     */
    private static Image cropImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer )
    {
        // part has the source size; scaling to the destination happens later in drawEncodedImage.
        int w = Math.abs( sx2 - sx1 );
        int h = Math.abs( sy2 - sy1 );
        if( w == 0 || h == 0 || dx1 == dx2 || dy1 == dy2 )
        {
            return null;
        }
        BufferedImage part = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics g = part.getGraphics();
        // Reversed destination corners swap the target corners. Example: dx1 10, dx2 4 and w 20
        // draw from x 20 to 0, mirroring the copy horizontally.
        g.drawImage( img, dx1 < dx2 ? 0 : w, dy1 < dy2 ? 0 : h, dx1 < dx2 ? w : 0, dy1 < dy2 ? h : 0, sx1, sy1, sx2, sy2, bgcolor, observer );
        g.dispose();
        return part;
    }

    /**
     * @see java.awt.Graphics#drawLine(int, int, int, int)
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        draw( new Line2D.Double( x1, y1, x2, y2 ) );
    }

    /**
     * @see java.awt.Graphics#drawOval(int, int, int, int)
     */
    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        draw( new Ellipse2D.Double( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        draw( new Polygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * @see java.awt.Graphics#drawPolyline(int[], int[], int)
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        GeneralPath path = new GeneralPath();
        // The first point is read without a check, so callers must pass at least one point.
        path.moveTo( xPoints[ 0 ], yPoints[ 0 ] );
        for( int i = 1; i < nPoints; i++ )
        {
            path.lineTo( xPoints[ i ], yPoints[ i ] );
        }
        draw( path );
    }

    /**
     * @see java.awt.Graphics2D#drawRenderableImage(RenderableImage, AffineTransform)
     */
    @Override
    public void drawRenderableImage( RenderableImage ri, AffineTransform xform )
    {
        drawRenderedImage( ri.createDefaultRendering(), xform );
    }

    /**
     * @see java.awt.Graphics2D#drawRenderedImage(RenderedImage, AffineTransform)
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        // The rendered image is copied into an ARGB image so it can take the same transformed
        // drawImage path.
        BufferedImage bufImage = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        bufImage.setData( img.getData() );
        drawImage( bufImage, xform, null );
    }

    /**
     * @see java.awt.Graphics#drawRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        draw( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * @see java.awt.Graphics2D#drawString(AttributedCharacterIterator, float, float)
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        drawString( getText( iterator ), x, y );
    }

    /**
     * @see java.awt.Graphics#drawString(AttributedCharacterIterator, int, int)
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        drawString( getText( iterator ), x, y );
    }

    /**
     * Collects the characters of the iterator into a string.
     */
    private static String getText( AttributedCharacterIterator iterator )
    {
        StringBuilder text = new StringBuilder();
        // Only the characters are kept; the attributes of the iterator are dropped.
        for( char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next() )
        {
            text.append( c );
        }
        return text.toString();
    }

    /**
     * @see java.awt.Graphics2D#drawString(String, float, float)
     */
    @Override
    public void drawString( String s, float x, float y )
    {
        AffineTransform t = getTransform();
        // Text is positioned by translating the transform to x, y and writing the string at the
        // origin with no rotation, using the current font and color.
        t.translate( x, y );
        SVGUtils.writeStartTransform( svgBuffer, t );
        SVGUtils.writeRotateString( svgBuffer, s, 0, 0, 0, getFont(), RDC.toCcColor( getColor() ) );
        SVGUtils.writeEndTransform( svgBuffer );
    }

    /**
     * @see java.awt.Graphics#drawString(String, int, int)
     */
    @Override
    public void drawString( String s, int x, int y )
    {
        drawString( s, (float)x, (float)y );
    }

    /**
     * @see java.awt.Graphics2D#fill(Shape)
     */
    @Override
    public void fill( Shape s )
    {
        java.awt.geom.Area fillArea = new java.awt.geom.Area( s );
        // Moves the shape into device space, where the clip area also lives.
        fillArea.transform( getInternalTransform() );
        java.awt.geom.Area clipArea = getClipArea();
        if( clipArea != null )
        {
            fillArea.intersect( clipArea );
        }
        // Shapes clipped away entirely write nothing.
        if( !fillArea.isEmpty() )
        {
            SVGUtils.writePath( svgBuffer, fillArea.getPathIterator( null ), getPaint(), null );
        }
    }

    /**
     * @see java.awt.Graphics#fillArc(int, int, int, int, int, int)
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // PIE closes the arc through its centre, unlike the OPEN arc used by drawArc.
        fill( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    /**
     * @see java.awt.Graphics#fillOval(int, int, int, int)
     */
    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        fill( new Ellipse2D.Double( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * @see java.awt.Graphics#fillRect(int, int, int, int)
     */
    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    /**
     * @see java.awt.Graphics#fillRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        fill( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * @see java.awt.Graphics2D#setPaint(Paint)
     */
    @Override
    public void setPaint( Paint paint )
    {
        // Any other paint goes to throwUnsupported, and the current paint is not replaced.
        if( paint instanceof Color || paint instanceof GradientPaint )
        {
            super.setPaint( paint );
        }
        else
        {
            throwUnsupported( "Paint other than Color or Gradient Paint" );
        }
    }
}
