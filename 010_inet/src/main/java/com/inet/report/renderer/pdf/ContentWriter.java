package com.inet.report.renderer.pdf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.ContentStream;
import com.inet.report.renderer.pdf.model.ImageObject;
import com.inet.report.renderer.pdf.model.LinkAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.structure.StructTreeBuilder;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.LinkedList;

import javax.annotation.Nullable;

/**
 * Stack of {@link com.inet.report.renderer.pdf.model.ContentStream} per layer. Writes drawing commands for different
 * objects:
 * <ul>
 * <li>Lines</li>
 * <li>Rectangles</li>
 * <li>Frames</li>
 * <li>Images</li>
 * <li>Clipping</li>
 * </ul>
 *
 */
public class ContentWriter
{

    /**
     * One content stream per layer; writeLayers emits them in index order, so higher layers paint
     * over lower ones.
     */
    private ContentStream[] layers;

    private Collection<Annotation>[] elementLayers;

    private ContentStream currentLayer;

    private Collection<Annotation> currentElements;

    private PdfPage resources;

    private PdfDocument renderContext;

    private int offsetX;

    private int offsetY;

    private int marginLeft;

    private int height;

    private int marginTop;

    /**
     * Creates a new instance
     *
     * @param resources document resources
     * @param layerCt number of layers supported by this rendered
     * @param offsetX offset/margin in x direction in Twips
     * @param offsetY offset/margin in y direction in Twips
     * @param marginLeft in twips
     * @param marginTop in twips
     * @param height in twips
     */
    public ContentWriter( PdfPage resources, int layerCt, int offsetX, int offsetY, int marginLeft, int marginTop, int height )
    {
        this.resources = resources;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.height = height;
        renderContext = resources.getDocument();
        layers = new ContentStream[layerCt];
        // A raw array is used because Java cannot create generic arrays, so the assignment is
        // unchecked.
        elementLayers = new LinkedList[layerCt];
        for( int i = 0; i < layerCt; i++ )
        {
            layers[i] = new ContentStream( resources.getDocument(), PdfObject.ObjectKind.DIRECT );
            elementLayers[i] = new LinkedList<>();
        }
        // layerCt must be at least 1, because zero fails here with ArrayIndexOutOfBoundsException.
        currentLayer = layers[0];
        currentElements = elementLayers[0];
    }

    /**
     * set the layer to be written next.
     *
     * @param layer index
     */
    public void selectLayer( int layer )
    {
        // The valid range is 0 to layerCt - 1. The stream and the link list switch together, so
        // links stay in the same layer as their drawing.
        currentLayer = layers[layer];
        currentElements = elementLayers[layer];
    }

    /**
     * get the layer currently filled.
     *
     * @return the active {@link ContentStream}.
     */
    public ContentStream getCurrentLayer()
    {
        return currentLayer;
    }

    /**
     * Draws a box with borders and optional background and shadow. Also adds a hyperlink to the box if parameter url is
     * present.
     *
     * @param x coordinate in twips
     * @param y coordinate in twips
     * @param w width of the box in twips
     * @param h height if the box in twips
     * @param style Border and background style definition of the box
     * @param url optional hyperlink url
     * @param targetType optional hyperlink target type
     * @param outer border flag. If true, background, position, size are changed to work with outer borders
     */
    public void drawBox( int x, int y, int w, int h, DocStyle style, @Nullable String url, @Nullable String targetType, boolean outer )
    {
        ContentStream gfx = getCurrentLayer();
        gfx.writeComment( "PDFCanvas.drawBox() " + x + '/' + y + ' ' + w + '/' + h + " url:" + url + " tp:" + targetType + "  outer: "
            + outer + " [[" );
        int toStyle = style.getTopStyle();
        int rightStyle = style.getRightStyle();
        int bottomStyle = style.getBottomStyle();
        int leftStyle = style.getLeftStyle();
        // check if we must paint a border
        boolean paintBorder =
            style.getBorderColor() != -1 && (leftStyle != 0 || rightStyle != 0 || bottomStyle != 0 || toStyle != 0);
        // Widths under 10 twips (0.5 pt) are raised to 10. applyLineWidth, applyDashStyle,
        // drawShadow and drawLine use the same clamp, so geometry offsets match the stroked width.
        int lineWidth = Math.max( style.getLineWidth(), 10 );
        if( outer )
        {
            // shift box if outer borders are used (x,y are top left)
            int d = lineWidth + 15; // line width plus a small extra margin
            if( toStyle != 0 )
            {
                y -= d;
                h += d;
            }
            if( rightStyle != 0 || style.hasShadow() )
            {
                w += d;
            }
            if( bottomStyle != 0 || style.hasShadow() )
            {
                h += d;
            }
            if( leftStyle != 0 )
            {
                x -= d;
                w += d;
            }
        }
        int rw = style.getRoundingWidth();
        int rh = style.getRoundingHeight();
        // bo is 0 for outer borders and -lineWidth/2 (integer division) otherwise. With a border,
        // an inner box moves each edge in by half the stroke, which is centred on the path, so the
        // stroke stays inside the box. Example: width 20 gives bo = -10, so x += 10 and w -= 20.
        int bo = lineWidth / 2 * (outer ? 0 : -1);
        if( paintBorder )
        {
            w += bo * 2;
            h += bo * 2;
            x -= bo;
            y -= bo;
        }
        // prepare border geometry
        if( w < 0 )
        {
            w = 0;
        }
        if( h < 0 )
        {
            h = 0;
        }
        // dw spaces the second line of a double border (style 2): 2 * lineWidth outward for outer
        // borders and inward otherwise. ex, ey, ew and eh hold that second rectangle, and edges
        // that are not double keep the main values. Example: an inner border of width 20 with a
        // double top gives dw = -40, so ey += 40 and eh -= 40.
        int dw = 2 * lineWidth * (outer ? 1 : -1);
        int ex = x;
        int ey = y;
        int ew = w;
        int eh = h;
        if( toStyle == 2 )
        {
            ey -= dw;
            eh += dw;
        }
        if( rightStyle == 2 )
        {
            ew += dw;
        }
        if( bottomStyle == 2 )
        {
            eh += dw;
        }
        if( leftStyle == 2 )
        {
            ex -= dw;
            ew += dw;
        }
        if( ew < 0 )
        {
            w = -ew;
            ew = 0;
        }
        if( eh < 0 )
        {
            h = -eh;
            eh = 0;
        }
        // This pairs with restoreState below, so the width, colors, alpha and dash set here do not
        // leak into later drawing on this layer.
        gfx.saveState(); // [
        // paint shadow, needs to be done the first to show border correctly
        if( style.getShadowStyle() != 0 )
        {
            drawShadow( outer ? ex : x, outer ? ey : y, outer ? ew : w, outer ? eh : h, style, rw, rh );
        }
        // A value of -1 means no background. For each edge, the larger origin and the smaller size
        // pick the inner of the main and second rectangle, so the fill stops at the innermost
        // border line.
        if( style.getBackColor() != -1 )
        {
            // paint background
            drawBackground( Math.max( x, ex ), Math.max( y, ey ), Math.min( w, ew ), Math.min( h, eh ), style, rw, rh );
        }
        if( paintBorder )
        {
            // paint border
            gfx.writeComment( "border [[" );
            applyLineWidth( style );
            applyColor( style.getBorderColor() );
            gfx.setLineCap( ContentStream.LineCap.BUTT_CAP );
            // When all edges share one style, a single closed path is stroked, which joins corners
            // and honours rounding. Mixed styles stroke four separate straight lines and ignore rw
            // and rh.
            if( toStyle == rightStyle && rightStyle == bottomStyle && bottomStyle == leftStyle && leftStyle == toStyle )
            {
                // same style for all borders, paint rect only once
                if( applyDashStyle( leftStyle, style ) )
                {
                    if( leftStyle == 2 )
                    {
                        // The radii change by dw so the second outline stays parallel to the
                        // first; zero radii stay zero.
                        addRectPath( ex, ey, ew, eh, rw == 0 ? 0 : rw + dw, rh == 0 ? 0 : rh + dw );
                        gfx.strokePath();
                    }
                    addRectPath( x, y, w, h, rw, rh );
                    gfx.strokePath();
                }
            }
            else
            {
                // different styles for all borders
                drawBorderEdge( toStyle, style, x, y, x + w, y, ex, ey, ex + ew, ey );
                drawBorderEdge( rightStyle, style, x + w, y, x + w, y + h, ex + ew, ey, ex + ew, ey + eh );
                drawBorderEdge( bottomStyle, style, x, y + h, x + w, y + h, ex, ey + eh, ex + ew, ey + eh );
                drawBorderEdge( leftStyle, style, x, y, x, y + h, ex, ey, ex, ey + eh );
            }
            gfx.writeComment( "]] border" );
        }
        // all path within the save opertor must be stroked or closed
        gfx.restoreState(); // ]

        // add a link to the box if url is present
        if( url != null )
        {
            // The link covers the box after the border adjustments, so outer borders enlarge it.
            // It joins the current layer's list and, only if a structure root exists, the
            // structure tree as well.
            LinkAnnotation link = createLink( x, y, w, h, url );
            StructTreeBuilder builder = renderContext.getStructRoot();
            if( builder != null )
            {
                builder.addLink( link );
            }
        }
        gfx.writeComment( "]] PDFCanvas.drawBox()" );
    }

    /**
     * Paints one edge of a rectangle (border).
     *
     * @param style of the line
     * @param docStyle of the document
     * @param x1 coordinate of the start point
     * @param y1 coordinate of the start point
     * @param x2 coordinate of the end point
     * @param y2 coordinate of the end point
     * @param exl extended coordinate of the start point. Same as point 1 if no extension
     * @param eyl extended coordinate of the start point. Same as point 1 if no extension
     * @param exh extended coordinate of the end point. Same as point 2 if no extension
     * @param eyh extended coordinate of the end point. Same as point 2 if no extension
     */
    private void drawBorderEdge( int style, DocStyle docStyle, int x1, int y1, int x2, int y2, int exl, int eyl, int exh, int eyh )
    {
        ContentStream gfx = getCurrentLayer();
        // Style 0 draws nothing. For style 2 the second line is stroked before the main one. Each
        // edge is stroked separately, so adjoining edges do not join at corners.
        if( applyDashStyle( style, docStyle ) )
        {
            // double line
            if( style == 2 )
            {
                gfx.moveTo( toPdfX( exl ), toPdfY( eyl ) );
                gfx.lineTo( toPdfX( exh ), toPdfY( eyh ) );
                gfx.strokePath();
            }

            gfx.moveTo( toPdfX( x1 ), toPdfY( y1 ) );
            gfx.lineTo( toPdfX( x2 ), toPdfY( y2 ) );
            gfx.strokePath();
        }
    }

    /**
     * Draws a shadow of a box.
     *
     * @param x x-coordinate in twips
     * @param y y-coordinate in twips
     * @param w width of the box
     * @param h height of the box
     * @param style of the document
     * @param rw width ov 1/4 of rounding edge
     * @param rh height of 1/4 of rounding edge
     */
    private void drawShadow( int x, int y, int w, int h, DocStyle style, int rw, int rh )
    {
        ContentStream gfx = getCurrentLayer();
        // shadow offset is 75 twips in each direction
        int s = 75;
        int shadowX, shadowY;
        // Document y grows downward, so style 1 shifts the shadow 75 twips right and down, 2 left
        // and down, 3 left and up, and 4 right and up. Other values throw; drawBox calls this only
        // for nonzero styles.
        switch( style.getShadowStyle() )
        {
            case 1:
                shadowX = s;
                shadowY = s;
                break;
            case 2:
                shadowX = -s;
                shadowY = s;
                break;
            case 3:
                shadowX = -s;
                shadowY = -s;
                break;
            case 4:
                shadowX = s;
                shadowY = -s;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // Shadow is an area from the original shape shifted and copied with
        // reference than subtracted from the original shape. Otherwise a line
        // is displayed in the original boundaries
        Area a1 =
            new Area( new RoundRectangle2D.Double( toPdfX( x ), toPdfY( y + h ), twipsToPoints( w ), twipsToPoints( h ), twipsToPoints( rw ), twipsToPoints( rh ) ) );
        final int lineWidth = Math.max( style.getLineWidth(), 10 );
        // The copy is shifted a further half line width so the shadow starts outside the stroke.
        // Both shapes use y + h because RoundRectangle2D takes the lower PDF corner.
        Area a2 =
            new Area( new RoundRectangle2D.Double( toPdfX( x + shadowX + lineWidth / 2 ), toPdfY( y + shadowY + lineWidth / 2 + h ), twipsToPoints( w ), twipsToPoints( h ), twipsToPoints( rw ), twipsToPoints( rh ) ) );
        a2.subtract( a1 );
        // draw shadow
        gfx.writeComment( "shadow [[" );
        applyColor( ColorUtils.getShadowColor( style.getBorderColor() ) );
        gfx.appendShape( a2 );
        gfx.fillPath( false );
        gfx.writeComment( "]] shadow" );
    }

    /**
     * Paints the background of a Box.
     *
     * @param x x of position of the rect in twips
     * @param y y of position of the rect in twips
     * @param w width of the box in twips
     * @param h height of the box in twips
     * @param style definition of the box to find background color
     * @param rw width ov 1/4 of rounding edge
     * @param rh height of 1/4 of rounding edge
     */
    private void drawBackground( int x, int y, int w, int h, DocStyle style, int rw, int rh )
    {
        ContentStream gfx = getCurrentLayer();
        gfx.writeComment( "bg [[" );
        applyColor( style.getBackColor() );
        addRectPath( x, y, w, h, rw, rh );
        gfx.fillPath( false );
        gfx.writeComment( "]] bg" );
    }

    /**
     * transforms the twips x-offset to pdf user space before rotation.
     *
     * @param x the twips x-offset
     * @return the pdf value x-offset
     */
    public double toPdfX( int x )
    {
        return twipsToPoints( x + marginLeft + offsetX );
    }

    /**
     * transforms the twips y-offset to pdf user space before rotation.
     *
     * @param y the twips y-offset
     * @return the pdf value y-offset
     */
    public double toPdfY( int y )
    {
        // This flips the axis: document y runs down from the top, while PDF y runs up from the
        // bottom. Example: height 15840, marginTop 1440, offsetY 0 and y 0 give 720 pt.
        return twipsToPoints( height - offsetY - y - marginTop );
    }

    /**
     * transforms the pdf user space x-offset to the twips document userspace before rotation.
     *
     * @param x the pdf value x-offset
     * @return the twips x-offset
     */
    public int toDocumentX( double x )
    {
        return (int)Math.round( x * 20 ) - marginLeft - offsetX;
    }

    /**
     * transforms the pdf user space y-offset to the twips document userspace before rotation.
     *
     * @param y the pdf value y-offset
     * @return the twips y-offset
     */
    public int toDocumentY( double y )
    {
        return height - offsetY - marginTop - (int)Math.round( y * 20 );
    }

    /**
     * Adds a rectangle to the current path.
     *
     * @param x x-coordinate in twips
     * @param y y-coordinate in twips
     * @param w width of the rect in twips
     * @param h height of the rect in twips
     * @param rw width of 1/4 of rounding circle
     * @param rh height of 1/4 of rounding circle
     */
    private void addRectPath( int x, int y, int w, int h, int rw, int rh )
    {
        ContentStream gfx = getCurrentLayer();
        // Plain rectangles start at the top edge with a negative height. Rounded ones start at the
        // lower corner (y + h) with a positive height, as RoundRectangle2D expects.
        if( rw == 0 && rh == 0 )
        {
            // rectangles are aligned in x,y,width,height
            gfx.appendRect( toPdfX( x ), toPdfY( y ), twipsToPoints( w ), -twipsToPoints( h ) );
        }
        else
        {
            gfx.writeComment( "rounded rect" );
            RoundRectangle2D r =
                new RoundRectangle2D.Double( toPdfX( x ), toPdfY( y + h ), twipsToPoints( w ), twipsToPoints( h ), twipsToPoints( rw ), twipsToPoints( rh ) );
            gfx.appendShape( r );
        }
    }

    /**
     * Creates an {@link Annotation} for the given rectangle and url.
     *
     * @param x x-coordinate in twips
     * @param y y-coordinate in twips
     * @param w width of the rect in twips
     * @param h height of the rect in twips
     * @param url target of the link
     * @return new link instance
     */
    public LinkAnnotation createLink( int x, int y, int w, int h, String url )
    {
        // The corners are top-left and bottom-right in PDF space. The annotation is only queued in
        // the current layer's list; publishElements or mergeInto moves it on.
        LinkAnnotation link = new LinkAnnotation( renderContext, url, toPdfX( x ), toPdfY( y ), toPdfX( x + w ), toPdfY( y + h ) );
        currentElements.add( link );
        return link;
    }

    /**
     * Sets the line width for drawing operations.
     *
     * @param style with the linewidth
     */
    public void applyLineWidth( DocStyle style )
    {
        // one point = 20 twips
        currentLayer.setLineWidth( ContentWriter.twipsToPoints( Math.max( style.getLineWidth(), 10 ) ) );
    }

    /**
     * Sets color for drawing. Takes the alpha of the color into account if no PDF/A is written.
     *
     * @param color value in RGB
     */
    public void applyColor( int color )
    {
        currentLayer.setStrokeColor( color );
        currentLayer.setFillColor( color );
        // Under PDF/A no alpha state is set, so the color's alpha is not applied. Otherwise an
        // ExtGState for that alpha is taken from the page resources and covers both stroke and
        // fill.
        if( !renderContext.getDocument().isPdfA() )
        {
            // set alpha
            int alpha = ColorUtils.getAlpha( color );
            currentLayer.setGraphicsState( resources.getExtGStateDict().getAlphaState( alpha ) );
        }
    }

    /**
     * Sets dash patterns to be applied to the layer.
     *
     * @param type of a border
     * @param style border style defining the pattern style
     * @return false if no operator is to be drawn (for example for basic type, to avoid 2 x rect
     */
    public boolean applyDashStyle( int type, DocStyle style )
    {
        // Type 0 draws nothing and returns false, so callers skip stroking. Types 1 and 2 are
        // solid, and callers add the second line for 2. Type 3 dashes five line widths and type 4
        // dashes one. A one-element array means equal dash and gap, so a 20 twip line with type 3
        // gives 5 pt on and 5 pt off. Other types throw.
        switch( type )
        {
            case 0:
                return false;

            case 1:
            case 2:
                getCurrentLayer().setNoDash();
                return true;

            case 3:
                getCurrentLayer().setDash( 0f, new float[] { 5 * twipsToPoints( Math.max( style.getLineWidth(), 10 ) ) } );
                return true;

            case 4:
                getCurrentLayer().setDash( 0f, new float[] { twipsToPoints( Math.max( style.getLineWidth(), 10 ) ) } );
                return true;

            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * creates a {@link LineOperation} renderer instance.
     *
     * @param x x position for drawing within the current content stream
     * @param y y position for drawing within the current content stream
     * @param w w width of the surface for drawing
     * @param h h width of the surface for drawing
     * @return a graphics clamped to the area
     */
    public Graphics2D createGraphics( int x, int y, int w, int h )
    {
        return new LineOperation( resources, getCurrentLayer(), toPdfX( x ), toPdfY( y ), twipsToPoints( w ), -twipsToPoints( h ), this );
    }

    /**
     * transforms a distance - in from twips to PDF points.
     *
     * @param twips a distance in twips
     * @return the distance in PDF points
     */
    public static float twipsToPoints( int twips )
    {
        // one point = 20 twips
        return twips / 20f;
    }

    /**
     * computes the pdf Point distance for awt pixels - 0.75 (one pixel = 15 twips = 0.75 points)
     *
     * @param pixel pixel value to be translated
     * @return the awt pixel size in PDF points
     */
    public static float pixelsToPoints( int pixel )
    {
        return pixel * 0.75f;
    }

    /**
     * merges the content of the current displayList into the display list passed as parameter.
     *
     * @param writer the target of the merge operation.
     */
    public void mergeInto( ContentWriter writer )
    {
        // All layers are flattened into the target's current layer, and all annotations join the
        // target's current list, so layer separation is lost in the target.
        writeLayers( writer.getCurrentLayer() );

        for( Collection<Annotation> layer : elementLayers )
        {
            for( Annotation annotation : layer )
            {
                writer.currentElements.add( annotation );
            }
        }
    }

    /**
     * writes all layers into a single content stream
     *
     * @param target stream for layer output
     */
    public void writeLayers( ContentStream target )
    {
        for( ContentStream layer : layers )
        {
            target.writeComment( "## LAYER ##" );
            layer.appendTo( target );
        }
    }

    /**
     * transfers the elements to the page.
     */
    public void publishElements()
    {
        for( Collection<Annotation> layer : elementLayers )
        {
            for( Annotation annotation : layer )
            {
                // The lists are not cleared, so a second call adds each annotation again.
                resources.addAnnotation( annotation );
            }
        }
    }

    /**
     * draw an XObject into the current layer.
     *
     * @param image an {@link ImageObject}
     * @param dimension the dimension within the surface in twips
     */
    public void drawImage( ImageObject image, Rectangle dimension )
    {
        if( dimension.isEmpty() )
        {
            return;
        }
        currentLayer.writeComment( "drawImage [[ " ); // [
        // put image if not empty
        currentLayer.saveState(); // [

        // An image XObject fills the unit square. This matrix scales it to width by height points
        // and puts its origin at the lower-left corner, which is y + height in document terms.
        currentLayer.concatMatrix( twipsToPoints( dimension.width ), 0, 0, twipsToPoints( dimension.height ), toPdfX( dimension.x ), toPdfY( dimension.y + dimension.height ) );
        currentLayer.drawXObject( image.getKey() );

        currentLayer.restoreState(); // ]
        currentLayer.writeComment( "]] drawImage " );
    }

    /**
     * Draws a line in the current layer.
     *
     * @param x x position in twips
     * @param y y position in twips
     * @param w width in twips
     * @param h height in twips
     * @param style line style
     */
    public void drawLine( int x, int y, int w, int h, DocStyle style )
    {
        // PDF uses lower left bottom orientation
        currentLayer.saveState();
        applyLineWidth( style );
        applyColor( style.getBorderColor() );
        int bs = style.getBorderStyle( true );
        if( applyDashStyle( bs, style ) )
        {
            final int lineWidth = Math.max( style.getLineWidth(), 10 );
            // An h below 1 is taken as a horizontal line and moved down by half the width;
            // otherwise the line is vertical and moved right.
            if( h < 1 )
            {
                // shift line by half the line width
                y += lineWidth / 2;
            }
            else
            {
                x += lineWidth / 2;
            }
            currentLayer.moveTo( toPdfX( x ), toPdfY( y ) );
            currentLayer.lineTo( toPdfX( x + w ), toPdfY( y + h ) );
            currentLayer.strokePath();

            // second line for double type
            if( bs == 2 )
            {
                // The second line lies two line widths further on. With width 20 the two lines sit
                // 10 and 50 twips from the given coordinate.
                if( h < 1 )
                {
                    // if double, add second horizontal line
                    currentLayer.moveTo( toPdfX( x ), toPdfY( y + 2 * lineWidth ) );
                    currentLayer.lineTo( toPdfX( x + w ), toPdfY( y + h + 2 * lineWidth ) );
                }
                else
                {
                    // if double, add second vertical line
                    currentLayer.moveTo( toPdfX( x + 2 * lineWidth ), toPdfY( y ) );
                    currentLayer.lineTo( toPdfX( x + w + 2 * lineWidth ), toPdfY( y + h ) );
                }
                currentLayer.strokePath();
            }
        }
        currentLayer.restoreState();
    }

    /**
     * Draws the border (outline of an ellipse).
     *
     * @param sx x value of the left-top point in twips
     * @param sy y value of the left-top point in twips
     * @param dx width of the ellipse in twips
     * @param dy height of the ellipse in twips
     * @param color rgb color value for the outline
     * @param lineStyle the line width of the border in points
     */
    public void drawEllipseBorder( int sx, int sy, int dx, int dy, int color, double lineStyle )
    {
        // Only the stroke color is set, without an alpha state or save/restore, so the color and
        // width stay set on the layer. lineStyle is in points, not twips.
        currentLayer.setStrokeColor( color );
        currentLayer.setLineWidth( lineStyle );
        currentLayer.appendShape( new Ellipse2D.Double( toPdfX( sx ), toPdfY( sy + dy ), twipsToPoints( dx ), twipsToPoints( dy ) ) );
        currentLayer.strokePath();
    }

    /**
     * Fills the rendering surface with an ellipse.
     *
     * @param sx x value of the left-top point in twips
     * @param sy y value of the left-top point in twips
     * @param dx width of the ellipse in twips
     * @param dy height of the ellipse in twips
     * @param color rgb fill color of ellipse
     */
    public void fillEllipse( int sx, int sy, int dx, int dy, int color )
    {
        currentLayer.setFillColor( color );
        currentLayer.appendShape( new Ellipse2D.Double( toPdfX( sx ), toPdfY( sy + dy ), twipsToPoints( dx ), twipsToPoints( dy ) ) );
        currentLayer.fillPath( false );
    }

    /**
     * Fills a rectangle within the surface.
     *
     * @param sx x value of the left-top point in twips
     * @param sy y value of the left-top point in twips
     * @param dx width of the rect in twips
     * @param dy height of the rect in twips
     * @param fillColor fill color
     */
    public void fillRect( int sx, int sy, int dx, int dy, int fillColor )
    {
        currentLayer.setFillColor( fillColor );
        // The rectangle starts at the lower corner (sy + dy) with a positive height; it is the
        // same rectangle that addRectPath builds from the top edge.
        currentLayer.appendRect( toPdfX( sx ), toPdfY( sy + dy ), twipsToPoints( dx ), twipsToPoints( dy ) );
        currentLayer.fillPath( false );
    }

    /**
     * sets the clip for the current layer. Clipping is maintained until a graphics state is rolled back.
     *
     * @param x x position in twips
     * @param y y position in twips
     * @param w width in twips
     * @param h height in twips
     */
    public void clipRect( int x, int y, int w, int h )
    {
        currentLayer.writeComment( "clip " + x + '/' + y + ' ' + w + '/' + h + " [[" );
        currentLayer.appendRect( toPdfX( x ), toPdfY( y ), twipsToPoints( w ), -twipsToPoints( h ) );
        currentLayer.clipPath();
        // avoid painting of current path
        currentLayer.endPath();
        currentLayer.writeComment( "]] clip" );
    }

    /**
     * set a translation of the content units relative to the parent page.
     *
     * @param x x-translation in twips
     * @param y y-translation in twips
     */
    public void setOffset( int x, int y )
    {
        // Only coordinates converted afterwards use the new offset; content already written keeps
        // the old one.
        offsetX = x;
        offsetY = y;
    }
}
