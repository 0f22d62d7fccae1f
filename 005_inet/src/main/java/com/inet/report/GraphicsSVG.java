/*
 * Turns Java2D drawing calls into SVG markup, collected in an in-memory buffer and copied to the
 * caller's stream only when dispose runs. The constructor writes an opening header carrying a
 * pixel transform. Every outline call (lines, arcs, polygons, glyphs, strokes) is turned into a
 * filled shape, so it goes through fill, which applies the internal transform and the composite
 * clip before SvgWriter writes a path. Images and text are instead each wrapped in their own
 * header/footer pair carrying the transform they need. Nothing reaches the output stream before
 * dispose, so callers must dispose to get any output.
 */
package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.graphics.GraphicsBase;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.util.ColorUtils;
import com.inet.report.svg.SvgWriter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Font;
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

/**
 * A special graphics class that implements the SVG output.
 *
 */
@InternalApi
public class GraphicsSVG extends GraphicsBase {

    /**
     * The svg output.
     */
    private MemoryStream svgBuffer;

    /**
     * The output stream.
     */
    private MemoryStream outputStream;

    /**
     * Set by the first dispose so the closing footer and the copy to the output stream happen only
     * once.
     */
    private boolean disposed;

    /**
     * Creates a new instance of GraphicsSVG.
     * 
     * @param os the output stream.
     */
    public GraphicsSVG( MemoryStream os ) {
        // Passing null selects the default scale chosen in the two-argument constructor.
        this( os, null );
    }

    /**
     * Creates a new instance of GraphicsSVG.
     * 
     * @param os the output stream.
     * @param pixelTransform an optional pixel transform. May be <code>null</code>
     */
    public GraphicsSVG( MemoryStream os, AffineTransform pixelTransform ) {
        // Drawing goes into svgBuffer rather than straight into os, so the caller's stream only
        // ever receives a document already closed by writeFooter in dispose.
        outputStream = os;
        svgBuffer = new MemoryStream();

        // Without a caller transform a scale of 15 in both axes is used, so a point at (10, 20) is
        // passed to the header as (150, 300).
        if( pixelTransform == null ) {
            // use some default resolution
            pixelTransform = AffineTransform.getScaleInstance( 15.0, 15.0 );
        }
        // This opening header is closed by the writeFooter call in dispose; the header/footer
        // pairs written later by the image and text methods sit inside it.
        SvgWriter.writeHeader( svgBuffer, pixelTransform );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy ) {
        // Copying pixels is delegated to notSupported, and no SVG is written for it.
        notSupported( "copyArea(int,int,int,int,int,int)" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics create() {
        // Returns this instead of a separate copy, so state set on the returned object changes
        // this instance, and disposing it finishes the whole document.
        notSupported( "create()" );
        return this;
    }

    @Override
    public void dispose() {
        // The footer must be written before the buffer is copied, or the output would end
        // unclosed; a second dispose does nothing.
        if( !disposed ) {
            disposed = true;
            SvgWriter.writeFooter( svgBuffer );
            outputStream.write( svgBuffer.toByteArray() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw( Shape shape ) {
        // Filling the stroked outline makes line width, caps and dashes part of the geometry, and
        // fill then applies the transform and the clip.
        Shape strokedShape = getStroke().createStrokedShape( shape );
        fill( strokedShape );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // OPEN leaves the arc unclosed, unlike fillArc, which uses PIE.
        Arc2D.Double arc2D = new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN );
        draw( arc2D );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y ) {
        // The glyph outline is relative to the text origin, so it is moved to (x, y) before fill
        // applies the current transform.
        Shape outline = g.getOutline();
        AffineTransform tx2 = AffineTransform.getTranslateInstance( x, y );
        outline = tx2.createTransformedShape( outline );
        fill( outline );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y ) {
        // The BufferedImageOp is ignored and the image is drawn unchanged at (x, y).
        drawImage( img, x, y, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        int width = img.getWidth( null );
        int height = img.getHeight( null );
        // A width or height of -1 is returned while the image is not fully loaded; nothing is
        // written and false is returned.
        if( width == -1 || height == -1 ) {
            // Not all required image data is loaded
            return false;
        }

        byte[] imgData = null;
        try {
            // On an encoding failure imgData stays null; the image markup is still written and the
            // method returns false.
            imgData = PNGEncoder.getPNGImageData( img, width, height, obs );
        } catch( Throwable e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        // The image is written at (0, 0) in its own space, so the current transform is
        // concatenated with xform to place it.
        AffineTransform tx = getTransform();
        tx.concatenate( xform );
        SvgWriter.writeHeader( svgBuffer, tx );
        SvgWriter.writeImage( svgBuffer, imgData, null, 0, 0, width, height );
        SvgWriter.writeFooter( svgBuffer );
        return imgData == null ? false : true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver obs ) {
        // not supported, therefore drawing wihtout background
        return drawImageData( img, x, y, img.getWidth( obs ), img.getHeight( obs ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver obs ) {
        // The observer may still be loading the image, so a -1 size reaches drawImageData, which
        // then writes nothing and returns false.
        return drawImageData( img, x, y, img.getWidth( obs ), img.getHeight( obs ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, Color bgcolor, ImageObserver obs ) {
        // not supported, therefore drawing wihtout background
        return drawImageData( img, dx1, dy1, dx2, dy2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, ImageObserver obs ) {
        return drawImageData( img, dx1, dy1, dx2, dy2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver obs ) {
        // An empty source or destination rectangle yields null; that counts as done, so true is
        // returned without writing anything.
        Image part = cropImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, obs );
        if( part == null ) {
            return true;
        }
        // The cropped image is placed at the top-left of the destination rectangle; for example,
        // dx1 = 50 and dx2 = 10 give x = 10 and width = 40, and cropImage has already mirrored the
        // pixels horizontally.
        return drawImageData( part, Math.min( dx1, dx2 ), Math.min( dy1, dy2 ), Math.abs( dx2 - dx1 ), Math.abs( dy2 - dy1 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver obs ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, obs );
    }

    /**
     * Copies the source rectangle of the image into a new image, mirrored as the destination corners require.
     * Returns null if the source or destination rectangle is empty.
     */
    private static Image cropImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver obs ) {
        int w = Math.abs( sx2 - sx1 );
        int h = Math.abs( sy2 - sy1 );
        // A zero-sized source or destination rectangle has nothing to copy.
        if( w == 0 || h == 0 || dx1 == dx2 || dy1 == dy2 ) {
            return null;
        }
        BufferedImage part = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics g = part.getGraphics();
        // Reversed destination corners are handled by drawing into the new image from w to 0 (or h
        // to 0), which mirrors it; with dx1 = 50 and dx2 = 10 the target runs from x = w to x = 0.
        g.drawImage( img, dx1 < dx2 ? 0 : w, dy1 < dy2 ? 0 : h, dx1 < dx2 ? w : 0, dy1 < dy2 ? h : 0, sx1, sy1, sx2, sy2, bgcolor, obs );
        g.dispose();
        return part;
    }

    private boolean drawImageData( Image img, int x, int y, int width, int height ) {
        // The same not-yet-loaded check as drawImage with a transform, because callers pass
        // observer sizes that may be -1.
        if( width == -1 || height == -1 ) {
            // Not all required image data is loaded
            return false;
        }

        byte[] imgData = null;
        try {
            imgData = PNGEncoder.getPNGImageData( img, width, height, null );
        } catch( Throwable e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        // Unlike drawImage with a transform, which writes getTransform at (0, 0), this places the
        // image at (x, y) under the internal transform.
        SvgWriter.writeHeader( svgBuffer, getInternalTransform() );
        SvgWriter.writeImage( svgBuffer, imgData, null, x, y, width, height );
        SvgWriter.writeFooter( svgBuffer );
        return imgData == null ? false : true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        Line2D.Double line = new Line2D.Double( x1, y1, x2, y2 );
        draw( line );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawOval( int x, int y, int width, int height ) {
        Ellipse2D.Double ellipse = new Ellipse2D.Double( x, y, width, height );
        draw( ellipse );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        Polygon p = new Polygon( xPoints, yPoints, nPoints );
        draw( p );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        GeneralPath polyline = new GeneralPath();
        // Index 0 is read before nPoints is checked, so both arrays must hold at least one point.
        polyline.moveTo( xPoints[0], yPoints[0] );
        for( int index = 1; index < nPoints; index++ ) {
            polyline.lineTo( xPoints[index], yPoints[index] );
        }
        draw( polyline );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        RenderedImage render = img.createDefaultRendering();
        drawRenderedImage( render, xform );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // The rendering's raster is copied into an ARGB BufferedImage so it can go through the
        // Image-based drawImage and its PNG encoding.
        BufferedImage i2 = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        i2.setData( img.getData() );
        drawImage( i2, xform, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        RoundRectangle2D.Double rectRound = new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight );
        draw( rectRound );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        // Only the characters are kept; attributes such as fonts or colours on runs are dropped
        // and the current font and colour are used instead.
        drawString( iteratorText( iterator ), x, y ); // currently no support for attributed strings
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( iteratorText( iterator ), x, y );
    }

    /**
     * Collects the characters of the iterator into a string.
     */
    private static String iteratorText( AttributedCharacterIterator iterator ) {
        StringBuilder sb = new StringBuilder();
        // The loop stops at DONE, so an empty iterator gives an empty string, which is still
        // written as a text element.
        for( char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next() ) {
            sb.append( c );
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String str, float x, float y ) {
        Color col = getColor();
        Font font = getFont();
        // The text position is folded into the transform, so writeText receives (0, 0) and the
        // header carries the placement.
        AffineTransform tx = getTransform();
        tx.translate( x, y );
        SvgWriter.writeHeader( svgBuffer, tx );
        // The current colour is converted by ColorUtils before being passed to SvgWriter.
        SvgWriter.writeText( svgBuffer, str, 0, 0, 0, font, ColorUtils.toCcColor( col ) );
        SvgWriter.writeFooter( svgBuffer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String str, int x, int y ) {
        drawString( str, (float)x, (float)y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fill( Shape shape ) {
        java.awt.geom.Area area = new java.awt.geom.Area( shape );
        // The area is taken into output space with the internal transform before the clip is
        // intersected with it.
        area.transform( getInternalTransform() );
        Shape clip = getCompositeClip();
        if( clip != null ) {
            area.intersect( new java.awt.geom.Area( clip ) );
        }
        // A shape that is empty or fully clipped writes no path at all.
        if( !area.isEmpty() ) {
            SvgWriter.writePath( svgBuffer, area.getPathIterator( null ), getPaint(), null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // PIE closes the arc through its centre so it fills as a wedge.
        Arc2D.Double arc2D = new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE );
        fill( arc2D );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillOval( int x, int y, int width, int height ) {
        Ellipse2D.Double ellipse = new Ellipse2D.Double( x, y, width, height );
        fill( ellipse );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        Polygon polygon = new Polygon( xPoints, yPoints, nPoints );
        fill( polygon );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect( int x, int y, int width, int height ) {
        Rectangle2D.Double rectangle = new Rectangle2D.Double( x, y, width, height );
        fill( rectangle );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        RoundRectangle2D.Double rectRound = new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight );
        fill( rectRound );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint( Paint paint ) {
        // Any other paint is reported through notSupported and the previous paint stays in effect.
        if( !(paint instanceof Color) && !(paint instanceof GradientPaint) ) {
            notSupported( "Paint other than Color or Gradient Paint" );
            return;
        }
        super.setPaint( paint );
    }

    /**
     * {@inheritDoc}
     */
    protected void setTransformImpl( AffineTransform tx ) {
    }

    /**
     * {@inheritDoc}
     */
    protected void transformImpl( AffineTransform tx ) {
    }
}
