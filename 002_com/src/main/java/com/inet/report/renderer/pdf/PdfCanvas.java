package com.inet.report.renderer.pdf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.model.ContentStream;
import com.inet.report.renderer.pdf.model.LinkAnnotation;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.structure.StructureElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.LinkedList;

import javax.annotation.Nullable;

/**
 * The PDF canvas wraps the geometry conversions to provide a common place for the higher level classes to draw.</br>
 * </br>
 * The coordinate system of the canvas is kept as in the report document (y-axis points down), while the underlying pdf
 * is using an opposite y-axis. Additionally the PDF uses a different scale (20 canvas units per pt).
 */
public class PdfCanvas {

    /**
     * The canvas keeps track of elements drawn within one page, but on different z-index layers.
     */
    private ContentStream[] layers;

    /**
     * Annotations collected per layer, indexed in parallel with layers.
     */
    private Collection<PdfAnnotation2>[] layerElements;

    /**
     * The currently active layer.
     */
    private ContentStream currentLayer;

    /**
     * Always the entry of layerElements at the same index as currentLayer, so links land on the
     * layer they were drawn on.
     */
    private Collection<PdfAnnotation2> currentElements;

    /**
     * The pdf page this canvas is on
     */
    private PdfPage context;

    /**
     * The model of the pdf document, used for hyperlinks and structure.
     */
    private PdfDocument documentModel;

    /**
     * This coordinate offset is added to the margin offsets.
     */
    private int offsetX;

    /**
     * Subtracted in toPdfY together with marginTop.
     */
    private int offsetY;

    /**
     * Added in toPdfX together with offsetX.
     */
    private int marginLeft;

    /**
     * The page height is needed to flip the y-axis.
     */
    private int height;

    /**
     * Subtracted in toPdfY, like offsetY.
     */
    private int marginTop;

    /**
     * numLayers must be at least 1, because layer 0 is made active here. Every layer gets its own
     * content stream and annotation list.
     */
    public PdfCanvas( PdfPage context, int numLayers, int xOffset, int yOffset, int marginLeft, int marginTop, int height ) {
        this.context = context;
        this.offsetX = xOffset;
        this.offsetY = yOffset;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.height = height;
        documentModel = context.getDocument();
        layers = new ContentStream[numLayers];
        layerElements = new LinkedList[numLayers];
        for( int i = 0; i < numLayers; i++ ) {
            layers[i] = new ContentStream( context.getDocument(), PdfObject.WriteMode.DIRECT );
            layerElements[i] = new LinkedList<PdfAnnotation2>();
        }
        currentLayer = layers[0];
        currentElements = layerElements[0];
    }

    /**
     * Set the currently active z-index layer for drawing.
     * 
     * @param level the layer index (zero bottom)
     */
    public void setZIndex( int level ) {
        // level must lie between 0 and numLayers - 1, or an ArrayIndexOutOfBoundsException is
        // thrown. Both fields switch together so that drawing and annotations stay on one layer.
        currentLayer = layers[level];
        currentElements = layerElements[level];
    }

    public ContentStream getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Draw a box frame using colors and border styles defined by the report style. Optionally add a hyper link to the
     * box, which will be empty.
     * 
     * @param x top left
     * @param y top left
     * @param width box width
     * @param height box height
     * @param style the border style
     * @param url set to null for non-hyperlinks
     * @param tp additional link info, only written into the content stream comment
     * @param drawFullBox whether the box is enlarged by its outer borders
     */
    public void drawBox( int x, int y, int width, int height, final BorderStyle style, final @Nullable String url, @Nullable String tp, boolean drawFullBox ) {
        final ContentStream currentLayer = getCurrentLayer();

        currentLayer.writeComment( "PDFCanvas.drawBox() " + x + "/" + y + " " + width + "/" + height + " url:" + url + " tp:" + tp + "  outer: " + drawFullBox + " [[" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        final int topStyle = style.getTopStyle();
        final int rightStyle = style.getRightStyle();
        final int bottomStyle = style.getBottomStyle();
        final int leftStyle = style.getLeftStyle();

        // A fore color of -1 suppresses all borders, even when side styles are set.
        final boolean hasBorder =
            style.getForeColor() != -1 && (leftStyle != 0 || rightStyle != 0 || bottomStyle != 0 || topStyle != 0);
        // Widths below 10 canvas units (0.5 pt) are raised to 10. The same clamp is used for
        // stroking, dashes, shadows and lines.
        final int lineWidth = Math.max( style.getLineWidth(), 10 );

        int borderEdge;

        if( drawFullBox ) {
            // For example, lineWidth 10 gives borderEdge 25 (1.25 pt) added on each side that has
            // a border.
            borderEdge = 15 + lineWidth;

            // correct x, y to be at the TOP-LEFT corner
            if( topStyle != 0 ) {
                // add border line width and add 15
                y -= borderEdge;
                height += borderEdge;
            }

            // A drop shadow also widens the box to the right and bottom, even without a border on
            // that side.
            if( rightStyle != 0 || style.hasDropShadow() ) {
                // add border line width and add 15
                width += borderEdge;
            }

            if( bottomStyle != 0 || style.hasDropShadow() ) {
                // add border line width and add 15
                height += borderEdge;
            }

            if( leftStyle != 0 ) {
                // add border line width and add 15
                x -= borderEdge;
                width += borderEdge;
            }
        }


        int radiusX = style.getCornerRadiusX();
        int radiusY = style.getCornerRadiusY();

        // This is 0 for a full box, otherwise -(lineWidth / 2). For example, lineWidth 30 gives
        // -15: the box shrinks by 30 and moves 15 inward, so the centered stroke stays inside the
        // given bounds.
        int borderCorrection = (lineWidth / 2) * (drawFullBox ? 0 : -1);

        if( hasBorder ) {
            width += 2 * borderCorrection;
            height += 2 * borderCorrection;

            x -= borderCorrection;
            y -= borderCorrection;
        }

        // Shrinking for the border can make sizes negative on small boxes.
        if( width < 0 ) {
            width = 0;
        }

        if( height < 0 ) {
            height = 0;
        }

        // The second line of a double border lies 2 * lineWidth outside for a full box and inside
        // otherwise. For example, lineWidth 10 without full box gives -20, an inset of 1 pt.
        final int doubleLine = 2 * lineWidth * (drawFullBox ? 1 : -1);

        int doubleLineX = x;
        int doubleLineY = y;
        int doubleLineWidth = width;
        int doubleLineHeight = height;

        // style 2 is the double line
        if( topStyle == 2 ) {
            doubleLineY -= doubleLine;
            doubleLineHeight += doubleLine;
        }

        if( rightStyle == 2 ) {
            doubleLineWidth += doubleLine;
        }

        if( bottomStyle == 2 ) {
            doubleLineHeight += doubleLine;
        }

        if( leftStyle == 2 ) {
            doubleLineX -= doubleLine;
            doubleLineWidth += doubleLine;
        }

        if( doubleLineWidth < 0 ) {
            width = -doubleLineWidth;
            doubleLineWidth = 0;
        }

        if( doubleLineHeight < 0 ) {
            height = -doubleLineHeight;
            doubleLineHeight = 0;
        }
        // Color, alpha, line width and dash set below are reverted by the matching restore.
        currentLayer.saveGraphicsState();

        // The shadow is painted first, so the background and border cover it. A full box uses the
        // outer double-line rectangle.
        if( style.getShadowStyle() != 0 ) {
            drawShadow(
                drawFullBox ? doubleLineX : x,
                drawFullBox ? doubleLineY : y,
                drawFullBox ? doubleLineWidth : width,
                drawFullBox ? doubleLineHeight : height,
                style,
                radiusX,
                radiusY );
        }

        if( style.getBackColor() != -1 ) {
            // The background fills the overlap of the box and the double-line rectangle: larger
            // origin, smaller size.
            drawBackground( Math.max( x, doubleLineX ), Math.max( y, doubleLineY ), Math.min( width, doubleLineWidth ), Math.min(
                height,
                doubleLineHeight ), style, radiusX, radiusY );
        }

        if( hasBorder ) {
            currentLayer.writeComment( "border [[" ); //$NON-NLS-1$
            setBorderWidth( style );
            setColor( style.getForeColor() );
            currentLayer.setLineCap( ContentStream.CapStyle.BUTT_CAP );

            // All four sides are equal, so one closed (possibly rounded) path is stroked. Mixed
            // sides are stroked as straight segments, and corner radii are ignored.
            if( topStyle == rightStyle && rightStyle == bottomStyle && bottomStyle == leftStyle && leftStyle == topStyle ) {
                if( applyBorderStyle( leftStyle, style ) ) {
                    if( leftStyle == 2 ) {
                        // The outer ring's radius grows by doubleLine only when a radius is set,
                        // so square corners stay square.
                        fillBox( doubleLineX, doubleLineY, doubleLineWidth, doubleLineHeight, radiusX == 0 ? 0 : radiusX + doubleLine, radiusY == 0 ? 0 : radiusY
                            + doubleLine );
                        currentLayer.stroke();
                    }
                    fillBox( x, y, width, height, radiusX, radiusY );
                    currentLayer.stroke();
                }
            } else {
                drawBorderSide( topStyle, style, x, y, x + width, y, doubleLineX, doubleLineY, doubleLineX + doubleLineWidth, doubleLineY );
                drawBorderSide( rightStyle, style, x + width, y, x + width, y + height, doubleLineX + doubleLineWidth, doubleLineY, doubleLineX + doubleLineWidth, doubleLineY
                    + doubleLineHeight );
                drawBorderSide( bottomStyle, style, x, y + height, x + width, y + height, doubleLineX, doubleLineY + doubleLineHeight, doubleLineX + doubleLineWidth, doubleLineY
                    + doubleLineHeight );
                drawBorderSide( leftStyle, style, x, y, x, y + height, doubleLineX, doubleLineY, doubleLineX, doubleLineY + doubleLineHeight );
            }
            currentLayer.writeComment( "]] border" ); //$NON-NLS-1$
        }
        currentLayer.restoreGraphicsState();

        // The link covers the adjusted box. It is added to the structure tree only when a
        // structure root exists.
        if( url != null ) {
            // add a transparent link object
            LinkAnnotation rectangle = addLink( x, y, width, height, url );
            StructureElement rootStructure = documentModel.getStructureRoot();
            if( rootStructure != null ) {
                rootStructure.addChild( rectangle );
            }
        }
        currentLayer.writeComment( "]] PDFCanvas.drawBox()" ); //$NON-NLS-1$
    }

    /**
     * borderWidth is a border style code (0 to 4), not a width. For style 2, the second segment
     * (x3/y3 to x4/y4) is stroked before the main one.
     */
    private void drawBorderSide( int borderWidth, final BorderStyle style, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4 ) {
        ContentStream currentLayer = getCurrentLayer();
        if( applyBorderStyle( borderWidth, style ) ) {
            if( borderWidth == 2 ) {
                currentLayer.moveTo( toPdfX( x3 ), toPdfY( y3 ) );
                currentLayer.lineTo( toPdfX( x4 ), toPdfY( y4 ) );
                currentLayer.stroke();
            }
            currentLayer.moveTo( toPdfX( x1 ), toPdfY( y1 ) );
            currentLayer.lineTo( toPdfX( x2 ), toPdfY( y2 ) );
            currentLayer.stroke();
        }
    }

    private void drawShadow( final int x, final int y, final int width, final int height, final BorderStyle style, final int radiusX, final int radiusY ) {
        final ContentStream currentLayer = getCurrentLayer();

        final int shiftX;
        final int shiftY;
        // the shadow style selects the direction of the shadow offset
        switch( style.getShadowStyle() ) {
            case 1:
                shiftX = 75;
                shiftY = 75;
                break;
            case 2:
                shiftX = -75;
                shiftY = 75;
                break;
            case 3:
                shiftX = -75;
                shiftY = -75;
                break;
            case 4:
                shiftX = 75;
                shiftY = -75;
                break;

            default:
                throw new IllegalArgumentException();
        }

        // RoundRectangle2D takes the lower-left corner in PDF space, hence y + height.
        final RoundRectangle2D.Double shap = new RoundRectangle2D.Double( toPdfX( x ), toPdfY( y + height ), PdfCanvas.toPdfSize( width ), PdfCanvas.toPdfSize( height ), PdfCanvas.toPdfSize( radiusX ), PdfCanvas.toPdfSize( radiusY ) );
        final Area frontShapeArea = new Area( shap );

        int deltaFwd = Math.max( style.getLineWidth(), 10 );
        final Area backShapeArea =
            new Area( new RoundRectangle2D.Double( toPdfX( x + shiftX + deltaFwd / 2 ), toPdfY( y + shiftY + deltaFwd / 2 + height ), PdfCanvas.toPdfSize( width ), PdfCanvas.toPdfSize( height ), PdfCanvas
                .toPdfSize( radiusX ), PdfCanvas.toPdfSize( radiusY ) ) );
        // Only the part of the shifted shape not under the box is filled, so the shadow never
        // shows through a transparent background.
        backShapeArea.subtract( frontShapeArea );

        currentLayer.writeComment( "shadow [[" ); //$NON-NLS-1$
        setColor( ColorUtils.getShadowColor( style.getForeColor() ) );
        currentLayer.appendShape( backShapeArea );
        currentLayer.fill( false );
        currentLayer.writeComment( "]] shadow" ); //$NON-NLS-1$
    }

    /**
     * Fill the background.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param style
     */
    private void drawBackground( final int x, final int y, final int width, final int height, final BorderStyle style, final int radiusX, final int radiusY ) {
        ContentStream currentLayer = getCurrentLayer();
        currentLayer.writeComment( "bg [[" ); //$NON-NLS-1$
        setColor( style.getBackColor() );
        fillBox( x, y, width, height, radiusX, radiusY );
        currentLayer.fill( false );
        currentLayer.writeComment( "]] bg" ); //$NON-NLS-1$
    }

    /**
     * Convert X coordinate from handed over format to PDF format. X-Coordinates in PDF start on the very left side of a
     * page.
     * 
     * @param x
     * @return x position in pdf coordinates
     */
    public double toPdfX( int x ) {
        // For example, with marginLeft 400, offsetX 0 and x 200, the result is (200 + 400) / 20 =
        // 30.0 pt.
        return toPdfSize( x + marginLeft + offsetX );
    }

    /**
     * Convert y-coordinate from handed over format to PDF format. If the coordinates in the file are counted from top
     * to bottom the y value must be inverted due to PDF coordinates are counted from bottom to top.
     * 
     * @param y in pdf
     * @return Pdf height for pdf y-coordinate
     */
    public double toPdfY( int y ) {
        // For example, with height 16000, marginTop 400, offsetY 0 and y 600, the result is (16000
        // - 400 - 600) / 20 = 750.0 pt.
        return toPdfSize( height - offsetY - y - marginTop );
    }

    /**
     * Convert from PDF units to the internal format pixels used by reports.
     * 
     * @param pdfX X in pdf
     * @return report x in pixels
     */
    public int toCanvasX( double pdfX ) {
        // Inverse of toPdfX, rounded to the nearest canvas unit: 30.0 pt with marginLeft 400 gives
        // 600 - 400 = 200.
        return ( (int) Math.round( 20.0 * pdfX ) - marginLeft - offsetX );
    }

    /**
     * Convert from PDF units to the internal format pixels used by reports.
     * 
     * @param pdfY Pdf y in pdf
     * @return report y in pixels
     */
    public int toCanvasY( double pdfY ) {
        // Inverse of toPdfY, rounded to the nearest canvas unit.
        return ( height - offsetY - marginTop - (int) Math.round( 20.0 * pdfY ) );
    }

    /**
     * This adds the path of a box, rounded if a radius is set, to the current layer. This method takes our internal
     * pixel size for all parameters and does the pixel to PDF unit conversions.
     * 
     * @param x in canvas pixels
     * @param y in canvas pixels
     * @param width in canvas pixels
     * @param heigth in canvas pixels
     * @param radiusX
     * @param radiusY
     */
    private void fillBox( int x, int y, int width, int heigth, int radiusX, int radiusY ) {
        ContentStream currentLayer = getCurrentLayer();
        if( radiusX == 0 && radiusY == 0 ) {
            // just draw the fastest option
            currentLayer.rect( toPdfX( x ), toPdfY( y ), toPdfSize( width ), -toPdfSize( heigth ) );
        } else {
            currentLayer.writeComment( "rounded rect" ); //$NON-NLS-1$
            // A rounded shape needs its lower-left corner, hence y + heigth and a positive height.
            currentLayer.appendShape( new RoundRectangle2D.Double( toPdfX( x ), toPdfY( y + heigth ), toPdfSize( width ), toPdfSize( heigth ), toPdfSize( radiusX ), toPdfSize( radiusY ) ) );
        }
    }

    /**
     * This adds an invisible link on top of the page. This method takes our internal pixel size for all parameters and
     * does the pixel to PDF unit conversions.
     * 
     * @param x in canvas pixels
     * @param y in canvas pixels
     * @param width in canvas pixels
     * @param height in canvas pixels
     * @param url the link target
     */
    public LinkAnnotation addLink( int x, int y, int width, int height, String url ) {
        // The first corner is the top-left and the second the bottom-right, so the first PDF y is
        // the larger one.
        LinkAnnotation link = new LinkAnnotation( documentModel, url, toPdfX( x ), toPdfY( y ), toPdfX( x + width ), toPdfY(
            y + height ) );
        currentElements.add( link );
        return link;
    }

    /**
     * Set the border width based on a given border style in the current layer.
     * 
     * @param style
     */
    public void setBorderWidth( final BorderStyle style ) {
        // Uses the same 10-unit minimum as drawBox, converted to points.
        currentLayer.setLineWidth( toPdfSize( Math.max( style.getLineWidth(), 10 ) ) );
    }

    public void setColor( int color ) {
        currentLayer.setStrokeColor( color );
        currentLayer.setFillColor( color );
        // Set Alpha
        if( !documentModel.getRenderOptions().isEncrypted() ) {
            int val = ColorUtils.getAlpha( color );
            currentLayer.setGraphicsState( context.getGraphicsStates().getAlphaState( val ) );
        }
    }

    /**
     * Apply the dash pattern of the given border style to the current layer.
     * 
     * @param borderStyle
     * @param style
     * @return false if the border style draws no line
     */
    public boolean applyBorderStyle( final int borderStyle, final BorderStyle style ) {
        switch( borderStyle ) {
            case 0:
                return false;
            case 1:
                getCurrentLayer().setSolidLine();
                return true;
            case 2:
                getCurrentLayer().setSolidLine();
                return true;
            case 3:
                // Style 3 uses dashes 5 times the line width, style 4 dots one line width long.
                // For example, width 10 gives 2.5 pt dashes or 0.5 pt dots.
                getCurrentLayer().setDash( 0, new float[]{ 5 * toPdfSize( Math.max( style.getLineWidth(), 10 ) ) } );
                return true;
            case 4:
                getCurrentLayer().setDash( 0, new float[]{ toPdfSize( Math.max( style.getLineWidth(), 10 ) ) } );
                return true;
            default:
                // Only codes 0 to 4 are accepted; any other code throws.
                throw new UnsupportedOperationException();
        }
    }

    public Graphics2D createGraphics( final int left, final int top, final int width, final int heigth ) {
        // The negative height makes the graphics area extend downward from the top-left corner.
        return new PdfGraphics2D( context, getCurrentLayer(), toPdfX( left ), toPdfY( top ), toPdfSize( width ), -toPdfSize( heigth ) );
    }

    public static float toPdfSize( int i ) {
        // 20 canvas units per point. For example, 300 gives 15.0.
        return (float)i / 20;
    }

    public static float toPoints( int i ) {
        // For example, 96 gives 72.0.
        return (float)i * 0.75f;
    }

    /**
     * This canvas is read and the argument receives the result. All layers go into its current
     * layer, and all annotations into its current list. This canvas's annotation lists are not
     * emptied.
     */
    public void mergeLayersInto( PdfCanvas source ) {
        writeLayers( source.getCurrentLayer() );
        for( Collection<PdfAnnotation2> elements : layerElements ) {
            for( PdfAnnotation2 e : elements ) {
                source.currentElements.add( e );
            }
        }
    }

    public void writeLayers( ContentStream contentStream ) {
        // Layers are written in index order, so higher layers paint over lower ones.
        for( ContentStream content : layers ) {
            contentStream.writeComment( "## LAYER ##" ); //$NON-NLS-1$
            content.writeTo( contentStream );
        }
    }

    /**
     * The lists are not cleared here, so a second call hands the same annotations to the page
     * again.
     */
    public void flushElements() {
        for( Collection<PdfAnnotation2> elements : layerElements ) {
            for( PdfAnnotation2 element : elements ) {
                this.context.addAnnotation( element );
            }
        }
    }

    /**
     * Draw the given image into this canvas at the given position and size. The coordinates in
     * <code>rectangle</code> are in the local canvas coordinate system, meaning a top-down system which can also be
     * moved by the canvas offset.
     * 
     * @param img
     * @param rectangle
     */
    public void drawImage( final ImageXObject img, final Rectangle rectangle ) {
        // Nothing is written when the width or height is zero or negative.
        if( rectangle.isEmpty() ) {
            return;
        }
        currentLayer.writeComment( "drawImage [[ " ); //$NON-NLS-1$
        currentLayer.saveGraphicsState();
        // Maps the unit square, in which an image XObject is drawn, onto the rectangle. Its origin
        // is the lower-left corner, hence y + height.
        currentLayer.concat( toPdfSize( rectangle.width ), 0, 0, toPdfSize( rectangle.height ), toPdfX( rectangle.x ), toPdfY( rectangle.y + rectangle.height ) );
        currentLayer.drawXObject( img.getKey() ); // Call image
        currentLayer.restoreGraphicsState();
        currentLayer.writeComment( "]] drawImage " ); //$NON-NLS-1$
    }

    /**
     * A height below 1 means a horizontal line. The line shifts by half its width, down or right,
     * so the stroke lies beside the coordinate. A double line's second stroke is another 2 * width
     * further.
     */
    public void drawLine( int x, int y, final int width, final int height, final BorderStyle style ) {
        currentLayer.saveGraphicsState();

        setBorderWidth( style );
        setColor( style.getForeColor() );

        int borderWidth = style.getLineStyle( true );
        if( applyBorderStyle( borderWidth, style ) ) {
            int deltaW = Math.max( style.getLineWidth(), 10 );
            if( height < 1 ) {
                y += deltaW / 2;
            } else {
                x += deltaW / 2;
            }
            currentLayer.moveTo( toPdfX( x ), toPdfY( y ) );
            currentLayer.lineTo( toPdfX( x + width ), toPdfY( y + height ) );
            currentLayer.stroke();

            if( borderWidth == 2 ) {
                if( height < 1 ) {
                    currentLayer.moveTo( toPdfX( x ), toPdfY( y + 2 * deltaW ) );
                    currentLayer.lineTo( toPdfX( x + width ), toPdfY( y + height + 2 * deltaW ) );
                } else {
                    currentLayer.moveTo( toPdfX( x + 2 * deltaW ), toPdfY( y ) );
                    currentLayer.lineTo( toPdfX( x + width + 2 * deltaW ), toPdfY( y + height ) );
                }
                currentLayer.stroke();
            }
        }
        currentLayer.restoreGraphicsState();
    }

    /**
     * borderStroke is already in points and is not converted. Color and width stay set on the
     * layer afterwards.
     */
    public void drawEllipseBorder( int x, int y, int width, int height, int color, double borderStroke ) {
        currentLayer.setStrokeColor( color );
        currentLayer.setLineWidth( borderStroke );
        currentLayer.appendShape( new Ellipse2D.Double( toPdfX( x ), toPdfY( y + height ), toPdfSize( width ), toPdfSize( height ) ) );
        currentLayer.stroke();
    }

    public void fillEllipse( int x, int y, int width, int height, int color ) {
        currentLayer.setFillColor( color );
        currentLayer.appendShape( new Ellipse2D.Double( toPdfX( x ), toPdfY( y + height ), toPdfSize( width ), toPdfSize( height ) ) );
        currentLayer.fill( false );
    }

    public void fillRect( int x, int y, int width, int height, int color ) {
        currentLayer.setFillColor( color );
        // Unlike clipRect, this uses the lower-left corner and a positive height.
        currentLayer.rect( toPdfX( x ), toPdfY( y + height ), toPdfSize( width ), toPdfSize( height ) );
        currentLayer.fill( false );
    }

    public void clipRect( int x, int y, int width, int height ) {
        currentLayer.writeComment( "clip " + x + "/" + y + " " + width + "/" + height + " [[" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The clip is not bracketed by a save here, so it stays active until an enclosing graphics
        // state is restored.
        currentLayer.rect( toPdfX( x ), toPdfY( y ), toPdfSize( width ), -toPdfSize( height ) );
        currentLayer.clip();
        currentLayer.endPath(); // clip
        currentLayer.writeComment( "]] clip" ); //$NON-NLS-1$
    }

    /**
     * Affects every later coordinate conversion on this canvas, not what was already drawn.
     */
    public void setOffset( int offX, int offY ) {
        this.offsetX = offX;
        this.offsetY = offY;
    }

}
