package com.inet.report;

import com.inet.report.encode.ImageEncoder;
import com.inet.report.svg.SvgExporter;
import com.inet.report.util.PdfBuffer;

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
import java.awt.geom.Area;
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

/**
 * A graphics renderer that writes to an SVG stream. This renderer is based on the SVG spec sheet:
 * <a href="https://www.w3.org/TR/SVG11/eltindex.html">https://www.w3.org/TR/SVG11/eltindex.html</a><br>
 * Many features are supported by SVG but are not supported in this implementation.<br>
 * @see SvgExporter
 */
class SvgGraphics2D extends BaseGraphics2D {

    /**
     * Collects all SVG output until dispose, so that the group opened in the constructor can be
     * closed before anything reaches the caller's buffer.
     */
    private PdfBuffer svgDocument;

    /**
     * The caller's buffer. It receives the whole SVG document in a single write, and only from
     * dispose.
     */
    private PdfBuffer output;

    /**
     * The area of the graphics context that is to be painted.
     */
    private Area clipArea;

    /**
     * the transform that was current when the clip was set
     */
    private AffineTransform baseTransform;

    /**
     * whether dispose has already been called
     */
    private boolean disposed;

    /**
     * Creates the graphics renderer.
     *
     * @param graphicsStream the {@link PdfBuffer} that receives the generated SVG on dispose
     */
    public SvgGraphics2D( PdfBuffer graphicsStream ) {
        // A null scale makes the other constructor fall back to a uniform scale of 15.
        this( graphicsStream, null );
    }

    /**
     * Creates the graphics renderer.
     *
     * @param graphicsStream the {@link PdfBuffer} that receives the generated SVG on dispose
     * @param scale the scaling of the svg image
     */
    public SvgGraphics2D( PdfBuffer graphicsStream, AffineTransform scale ) {
        this.output = graphicsStream;
        this.svgDocument = new PdfBuffer();

        // Without an explicit scale, every coordinate is multiplied by 15, so a 10 x 4 rectangle
        // comes out as 150 x 60 in the SVG.
        AffineTransform transform = scale != null ? scale : AffineTransform.getScaleInstance( 15, 15 );

        // Opens the outermost group. Its matching close is in dispose, so every element written
        // afterwards sits inside this scale.
        SvgExporter.openGroup( svgDocument, transform );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyArea( int startX, int startY, int width, int height, int copyXDist, int copyYDist ) {
        // Copying pixels has no equivalent in a vector stream, so the call is only reported.
        unsupported( "copyArea(int,int,int,int,int,int)" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Graphics create() {
        // No child context is created. The caller gets this same instance back, which means
        // changes made to the returned context also change this one.
        unsupported( "create()" );
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // The guard makes dispose idempotent. A second call would otherwise close the outer group
        // twice and write the document to the output a second time.
        if( !disposed ) {
            disposed = true;

            // The outer group must be closed before the data is copied, or the written SVG would
            // have an unbalanced group.
            SvgExporter.closeGroup(svgDocument);

            output.write( svgDocument.getData() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw( Shape shape ) {
        /* not a real draw, simply a fill of the stroke polygon area */
        fill( getStroke().createStrokedShape( shape ) );
    }

    /**
     * Returns the area of the graphics context that is to be painted
     *
     * @return the clipping area
     */
    protected Area getClipArea() {
        // The combined clip is rebuilt only after the clip has changed. Otherwise the cached area
        // is reused.
        if( isClipChanged() ) {
            // A missing device clip starts from an empty Area. An empty Area intersected with
            // anything stays empty.
            if (getDeviceClip() == null) {
                clipArea = new Area();
            } else {
                // @important - deep copy of area
                clipArea = new Area( getDeviceClip() );
            }

            // The user clip is stored in the coordinate space that was current when it was set.
            // Transforming it by baseTransform brings it into the same device space as the device
            // clip.
            if( getClip() != null ) {
                Area clipAreaShape = new Area( getClip() );
                clipAreaShape.transform( baseTransform );
                clipArea.intersect( clipAreaShape );
            }
            // Resetting the flag here makes the next call return the cached area until the clip
            // changes again.
            clearClipChanged();
        }
        // Callers intersect into this object directly, so changes they make alter the cached clip
        // as well.
        return clipArea;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clipShape( Shape shape ) {
        /* remember the transform the clip is given in */
        baseTransform = getTransform();
        // baseTransform has to be captured before the superclass records the new clip, so that
        // getClipArea can transform that clip consistently.
        super.clipShape( shape );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClip( Shape shape ) {
        /* remember the transform the clip is given in */
        baseTransform = getTransform();
        // Same ordering rule as in clipShape: the transform is recorded first, then the clip.
        super.setClip( shape );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clip( Shape shape ) {
        // A null shape goes straight to setClip, which clears the user clip.
        if( shape != null ) {
            Area clipAreaShape = getClipArea();
            if( clipAreaShape != null ) {
                // The new shape is moved into device space before the intersection, because the
                // cached clip area is held in device coordinates.
                clipAreaShape.intersect( new Area( shape ).createTransformedArea( getTransform() ) );
                try {
                    // The intersection is mapped back to user space, because setClip expects a
                    // shape in the current user coordinates.
                    clipAreaShape.transform( getTransform().createInverse() );
                    shape = clipAreaShape;
                } catch( NoninvertibleTransformException e ) {
                    // If the transform cannot be inverted, the shape passed in replaces the clip
                    // without being intersected with the previous clip.
                    e.printStackTrace();
                }
            }
        }
        setClip( shape );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        // An open arc is stroked, so no chord or pie edges are added to it.
        draw( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGlyphVector( GlyphVector gv, float x, float y ) {
        // The glyph outline is filled rather than written as text, so the font is not needed to
        // view the result.
        fill( AffineTransform.getTranslateInstance( x, y ).createTransformedShape( gv.getOutline() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawImage( BufferedImage image, BufferedImageOp op, int x, int y ) {
        // The BufferedImageOp is not applied. The image is drawn unchanged at x, y.
        drawImage( image, x, y, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs ) {
        // A width or height of -1 means the image is not yet loaded. Nothing is drawn and false is
        // returned.
        int width = img.getWidth( null );
        int height = img.getHeight( null );
        if( width == -1 || height == -1 ) {
            return false;
        }
        byte[] jpg = null;
        try {
            // If encoding fails, only the debug log sees it. jpg stays null and the method reports
            // false.
            jpg = ImageEncoder.encode( img, width, height, obs );
        } catch( Throwable th ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( th );
            }
        }

        // getTransform is used as a fresh copy, so the concatenate on the next line leaves the
        // graphics state's transform unchanged.
        AffineTransform transform = getTransform();
        transform.concatenate( xform );
        SvgExporter.openGroup( svgDocument, transform );
        // The image is written at the origin with its natural size. Both the placement and any
        // scaling come from xform through the enclosing group.
        SvgExporter.writeImage( svgDocument, jpg, null, 0, 0, width, height );
        SvgExporter.closeGroup(svgDocument);

        // The image group is written even when encoding failed. The return value only reports
        // whether encoding succeeded.
        return jpg != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer ) {
        // The background color is not painted. Only the image itself is written.
        return drawBitmap( img, x, y, img.getWidth( observer ), img.getHeight( observer ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer ) {
        return drawBitmap( img, x, y, img.getWidth( observer ), img.getHeight( observer ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer ) {
        return drawBitmap( img, x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer ) {
        return drawBitmap( img, x, y, width, height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        // The source rectangle is copied into its own image and drawn into the destination
        // rectangle. For example, dx1=10 and dx2=50 produce a width of 40.
        Image part = cropImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
        if( part == null ) {
            return true;
        }
        return drawBitmap( part, Math.min( dx1, dx2 ), Math.min( dy1, dy2 ), Math.abs( dx2 - dx1 ), Math.abs( dy2 - dy1 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer ) {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    /**
     * Copies the source rectangle of the image into a new image, mirrored as the destination corners require.
     * Returns null if the source or destination rectangle is empty.
     */
    private static Image cropImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer ) {
        int w = Math.abs( sx2 - sx1 );
        int h = Math.abs( sy2 - sy1 );
        if( w == 0 || h == 0 || dx1 == dx2 || dy1 == dy2 ) {
            return null;
        }
        BufferedImage part = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics g = part.getGraphics();
        g.drawImage( img, dx1 < dx2 ? 0 : w, dy1 < dy2 ? 0 : h, dx1 < dx2 ? w : 0, dy1 < dy2 ? h : 0, sx1, sy1, sx2, sy2, bgcolor, observer );
        g.dispose();
        return part;
    }

    /**
     * Draws an image. Currently can only render entire image. (sub-section is ignored)
     *
     * @param img the image to draw
     * @param x x coordinate of image location
     * @param y y coordinate of image location
     * @param w width of destination rectangle
     * @param h height of destination rectangle
     * @return true if the image could be encoded
     */
    private boolean drawBitmap( Image img, int x, int y, int w, int h ) {
        // A size of -1 is what Image.getWidth/getHeight return while the image is still loading.
        // The image is skipped in that case.
        if( w == -1 || h == -1 ) {
            return false;
        }
        byte[] jpg = null;
        try {
            jpg = ImageEncoder.encode( img, w, h, null );
        } catch( Throwable th ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( th );
            }
        }

        // The image is placed through the device transform, so the same scaling as for filled
        // shapes applies to it.
        SvgExporter.openGroup( svgDocument, getDeviceTransform() );
        SvgExporter.writeImage( svgDocument, jpg, null, x, y, w, h );
        SvgExporter.closeGroup(svgDocument);

        return jpg != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLine( int x1, int y1, int x2, int y2 ) {
        draw( new Line2D.Double( x1, y1, x2, y2 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawOval( int x, int y, int width, int height ) {
        draw( new Ellipse2D.Double( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        draw( new Polygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints ) {
        GeneralPath path = new GeneralPath();
        // nPoints must be at least 1. An empty array throws here, before the loop runs.
        path.moveTo( xPoints[0], yPoints[0] );
        for (int i = 1; i < nPoints; i++) {
            path.lineTo( xPoints[i], yPoints[i] );
        }
        draw( path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform ) {
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform ) {
        // The rendered image is copied into an ARGB BufferedImage so that it can go through the
        // same encoding path as other images.
        BufferedImage bi = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
        bi.setData( img.getData() );
        drawImage( bi, xform, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        draw( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y ) {
        drawString( textOf( iterator ), x, y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y ) {
        drawString( textOf( iterator ), x, y );
    }

    /**
     * Collects the characters of the given iterator.
     *
     * @param iterator the text to read
     * @return the plain text of the iterator
     */
    private static String textOf( AttributedCharacterIterator iterator ) {
        StringBuilder text = new StringBuilder();
        // Only the characters are taken. Font, color and other attributes of the iterator are
        // dropped, and the current font and color are used instead.
        for( char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next() ) {
            text.append( ch );
        }
        return text.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String string, float x, float y ) {
        // The copy of the transform is translated so the text can be written at 0,0 inside its own
        // group. Later drawing is not shifted by this.
        AffineTransform transform = getTransform();
        transform.translate( x, y );
        SvgExporter.openGroup( svgDocument, transform );
        // The text is written with the current font and color, not the paint, so a GradientPaint
        // does not affect text.
        SvgExporter.writeText( svgDocument, string, 0, 0, 0, getFont(), RDC.toCcColor(getColor()) );
        SvgExporter.closeGroup(svgDocument);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString( String string, int x, int y ) {
        drawString( string, (float)x, (float)y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onTransformChanged( AffineTransform transform ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onTransformRestored( AffineTransform transform ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fill( Shape shape ) {
        // Every draw and fill ends up here. The shape goes to device space, is clipped, and then
        // becomes one SVG path.
        Area area = new Area( shape );
        area.transform( getDeviceTransform() );
        Area clipAreaShape = getClipArea();
        if( clipAreaShape != null ) {
            // Clipping is done geometrically here, so the SVG needs no clip elements. A cached
            // empty clip area suppresses all output.
            area.intersect( clipAreaShape );
        }
        // Shapes that are fully clipped away produce no path element.
        if( !area.isEmpty() ) {
            SvgExporter.writePath( svgDocument, area.getPathIterator( null ), getPaint(), null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) {
        fill( new Arc2D.Double( x, y, width, height, startAngle, arcAngle, Arc2D.PIE ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillOval( int x, int y, int width, int height ) {
        fill( new Ellipse2D.Double( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints ) {
        fill( new Polygon( xPoints, yPoints, nPoints ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRect( int x, int y, int width, int height ) {
        fill( new Rectangle2D.Double( x, y, width, height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight ) {
        fill( new RoundRectangle2D.Double( x, y, width, height, arcWidth, arcHeight ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaint( Paint paint ) {
        // Only solid colors and gradients can be exported. For any other paint the current paint
        // is kept.
        if( !(paint instanceof Color) && !(paint instanceof GradientPaint) ) {
            unsupported( "Paint other than Color or Gradient Paint" );
        } else {
            super.setPaint( paint );
        }
    }
}
