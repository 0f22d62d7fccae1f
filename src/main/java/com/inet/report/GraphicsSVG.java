/*
 * Turns Java2D drawing calls into SVG markup held in a memory buffer. Each outline call is turned
 * into a stroked shape and passed to fill. fill transforms the shape, clips it and writes it as a
 * path in the current paint. Images are PNG-encoded and text is written as text elements, each
 * inside its own transform group. The buffer opens with a scaling transform group; dispose closes
 * that group and copies the buffer into the stream given to the constructor, so nothing reaches
 * that stream until dispose is called.
 */
package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.MemoryStream;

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
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

class GraphicsSVG extends GraphicsBase
{

    /**
     * Private buffer that collects all SVG output from construction until dispose.
     */
    private MemoryStream out;

    /**
     * Caller's stream; it is written only once, in dispose, with the complete buffer.
     */
    private MemoryStream finalOut;

    private java.awt.geom.Area clipArea;

    /**
     * Set by the first dispose call so the closing tag and the copy to finalOut happen only once.
     */
    private boolean disposed;

    /**
     * @param out not null
     */
    public GraphicsSVG( final MemoryStream out )
    {
        // Passing null selects the default 15x scale in the two-argument constructor.
        this( out, null );
    }

    /**
     * @param out not null
     * @param preFlipTransform null, if null it is created
     */
    public GraphicsSVG( final MemoryStream out, AffineTransform preFlipTransform )
    {
        finalOut = out;
        // Output is buffered, so a caller who never calls dispose gets nothing written to its
        // stream.
        this.out = new MemoryStream();

        final AffineTransform scale;
        if( preFlipTransform != null )
        {
            scale = preFlipTransform;
        }
        else
        {
            // Uniform default scale: a point drawn at (2, 3) is placed at (30, 45) within the
            // enclosing coordinates.
            scale = AffineTransform.getScaleInstance( 15.0, 15.0 );
        }
        // Opens the outer transform group that dispose closes; every later element is nested
        // inside it.
        SVGUtils.writeStartTransform( this.out, scale );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        notSupported( "copyArea(int,int,int,int,int,int)" );
    }

    @Override
    public Graphics create()
    {
        notSupported( "create()" );
        // Returns this context rather than a copy, so any state changed through the result also
        // changes this object.
        return this;
    }

    @Override
    public void dispose()
    {
        if( !disposed )
        {
            // Set before writing so a repeated or re-entrant call skips both the end tag and the
            // second copy.
            disposed = true; // prevent repeated calling
            // The outer group is closed before the buffer is copied, so finalOut always receives a
            // balanced start and end.
            SVGUtils.writeEndTransform( out );
            finalOut.write( out.toByteArray() );
        }
    }

    @Override
    public void draw( Shape path )
    {
        // Outlines are filled as stroke-shaped areas so that they get fill's transform and
        // clipping, and the current stroke sets the line width and dashes.
        Shape rect = getStroke().createStrokedShape( path );
        fill( rect );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        Shape rect = new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN );
        draw( rect );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        // The glyph outlines are moved to (x, y) and filled as paths, so text drawn this way
        // appears as shapes, not as a text element.
        Shape path = g.getOutline();
        AffineTransform affineTransform = AffineTransform.getTranslateInstance( x, y );
        path = affineTransform.createTransformedShape( path );
        fill( path );
    }

    @Override
    public void drawImage( final BufferedImage img, final BufferedImageOp op, final int x, final int y )
    {
        // The op argument is ignored; the image is drawn untransformed at its natural size.
        drawImage( img, x, y, null );
    }

    @Override
    public boolean drawImage( final Image img, final AffineTransform xform, final ImageObserver obs )
    {
        int widthBitmap = img.getWidth( null );
        int heightBitmap = img.getHeight( null );
        int width = widthBitmap;
        int height = heightBitmap;
        // getWidth/getHeight return -1 while the size is unknown; in that case nothing is written
        // and false is returned.
        if( width == -1 || height == -1 ) // width or height not available
        {
            return false;
        }

        byte[] imageData;
        try
        {
            imageData = PNGEncoder.getPNGImageData( img, widthBitmap, heightBitmap, obs );
        }
        catch( Throwable thr )
        {
            // An encoding failure is only logged; an image element is still written with null
            // data, and the method returns false.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( thr );
            }
            imageData = null;
        }

        // The image is placed at the origin in pixel units, inside a group built from the context
        // transform followed by xform.
        AffineTransform imageTransform = getTransform();
        imageTransform.concatenate( xform );

        SVGUtils.writeStartTransform( out, imageTransform );
        SVGUtils.writeImage( out, imageData, null, 0, 0, width, height );
        SVGUtils.writeEndTransform( out );

        if( imageData == null )
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean drawImage( final Image img, final int x, final int y, final Color bgcolor,
                              final ImageObserver obs )
    {
        // The background colour is ignored; if the observer cannot give a size yet, -1 is passed
        // and the private overload returns false.
        return drawImage( img, x, y, img.getWidth( obs ), img.getHeight( obs ) );
    }

    @Override
    public boolean drawImage( final Image img, final int x, final int y, final ImageObserver obs )
    {
        return drawImage( img, x, y, img.getWidth( obs ), img.getHeight( obs ) );
    }

    @Override
    public boolean drawImage( final Image img, final int x, final int y, final int width, final int height,
                              final Color bgcolor, final ImageObserver obs )
    {
        // The colour and observer are dropped, so encoding runs without an observer.
        return drawImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( final Image img, final int x, final int y, final int width, final int height,
                              final ImageObserver obs )
    {
        return drawImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( final Image img, final int dx1, final int dy1, final int dx2, final int dy2,
                              final int sx1, final int sy1, final int sx2, final int sy2, final Color bgcolor,
                              final ImageObserver obs )
    {
        // Only the source rectangle is drawn; the crop amounts of the right and bottom edges are worked out from the
        // source corner.
        return drawImage( PicturePropertiesUtils.cropImage( img, sx1, sy1, img.getWidth( obs ) - sx2, img.getHeight( obs ) - sy2 ),
                          dx1, dy1, dx2 - dx1, dy2 - dy1 );
    }

    @Override
    public boolean drawImage( final Image img, final int dx1, final int dy1, final int dx2, final int dy2,
                              final int sx1, final int sy1, final int sx2, final int sy2, final ImageObserver obs )
    {
        // Delegates with no background colour.
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, obs );
    }

    /**
     * PNG-encodes the image at the requested width and height and writes it at (x, y) inside a
     * group that uses the internal transform. Returns false if either size is -1 or encoding
     * fails.
     */
    private boolean drawImage( Image img, int x, int y, int width, int height )
    {
        if( width == -1 || height == -1 ) // width or height not available
        {
            return false;
        }
        byte[] imageData;
        try
        {
            imageData = PNGEncoder.getPNGImageData( img, width, height, null );
        }
        catch( Throwable thr )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( thr );
            }
            imageData = null;
        }

        SVGUtils.writeStartTransform( out, getInternalTransform() );
        SVGUtils.writeImage( out, imageData, null, x, y, width, height );
        SVGUtils.writeEndTransform( out );

        if( imageData == null )
        {
            return false;
        }
        return true;
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        Shape line = new Line2D.Double( x1, y1, x2, y2 );
        //Workaround, create a Shape from the Line based on the Stroke.
        draw( line );
    }

    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        Shape oval = new Ellipse2D.Double( x, y, width, height );
        draw( oval );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        Shape polygon = new Polygon( xPoints, yPoints, nPoints );
        draw( polygon );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        GeneralPath path = new GeneralPath();
        // The first point is read without checking nPoints, so the arrays need at least one
        // element; with nPoints 1 the path holds only a moveTo.
        path.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ )
        {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        draw( path );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
        // The renderable image is turned into its default rendering, which then goes through the
        // raster path below.
        RenderedImage renderedImgage = img.createDefaultRendering();
        drawRenderedImage( renderedImgage, xform );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        // just draw the raster
        BufferedImage buffImg = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        // The raster's pixels are copied into an ARGB image of the same size, so the BufferedImage
        // drawing path can PNG-encode them.
        Raster raster = img.getData();
        buffImg.setData( raster );
        drawImage( buffImg, xform, null );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        Shape roundRect = new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight );
        draw( roundRect );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        // Only the iterated characters are used; text attributes are not applied here.
        String text = toText( iterator );
        drawString( text, x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        String text = toText( iterator );
        drawString( text, x, y );
    }

    private static String toText( AttributedCharacterIterator iterator )
    {
        StringBuilder builder = new StringBuilder();
        // Characters are collected from first() until DONE; an empty iterator yields an empty
        // string.
        for( char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next() )
        {
            builder.append( c );
        }
        return builder.toString();
    }

    @Override
    public void drawString( String text, float x, float y )
    {
        // The current transform is moved by (x, y), so the text is written at (0, 0) of its own
        // group. The colour comes from getColor, so a GradientPaint does not apply to text.
        final AffineTransform transform = getTransform();
        transform.translate( x, y );
        SVGUtils.writeStartTransform( out, transform );
        SVGUtils.writeRotateString( out, text, 0, 0, 0, getFont(), ColorUtils.toCcColor( getColor() ) );
        SVGUtils.writeEndTransform( out );
    }

    @Override
    public void drawString( String text, int x, int y )
    {
        // The int coordinates are widened to float so both overloads share one code path.
        drawString( text, (float)x, (float)y );
    }

    /**
     * {@inheritDoc}<br>
     * Before filling the given {@link Shape} the transformation of the graphics context is applied and the shape is
     * clipped.
     */
    @Override
    public void fill( Shape s )
    {
        // Converting to an Area keeps only enclosed regions, so an open shape such as a bare line
        // yields nothing; that is why draw strokes shapes before filling them.
        java.awt.geom.Area area = new java.awt.geom.Area( s );
        area.transform( getInternalTransform() );
        // The clip is applied after the shape is transformed, so both are compared in the same
        // transformed coordinates.
        java.awt.geom.Area tempclip = new java.awt.geom.Area( getCompositeClip() );
        if( tempclip != null )
        {
            area.intersect( tempclip );
        }
        // If the shape lies wholly outside the clip, the area is empty and no path element is
        // written.
        if( !area.isEmpty() )
        {
            SVGUtils.writePath( out, area.getPathIterator( null ), getPaint(), null );
        }
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // PIE closes the arc through the centre, so the filled region is a wedge, not a chord.
        Shape rect = new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE );
        fill( rect );
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        Shape oval = new Ellipse2D.Double( x, y, width, height );
        fill( oval );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        Shape polygon = new Polygon( xPoints, yPoints, nPoints );
        fill( polygon );
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        Shape rect = new Rectangle2D.Double( x, y, width, height );
        fill( rect );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        Shape rect = new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight );
        fill( rect );
    }

    @Override
    public void setPaint( Paint paint )
    {
        // Only Color and GradientPaint are stored as the paint; for any other type the call goes
        // to notSupported, and super.setPaint is not called.
        if( !( paint instanceof Color ) && !( paint instanceof GradientPaint ) )
        {
            notSupported( "Paint other than Color or Gradient Paint" );
        }
        else
        {
            super.setPaint( paint );
        }
    }

    @Override
    protected void setTransformImpl( AffineTransform Tx )
    {
        // just prevent execution; the transformation is applied in fill(Shape)
    }

    @Override
    protected void transformImpl( AffineTransform Tx )
    {
        // just prevent execution; the transformation is applied in fill(Shape)
    }
}
