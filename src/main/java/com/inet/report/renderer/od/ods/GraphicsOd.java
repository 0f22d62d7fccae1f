/*
 * Turns Java2D drawing calls into elements of an OpenDocument spreadsheet drawing: shapes,
 * polylines and glyph outlines go through draw or fill into drawOrFill, strings go into
 * drawStringImpl, and images go into handleImage as PNG data. Each call first builds a graphic
 * style from the current colour, stroke or paint and registers it with the document. It then
 * combines the current transform with the fixed offset of the draw group and adds one new element
 * to that group. Copies made by create() share the document, group and offset, so everything they
 * draw lands in the same group. Attributed strings and copyArea are rejected.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.GraphicsBase;
import com.inet.report.PicturePropertiesUtils;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.renderer.od.OdHelper;
import com.inet.report.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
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
import java.util.Map;

/**
 * A Graphics implementation for the OpenOffice output that supports only such methods that seem to be relevant for an
 * output for shapes, lines and images. Because of the transformations can be used also for rotated text frames the
 * current implementation supports also to write text, but the implementation is not complete at all.
 */
class GraphicsOd extends GraphicsBase implements Cloneable
{

    /**
     * Selects which kind of style updateGraphicStyle builds and, for irregular shapes in
     * drawOrFill, whether the path is marked as filled; only FILL reads the shape passed in.
     */
    enum Operation
    {
        DRAW, FILL, DRAW_IMAGE, WRITE_TEXT
    }

    // the draw group where all elements should be added
    private OdDrawGroup drawGroup;

    // the OpenOffice document to which this Graphics implementation belongs to
    private OdsDocument document;

    // the offset describes the absolute position within the sheet where the drawGroup
    // is placed and where the graphic elements have to be add.      
    private AffineTransform offset;

    /**
     * The offset is the group's position converted with OdHelper.getTwipsInPixel; it is computed
     * once here and never recomputed, and every element is shifted by it.
     */
    GraphicsOd( OdsDocument document, OdDrawGroup drawGroup )
    {
        this.document = document;
        this.drawGroup = drawGroup;
        offset = AffineTransform.getTranslateInstance( OdHelper.getTwipsInPixel( drawGroup.getOffsetX() ),
                                                       OdHelper.getTwipsInPixel( drawGroup.getOffsetY() ) );
    }

    /**
     * The reassignments make sure the copy points at the same document, draw group and offset, so
     * anything drawn through a copy is added to this same group. The device clip is carried over
     * explicitly. Any failure is rethrown as a RuntimeException that carries only the message
     * text.
     */
    @Override
    public Graphics create()
    {
        try
        {
            GraphicsOd copy = (GraphicsOd) this.clone();
            copy.drawGroup = drawGroup;
            copy.document = document;
            copy.offset = offset;
            copy.setDeviceClip( getDeviceClip() );
            return copy;
        }
        catch( Exception e )
        {
            throw new RuntimeException( e.toString() );
        }
    }

    /**
     * Nothing is released here, because the document and draw group are shared with every copy
     * made by create().
     */
    @Override
    public void dispose()
    {
    }

    /**
     * Builds and registers the style first, then maps the shape into sheet coordinates with the
     * current transform followed by the offset. It picks the element type from the shape's class
     * and uses the bounding box of the mapped shape as the element frame.
     */
    private void drawOrFill( Shape shape, Operation operation )
    {
        // create graphic Style for an operation
        OdsGraphicStyle graphicStyle = updateGraphicStyle( shape, operation );

        // apply transformations
        AffineTransform transform = getTransform();
        // preConcatenate makes the offset act after the user transform. Example: with a scale of 2
        // and an offset of (100, 50), the point (10, 10) becomes (20, 20) and then (120, 70).
        transform.preConcatenate( offset );
        if( !transform.isIdentity() )
        {
            // AffineTransform.createTransformedShape returns a general path, so once a transform
            // or a non-zero offset applies, the typed branches below are skipped and the shape is
            // written as a path.
            shape = transform.createTransformedShape( shape );
        }
        Rectangle2D frame = shape.getBounds2D();

        // add the shape
        if( shape instanceof Line2D )
        {
            // RoundRectangle2D and Ellipse2D are not subclasses of Rectangle2D, so the order of
            // these checks hides no branch.
            OdLine line = new OdLine( document, graphicStyle, (Line2D) shape, frame, null );
            drawGroup.addDrawElement( line );
        }
        else if( shape instanceof Rectangle2D )
        {
            OdRectangle rect =
                new OdRectangle( document, graphicStyle, (Rectangle2D) shape, frame, null );
            drawGroup.addDrawElement( rect );
        }
        else if( shape instanceof RoundRectangle2D )
        {
            OdRoundRectangle roundRect =
                new OdRoundRectangle( document, graphicStyle, (RoundRectangle2D) shape, frame, null );
            drawGroup.addDrawElement( roundRect );
        }
        else if( shape instanceof Ellipse2D )
        {
            OdEllipse ellipse = new OdEllipse( document, graphicStyle, (Ellipse2D) shape, frame, null );
            drawGroup.addDrawElement( ellipse );
        }
        else
        {
            // use path for irregular shapes
            final PathIterator pathIterator = shape.getPathIterator( null );
            // Polygons, arcs, glyph outlines, polylines and every transformed shape end up here;
            // only fill() asks OdPath to fill the outline.
            final boolean isFilled = (operation == Operation.FILL);
            OdPath path = new OdPath( document, graphicStyle, pathIterator, frame, null, isFilled );
            drawGroup.addDrawElement( path );
        }
    }

    /**
     * Creates a style that matches the operation and returns whatever document.addGraphicStyle
     * hands back, and callers use that result instead of the object created here. The shape is
     * read only for a radial gradient, which is why text and image calls pass null.
     */
    private OdsGraphicStyle updateGraphicStyle( Shape shape, Operation operation )
    {
        // create the style for the shape to write
        OdsGraphicStyle style = null;
        if( operation == Operation.DRAW )
        {
            // Drawing requires a BasicStroke; any other Stroke makes this cast throw
            // ClassCastException. Only the line width is taken over, not dashes, caps or joins.
            BasicStroke stroke = (BasicStroke) getStroke();
            int borderies = OdHelper.convertColorToBgr( getColor() );
            style = document.createDrawGraphicStyle( stroke.getLineWidth(), borderies );
        }
        else if( operation == Operation.WRITE_TEXT )
        {
            int color = OdHelper.convertColorToBgr( getColor() );
            style = document.createTextGraphicStyle( color );
        }
        else if( operation == Operation.FILL )
        {
            Paint paint = getPaint();
            if( paint instanceof Color )
            {
                // A solid paint takes its colour from getColor() rather than from the paint
                // object.
                int color = OdHelper.convertColorToBgr( getColor() );
                style = document.createSolidFillGraphicStyle( color );
            }
            else if( paint instanceof GradientPaint || paint instanceof LinearGradientPaint )
            {
                // Gradient and bitmap fills take two steps: the fill style is registered with
                // addFillStyle, and the graphic style refers to it by the name of the style that
                // call returns.
                OdLinearGradientFillStyle fillStyle = document.createLinearGradientFillStyle( paint );
                OdAbstractFillStyle fillStyle2 = document.addFillStyle( fillStyle );
                style = document.createGradientFillGraphicStyle( fillStyle2.getName() );
            }
            else if( paint instanceof RadialGradientPaint )
            {
                // The radial gradient gets the bounds of the shape as passed in, before any
                // transform or offset is applied.
                Rectangle2D frame = shape.getBounds2D();
                OdRadialGradientFillStyle fillStyle =
                    document.createRadialGradientFillStyle( (RadialGradientPaint) paint, frame );
                OdAbstractFillStyle fillStyle2 = document.addFillStyle( fillStyle );
                style = document.createGradientFillGraphicStyle( fillStyle2.getName() );
            }
            else if( paint instanceof TexturePaint )
            {

                OdBitmapFillStyle fillStyle = document.createBitmapFillStyle( (TexturePaint) paint );
                OdAbstractFillStyle fillStyle2 = document.addFillStyle( fillStyle );
                style = document.createBitmapFillGraphicStyle( fillStyle2.getName() );
            }
            else
            {
                // Any other Paint type stops the fill before anything is added to the group.
                throw new UnsupportedOperationException( "Paint " + paint + " is not implemented!" );
            }
        }
        else if( operation == Operation.DRAW_IMAGE )
        {
            style = document.createImageFillGraphicStyle();
        }

        // register it at the document
        return document.addGraphicStyle( style );
    }

    @Override
    public void draw( Shape s )
    {
        drawOrFill( s, Operation.DRAW );
    }

    @Override
    public void fill( Shape s )
    {
        drawOrFill( s, Operation.FILL );
    }

    /**
     * The text frame stays in user space and the combined transform is passed separately to
     * createTextFrame, unlike drawOrFill, which transforms the geometry itself. The same transform
     * also sets the font scaling in getTextStyle.
     */
    private void drawStringImpl( String s, float x, float y )
    {
        // get the style for the paragraph, graphic style and the paragraph style 
        OdParagraphStyle paragraphStyle = getParagraphStyle();
        final OdsGraphicStyle graphicStyle = updateGraphicStyle( null, Operation.WRITE_TEXT );

        Rectangle2D frame = getTextFrame( getFont(), s, x, y );

        final AffineTransform transform = getTransform();
        transform.preConcatenate( offset );
        OdTextStyle textStyle = getTextStyle( transform );
        OdTextFrame frame2 =
            document.createTextFrame( graphicStyle, paragraphStyle.getName(), textStyle.getName(), s, frame, transform );
        drawGroup.addDrawElement( frame2 );
    }

    @Override
    public void drawString( String s, float x, float y )
    {
        drawStringImpl( s, x, y );
    }

    @Override
    public void drawString( String s, int x, int y )
    {
        drawString( s, (float) x, (float) y );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        // Attributed text is rejected with IllegalArgumentException, and the int variant below
        // ends up here too.
        throw new IllegalArgumentException( "Currently not supported!" );
    }

    @Override
    public void drawString( AttributedCharacterIterator iterator, int x, int y )
    {
        drawString( iterator, (float) x, (float) y );

    }

    /**
     * The exact text metrics is not working in all cases. (Vertical position and width is not always correct). By
     * adding 10% to the width is make the overlapping text less noticeable.
     * @param font to draw the text frame
     * @param text
     * @param x
     * @param y
     * @return a rectangle for drawing in the OpenOffice document
     */
    private Rectangle2D getTextFrame( Font font, String text, float x, float y )
    {
        // y is taken as the baseline, so the frame rises one font size above it and is shifted
        // down by one unit. Example: a string 100 wide at size 12 drawn at (10, 50) gives a frame
        // at x 10, y 39, with width 110 and height 12.
        FontMetrics metrics = getFontMetrics( font );
        // adding 10% try to prevent overlapping
        float width = metrics.stringWidth( text ) * 1.1f;
        float height = font.getSize2D();
        // add 1.f to the height is a try to get nearer to the orig path
        return new Rectangle2D.Float( x, y - height + 1.f, width, height );
    }

    private OdTextStyle getTextStyle( AffineTransform transform )
    {
        Font font = getFont();
        Color color = getColor();

        boolean isUnderline = false;
        boolean isStrikethrough = false;

        Map attributes = font.getAttributes();
        // Underline and strikethrough count as on only when the attribute holds its "on" value.
        Object attribute = attributes.get( TextAttribute.UNDERLINE );
        if( TextAttribute.UNDERLINE_ON.equals( attribute ) )
        {
            isUnderline = true;
        }
        attribute = attributes.get( TextAttribute.STRIKETHROUGH );
        if( TextAttribute.STRIKETHROUGH_ON.equals( attribute ) )
        {
            isStrikethrough = true;
        }
        // The scaling is the length of the transformed x and y unit vectors, and the smaller of
        // the two is kept, so a rotation alone leaves it at 1. Example: a 90 degree rotation with
        // scale 2 has scaleX 0, shearY 2, shearX -2 and scaleY 0, so both lengths are 2 and a
        // size-10 font becomes 20 before point conversion; scales of 2 and 3 give 2.
        float scaling = (float) Math.min( Math.hypot( transform.getScaleX(), transform.getShearY() ),
                                          Math.hypot( transform.getShearX(), transform.getScaleY() ) );
        OdTextStyle style =
            document.createTextStyle( font.getName(), OdHelper.getPointsInPixel( font.getSize2D() * scaling ),
                                      OdHelper.convertColorToBgr( color ), font.isBold(), font.isItalic(),
                                      isUnderline, isStrikethrough );
        return document.addTextStyle( style );
    }

    /**
     * A default paragraph style is created on each call, and the one returned by addParagraphStyle
     * is the one whose name text frames and images reference.
     */
    private OdParagraphStyle getParagraphStyle()
    {
        final OdParagraphStyle style = document.createParagraphStyle();
        return document.addParagraphStyle( style );
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        Line2D line = new Line2D.Float( x1, y1, x2, y2 );
        draw( line );
    }

    @Override
    public void drawOval( int x, int y, int width, int height )
    {
        Ellipse2D ellipse = new Ellipse2D.Float( x, y, width, height );
        draw( ellipse );
    }

    @Override
    public void fillOval( int x, int y, int width, int height )
    {
        Ellipse2D ellipse = new Ellipse2D.Float( x, y, width, height );
        fill( ellipse );
    }

    @Override
    public void drawRect( int x, int y, int width, int height )
    {
        Rectangle2D rect = new Rectangle2D.Float( x, y, width, height );
        draw( rect );
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        Rectangle2D rect = new Rectangle2D.Float( x, y, width, height );
        fill( rect );
    }

    @Override
    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        // drawArc uses an open arc so that only the curve is stroked, while fillArc uses a pie so
        // that the filled area closes through the centre.
        Arc2D arc = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.OPEN );
        draw( arc );
    }

    @Override
    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        Arc2D arc = new Arc2D.Float( x, y, width, height, startAngle, arcAngle, Arc2D.PIE );
        fill( arc );
    }

    /**
     * Reads the first nPoints entries of both arrays, so an nPoints larger than either array
     * throws ArrayIndexOutOfBoundsException. Zero gives an empty polygon, which is still passed on
     * to drawOrFill.
     */
    private static Polygon getPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        Polygon polygon = new Polygon();
        for( int i = 0; i < nPoints; ++i )
        {
            polygon.addPoint( xPoints[i], yPoints[i] );
        }
        return polygon;
    }

    @Override
    public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        draw( getPolygon( xPoints, yPoints, nPoints ) );

    }

    @Override
    public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
    {
        fill( getPolygon( xPoints, yPoints, nPoints ) );
    }

    @Override
    public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
    {
        // Fewer than two points cannot form a segment, so nothing is added.
        if( nPoints < 2 )
        {
            return;
        }
        // The path is left open and goes through draw, so OdPath receives it unfilled.
        GeneralPath path = new GeneralPath();
        path.moveTo( xPoints[0], yPoints[0] );
        for( int index = 1; index < nPoints; ++index )
        {
            path.lineTo( xPoints[index], yPoints[index] );
        }
        path.clone();
        draw( path );
    }

    @Override
    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        RoundRectangle2D rect = new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight );
        draw( rect );
    }

    @Override
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        RoundRectangle2D rect = new RoundRectangle2D.Float( x, y, width, height, arcWidth, arcHeight );
        fill( rect );
    }

    /**
     * Both transform hooks are empty because nothing is applied ahead of time; each drawing call
     * reads getTransform() when it creates its element.
     */
    @Override
    protected void setTransformImpl( AffineTransform affineTransform )
    {
        // not used in this case
    }

    @Override
    protected void transformImpl( AffineTransform affineTransform )
    {
        // not used in this case
    }

    @Override
    public void drawGlyphVector( GlyphVector g, float x, float y )
    {
        // Glyphs become filled outline paths, so text drawn this way is written as shapes rather
        // than as a text frame.
        Shape shape = g.getOutline( x, y );
        fill( shape );
    }

    @Override
    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        throw new IllegalArgumentException( "Currently not supported!" );
    }

    /**
     * A background colour is painted as a separate filled rectangle, which is added to the group
     * before the image, and the previous colour is restored afterwards. The image frame stays in
     * user space, and the transform plus offset go to createImage. The result is always false.
     */
    boolean handleImage( byte[] imageData, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        if( bgcolor != null )
        {
            Color oldColor = getColor();
            setColor( bgcolor );
            fillRect( x, y, width, height );
            setColor( oldColor );
        }
        boolean result = false;
        OdParagraphStyle paragraphStyle = getParagraphStyle();
        OdsGraphicStyle graphicStyle = updateGraphicStyle( null, Operation.DRAW_IMAGE );
        Rectangle frameSize = new Rectangle( x, y, width, height );

        // apply transformations
        AffineTransform transform = getTransform();
        transform.preConcatenate( offset );
        OdImage graphikFrame =
            document.createImage( graphicStyle, paragraphStyle.getName(), imageData, frameSize, transform, null );
        drawGroup.addDrawElement( graphikFrame );
        return result;
    }

    boolean handleImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        // Every Image is encoded as PNG data, whatever format it came from.
        byte[] imageData = PNGEncoder.getPNGImageData( img );
        return handleImage( imageData, x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
    {
        return handleImage( img, x, y, width, height, null, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
    {
        return handleImage( img, x, y, width, height, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
    {
        // The natural size is queried with ImageUtils.OBSERVER rather than with the caller's
        // observer.
        return drawImage( img, x, y, img.getWidth( ImageUtils.OBSERVER ), img.getHeight( ImageUtils.OBSERVER ),
                          bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              Color bgcolor, ImageObserver observer )
    {
        // The last two crop arguments are the distances of the source rectangle from the right and
        // bottom edges. Example: a 100x80 image with a source of 10..60 by 5..45 gives
        // cropImage(img, 10, 5, 40, 35), and the result is placed into a destination of width dx2
        // - dx1 and height dy2 - dy1.
        Image bufferedImg = PicturePropertiesUtils.cropImage( img, sx1, sy1, img.getWidth( ImageUtils.OBSERVER ) - sx2,
                                                              img.getHeight( ImageUtils.OBSERVER ) - sy2 );
        return drawImage( bufferedImg, dx1, dy1, dx2 - dx1, dy2 - dy1, bgcolor, observer );
    }

    @Override
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                              ImageObserver observer )
    {
        return drawImage( img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer );
    }

    @Override
    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        // xform applies to this call only: the current transform is saved, xform is appended, the
        // image is drawn at the origin and the saved transform is restored.
        AffineTransform oldTransform = getTransform();
        transform( xform );
        boolean result = drawImage( img, 0, 0, obs );
        setTransform( oldTransform );
        return result;
    }

    @Override
    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        // The image is encoded as PNG and placed at its pixel size.
        handleImage( PNGEncoder.getPNGImageData( (RenderedImage) img ), x, y, img.getWidth(), img.getHeight(), null,
                     null );
    }

    @Override
    public boolean drawImage( Image img, int x, int y, ImageObserver observer )
    {
        return drawImage( img, x, y, img.getWidth( ImageUtils.OBSERVER ), img.getHeight( ImageUtils.OBSERVER ),
                          observer );
    }

    @Override
    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        AffineTransform oldTransform = getTransform();
        transform( xform );
        handleImage( PNGEncoder.getPNGImageData( img ), 0, 0, img.getWidth(), img.getHeight(), null, null );
        setTransform( oldTransform );
    }

    @Override
    public void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
        // The default rendering is handled in the same way as any RenderedImage.
        drawRenderedImage( img.createDefaultRendering(), xform );
    }

    /**
     * Returns the group that receives every element drawn by this instance and by its copies.
     */
    OdDrawGroup getDrawGroup()
    {
        return drawGroup;
    }
}
