/*
 * Records Graphics2D drawing as SVG markup. Every operation writes into a private content stream
 * that opens with a transform (a scale of 15 unless one is given), and dispose closes that
 * transform and copies the content to the output stream a single time, so the output holds nothing
 * until dispose. Outline calls turn the shape into a filled outline using the current stroke. fill
 * applies the current transform, clips the shape to the device clip and writes it as a path with
 * the current paint. Images are encoded and written inside their own transform group, and strings
 * are written at a transform translated to their position.
 */
package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.report.encode.ImageEncoder;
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
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

class SvgGraphics extends BaseGraphics2D {

    /**
     * Collects all markup from the constructor until dispose.
     */
    private MemoryStream contentStream;
    private MemoryStream outputStream;

    /**
     * Stops a second dispose from closing the transform again and copying the content twice.
     */
    private boolean disposed;

    /**
     * Creates a graphics context that can write SVG datastream.
     *
     * @param output the stream for the SVG datastream
     */
    public SvgGraphics( MemoryStream output ) {
        this( output, null );
    }

    /**
     * Creates a graphics context that can write SVG datastream.<br>
     * By default the content is scaled by 15, but if an AffineTransform is given, it is used instead.
     *
     * @param output    the stream for the data stream needed by the SVG Commands.
     * @param transform the transform for the converter. Is ignored if null.
     */
    public SvgGraphics( MemoryStream output, AffineTransform transform ) {
        this.outputStream = output;
        this.contentStream = new MemoryStream();
        if( transform == null ) {
            // With the default scale, a point at (10, 4) ends up at (150, 60) in the output.
            transform = AffineTransform.getScaleInstance( 15.0, 15.0 );
        }
        // Opened here and closed only in dispose, so all later markup is nested inside this
        // transform.
        SVGUtils.writeStartTransform( contentStream, transform );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        unsupportedOperation( "copyArea(int,int,int,int,int,int)" );
    }

    @Override
    public Graphics create() {
        unsupportedOperation( "create()" );
        // The same instance is returned, so state changes made through the result also apply to
        // this context.
        return this;
    }

    @Override
    public void dispose() {
        if( !disposed ) {
            disposed = true;
            SVGUtils.writeEndTransform( contentStream );
            // Only now does the output stream receive the content.
            outputStream.write( contentStream.toByteArray() );
        }
    }

    @Override
    public void draw( Shape shape ) {
        // Outlines become filled paths built from the current stroke, so strokes are written as
        // areas.
        fill( getStroke().createStrokedShape( shape ) );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        draw( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        // The glyph outlines are moved to the baseline position and filled, so this text is
        // written as shapes.
        fill( AffineTransform.getTranslateInstance( x, y ).createTransformedShape( g.getOutline() ) );
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // The operation argument is not applied; the image is drawn as is.
        drawImage( img, x, y, null );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        int width = img.getWidth( null );
        int height = img.getHeight( null );
        // A size of -1 means the size is not known yet; nothing is written and false is returned.
        if( width == -1 || height == -1 ) {
            return false;
        }
        byte[] imageData = null;
        try {
            // If encoding throws, imageData stays null and the error is only logged in debug mode.
            imageData = ImageEncoder.encode( img, width, height, obs );
        } catch( Throwable th ) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug( th );
            }
        }
        AffineTransform transform = getTransform();
        // xform is applied after the current transform, so the image is written at the origin in
        // its own space.
        transform.concatenate( xform );
        SVGUtils.writeStartTransform( contentStream, transform );
        SVGUtils.writeImage( contentStream, imageData, null, 0, 0, width, height );
        SVGUtils.writeEndTransform( contentStream );
        // The image element is still written with null data, but the call reports failure.
        if( imageData == null ) {
            return false;
        }
        return true;
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        // The background color is not used; the size comes from the observer.
        return drawEncodedImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ) );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return drawEncodedImage( img, x, y, img.getWidth( observer ), img.getHeight( observer ) );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return drawEncodedImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawEncodedImage( img, x, y, width, height );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        Image part = cropImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
        if( part == null ) {
            // An empty source or destination rectangle draws nothing and is treated as success.
            return true;
        }
        // The image is placed at the smaller corner with positive size; for example, dx1 = 50 and
        // dx2 = 10 give x = 10 and width = 40.
        return drawEncodedImage( part, Math.min( dx1, dx2 ), Math.min( dy1, dy2 ), Math.abs( dx2 - dx1 ), Math.abs( dy2 - dy1 ) );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    /**
     * Copies the source rectangle of the image into a new image, mirrored as the destination corners require.
     * Returns null if the source or destination rectangle is empty.
     */
    private static Image cropImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        // The copy has the size of the source rectangle, whatever the destination size.
        int w = Math.abs( sx2 - sx1 );
        int h = Math.abs( sy2 - sy1 );
        if( w == 0 || h == 0 || dx1 == dx2 || dy1 == dy2 ) {
            return null;
        }
        BufferedImage part = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics g = part.getGraphics();
        // When a destination corner pair is reversed, the copy is drawn from w to 0 (or h to 0)
        // and so is mirrored; with w = 40 and dx1 > dx2 the source goes into x from 40 to 0.
        g.drawImage( img, dx1 < dx2 ? 0 : w, dy1 < dy2 ? 0 : h, dx1 < dx2 ? w : 0, dy1 < dy2 ? h : 0, sx1, sy1, sx2, sy2, bgcolor, observer );
        g.dispose();
        return part;
    }

    /**
     * Draws the image at the given position by encoding the image to the format needed for the svg format.<br>
     * The method returns false, if the width or the height of the image is -1 or the image couldn't get encoded.
     *
     * @param image  the image
     * @param x      the x position of the image
     * @param y      the y position of the image
     * @param width  the width of the image
     * @param height the height of the image
     * @return true, if the image was able to be drawn.
     */
    private boolean drawEncodedImage( Image image, int x, int y, int width, int height ) {
        if( width == -1 || height == -1 ) {
            return false;
        }
        byte[] imageData = null;
        try {
            imageData = ImageEncoder.encode( image, width, height, null );
        } catch( Throwable th ) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug( th );
            }
        }
        // The image is placed at x, y inside a group that carries the current transform.
        SVGUtils.writeStartTransform( contentStream, getTransformField() );
        SVGUtils.writeImage( contentStream, imageData, null, x, y, width, height );
        SVGUtils.writeEndTransform( contentStream );
        if( imageData == null ) {
            return false;
        }
        return true;
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Double( x1, y1, x2, y2 ) );
    }

    @Override
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        Polygon polygon = new Polygon( xPoints, yPoints, nPoints );
        draw( polygon );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        GeneralPath path = new GeneralPath();
        // The first point is read before the loop, so at least one point is required even when
        // nPoints is 0.
        path.moveTo( xPoints[0], yPoints[0] );
        for( int i = 1; i < nPoints; i++ ) {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        draw( path );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // The raster is copied into an ARGB image so that it can be encoded by the transformed
        // drawImage path.
        BufferedImage image = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        image.setData( img.getData() );
        drawImage( image, xform, null );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        drawString( iteratorText( iterator ), x, y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iteratorText( iterator ), x, y );
    }

    /**
     * Collects the characters of the iterator into a string.
     */
    private static String iteratorText( AttributedCharacterIterator iterator ) {
        StringBuilder sb = new StringBuilder();
        // Only the characters are kept; the text attributes are dropped.
        for( char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next() ) {
            sb.append( c );
        }
        return sb.toString();
    }

    @Override
    public void drawString( String str, float x, float y ) {
        AffineTransform transform = getTransform();
        // The text is written at 0, 0 inside a transform moved to x, y, using the current font and
        // color.
        transform.translate( x, y );
        SVGUtils.writeStartTransform( contentStream, transform );
        SVGUtils.writeRotateString( contentStream, str, 0, 0, 0, getFont(), ColorUtils.toCcColor( getColor() ) );
        SVGUtils.writeEndTransform( contentStream );
    }

    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    @Override
    public void fill( Shape shape ) {
        java.awt.geom.Area area = new java.awt.geom.Area( shape );
        // The shape is moved into device space before clipping, so the written path already
        // includes the transform.
        area.transform( getTransformField() );
        java.awt.geom.Area dc = new java.awt.geom.Area( getDeviceClip() );
        if( dc != null ) {
            area.intersect( dc );
        }
        // A shape that is empty after clipping writes nothing.
        if( !area.isEmpty() ) {
            SVGUtils.writePath( contentStream, area.getPathIterator( null ), getPaint(), null );
        }
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // PIE closes the arc through its center, unlike the OPEN arc that drawArc outlines.
        fill( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Double( x, y, width, height ) );
    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    @Override
    public void setPaint( Paint paint ) {
        if( paint instanceof Color || paint instanceof GradientPaint ) {
            // Any other paint leaves the current paint in place.
            super.setPaint( paint );
        } else {
            // Not implemented
            unsupportedOperation( "Paint other than Color or Gradient Paint" );
        }
    }

    @Override
    protected void onSetTransform( AffineTransform transform ) {
        // not implemented
    }

    @Override
    protected void onConcatenateTransform( AffineTransform transform ) {
        // not implemented
    }
}
