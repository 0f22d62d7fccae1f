/*
 * Converts drawing requests given in twips (20 per point, y growing down from the page top) into
 * PDF content-stream operators on one of several separate content layers. Every coordinate passes
 * through toPdfX/toPdfY, which add the margins and the current offset and flip y against
 * pageHeight, so setOffset moves everything drawn after it. selectLayer picks both the writer that
 * drawing calls use and the annotation list that createLink fills; drawBox combines the private
 * shadow, background, rectangle and border-line helpers. When drawing is done, writeLayers appends
 * the layers in index order to a target writer, flushItems hands the collected annotations to the
 * render context, and mergeInto copies both into another instance.
 */
package com.inet.report.renderer.pdf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.LinkAnnotation;
import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfContentWriter;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfReference;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.LinkedList;

import javax.annotation.Nullable;

/**
 * Draws boxes, lines, ellipses and images given in twips onto PDF content layers.
 */
public class ContentCallback {

    /**
     * One content writer per layer, all created in the constructor; the array length sets the
     * valid index range for selectLayer.
     */
    private PdfContentWriter[] layers;

    /**
     * Annotations collected per layer, matched to layers by index.
     */
    private Collection<PdfAnnotation>[] layerItems;

    /**
     * Writer that all drawing calls use; only selectLayer changes it after construction.
     */
    private PdfContentWriter currentLayer;

    /**
     * List that createLink adds to, always at the same index as currentLayer.
     */
    private Collection<PdfAnnotation> currentItems;

    /**
     * Supplies the document and the resources for alpha graphics states, and receives the
     * annotations in flushItems.
     */
    private PdfReference renderContext;

    /**
     * Document of renderContext; its settings decide whether alpha is applied and its structure
     * root, if any, receives links.
     */
    private PdfDocument pdfContext;

    /**
     * Added to every x before conversion; replaced by setOffset.
     */
    private int offsetX;

    /**
     * Subtracted with marginTop from the flipped y; replaced by setOffset.
     */
    private int offsetY;

    private int marginLeft;

    /**
     * Page height in twips, used to flip y; e.g. pageHeight 16840, marginTop 720, offsetY 0 and
     * docY 0 give (16840 - 720) / 20 = 806 points.
     */
    private int pageHeight;

    private int marginTop;

    /**
     * layerCount must be at least 1, because layer 0 is selected at the end and a zero-length
     * array would throw there.
     */
    public ContentCallback( PdfReference renderContext,
                            int layerCount,
                            int offsetX,
                            int offsetY,
                            int marginLeft,
                            int marginTop,
                            int pageHeight ) {
        super();
        this.renderContext = renderContext;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.pageHeight = pageHeight;
        pdfContext = renderContext.getDocument();
        layers = new PdfContentWriter[layerCount];
        // Arrays of a generic type cannot be created, so a raw LinkedList array is used and each
        // slot is filled in the loop.
        layerItems = new LinkedList[layerCount];
        for( int i = 0; i < layerCount; i++ ) {
            // Each layer gets its own writer for the same document, so layers can be appended
            // later in a fixed order regardless of drawing order.
            layers[i] = new PdfContentWriter( renderContext.getDocument(), PdfAnnotationKind.ObjectType.DIRECT );
            layerItems[i] = new LinkedList<PdfAnnotation>();
        }
        // Layer 0 stays active until selectLayer is called.
        currentLayer = layers[0];
        currentItems = layerItems[0];
    }

    /**
     * No range check: an index outside 0 to layerCount - 1 throws ArrayIndexOutOfBoundsException;
     * all later drawing and links go to the chosen layer.
     */
    public void selectLayer( int layer ) {
        currentLayer = layers[layer];
        currentItems = layerItems[layer];
    }

    public PdfContentWriter getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Draws shadow, background and border of a box and registers a link if an url is given.
     */
    public void drawBox( int docX,
                      int docY,
                      int elementWidth,
                      int elementHeight,
                      final Adornment border,
                      @Nullable String url,
                      @Nullable String tp,
                      boolean enlarge ) {
        PdfContentWriter content = getCurrentLayer();
        // Writes a PDF comment that opens a marker pair, closed by the comment at the end of the
        // method.
        content.comment( "PDFCanvas.drawBox() " + docX + "/" + docY + " " + elementWidth + "/" + elementHeight + " url:" + url + " tp:" + tp + "  outer: " + enlarge + " [[" );
        final int topBorder = border.getTopStyle();
        final int rightBorder = border.getRightStyle();
        final int bottomBorder = border.getBottomStyle();
        final int leftBorder = border.getLeftStyle();
        // A border is drawn only if its color is not -1 and at least one side has a nonzero style;
        // style 0 means no line on that side.
        boolean hasBorder = (border.getBorderColor() != -1) && (leftBorder != 0 || rightBorder != 0 || bottomBorder != 0 || topBorder != 0);
        // Widths below 10 twips are raised to 10 (half a point), the same minimum used for line
        // width and dash lengths elsewhere.
        final int borderWidth = Math.max( border.getLineWidth(), 10 );

        // enlarge the bounds to get the complete border
        if( enlarge ) {
            // With enlarge, each bordered side, plus right and bottom when a drop shadow is set,
            // moves outward by 15 twips plus the border width; e.g. width 20 on all sides turns a
            // 1000x500 box at 100/100 into 1070x570 at 65/65.
            int enlarged = 15 + borderWidth;
            if( topBorder != 0 ) {
                docY -= enlarged;
                elementHeight += enlarged;
            }
            if( rightBorder != 0 || border.isDropShadow() ) {
                elementWidth += enlarged;
            }
            if( bottomBorder != 0 || border.isDropShadow() ) {
                elementHeight += enlarged;
            }
            if( leftBorder != 0 ) {
                docX -= enlarged;
                elementWidth += enlarged;
            }
        }

        // Rounded rectangles
        final int arcWidth = border.getArcWidth();
        final int arcHeight = border.getArcHeight();
        // Zero when enlarged; otherwise minus half the width, so the box shrinks by half the width
        // per side and the outer edge of the stroke falls on the given bounds; e.g. width 20 turns
        // 1000x500 at 100/100 into 980x480 at 110/110.
        int borderOff = (borderWidth / 2) * (enlarge ? 0 : -1);

        if( hasBorder ) {
            elementWidth += borderOff * 2;
            elementHeight += borderOff * 2;
            docX -= borderOff;
            docY -= borderOff;
        }

        // Clamps after the shrink so a box thinner than its border never gets a negative size.
        if( elementWidth < 0 ) {
            elementWidth = 0;
        }
        if( elementHeight < 0 ) {
            elementHeight = 0;
        }

        // style 2 is embossed: a second line is drawn beside the border
        final int embossDepth = 2 * borderWidth * (enlarge ? 1 : -1);
        // pattern1 is the outline of the second emboss line: each style-2 side moves by twice the
        // border width, outward when enlarged and inward otherwise; e.g. width 10 without enlarge
        // gives depth -20, so a style-2 top line moves 20 twips down.
        int pattern1X = docX;
        int pattern1Y = docY;
        int pattern1W = elementWidth;
        int pattern1H = elementHeight;
        if( topBorder == 2 ) {
            pattern1Y -= embossDepth;
            pattern1H += embossDepth;
        }
        if( rightBorder == 2 ) {
            pattern1W += embossDepth;
        }
        if( bottomBorder == 2 ) {
            pattern1H += embossDepth;
        }
        if( leftBorder == 2 ) {
            pattern1X -= embossDepth;
            pattern1W += embossDepth;
        }
        // If the inward move leaves a negative size, the emboss size becomes 0 and the main size
        // takes the magnitude of the overshoot.
        if( pattern1W < 0 ) {
            elementWidth = -pattern1W;
            pattern1W = 0;
        }
        if( pattern1H < 0 ) {
            elementHeight = -pattern1H;
            pattern1H = 0;
        }

        // Saves the graphics state so the width, color, dash and alpha set below do not leak into
        // later drawing; it is restored before the link is created.
        content.saveState();

        // DRAW SHADOW
        if( border.getShadowPosition() != 0 ) {
            // Enlarged boxes cast the shadow from the emboss outline, others from the main box.
            if( enlarge ) {
                drawBoxShadow( pattern1X, pattern1Y, pattern1W, pattern1H, border, arcWidth, arcHeight );
            } else {
                drawBoxShadow( docX, docY, elementWidth, elementHeight, border, arcWidth, arcHeight );
            }
        }

        // DRAW BACKGROUND
        if( border.getBackColor() != -1 ) {
            // On each axis the background takes the larger origin and the smaller size of the main
            // and emboss rectangles.
            drawBoxBg( Math.max( docX, pattern1X ),
                       Math.max( docY, pattern1Y ),
                       Math.min( elementWidth, pattern1W ),
                       Math.min( elementHeight, pattern1H ),
                       border,
                       arcWidth,
                       arcHeight );
        }

        // DRAW BORDER
        if( hasBorder ) {
            content.comment( "border [[" );
            // Width, color and butt caps are set once for all four sides.
            applyLineWidth( border );
            setColor( border.getBorderColor() );
            content.setLineCap( PdfContentWriter.LineCap.BUTT_CAP );

            // When all four sides share one style the box is stroked as one closed outline, which
            // keeps rounded corners; mixed styles fall back to four straight lines, each styled
            // separately, so arcs are not drawn then.
            if( topBorder == rightBorder && rightBorder == bottomBorder && bottomBorder == leftBorder && leftBorder == topBorder ) {
                // applyLineStyle returns false for unknown styles, and nothing is stroked for
                // them.
                if( applyLineStyle( leftBorder, border ) ) {
                    if( leftBorder == 2 ) {
                        // For style 2 the emboss outline is stroked first; its arcs are adjusted
                        // by the emboss depth, while zero arcs stay zero so square corners stay
                        // square.
                        drawRect( pattern1X,
                                  pattern1Y,
                                  pattern1W,
                                  pattern1H,
                                  arcWidth == 0 ? 0 : arcWidth + embossDepth,
                                  arcHeight == 0 ? 0 : arcHeight + embossDepth );
                        content.stroke();
                    }
                    drawRect( docX, docY, elementWidth, elementHeight, arcWidth, arcHeight );
                    content.stroke();
                }
            } else {

                // border line TOP
                drawBorderLine( topBorder, border, docX, docY, docX + elementWidth, docY, pattern1X, pattern1Y, pattern1X + pattern1W, pattern1Y );

                // border line RIGHT
                drawBorderLine( rightBorder, border, docX + elementWidth, docY, docX + elementWidth, docY + elementHeight, pattern1X + pattern1W, pattern1Y, pattern1X + pattern1W, pattern1Y + pattern1H );

                // border line BOTTOM
                drawBorderLine( bottomBorder, border, docX, docY + elementHeight, docX + elementWidth, docY + elementHeight, pattern1X, pattern1Y + pattern1H, pattern1X + pattern1W, pattern1Y + pattern1H );

                // border line LEFT
                drawBorderLine( leftBorder, border, docX, docY, docX, docY + elementHeight, pattern1X, pattern1Y, pattern1X, pattern1Y + pattern1H );
            }
            content.comment( "]] border" );
        }

        content.restoreState();

        // The link covers the box bounds after the enlarge and border adjustments; createLink has
        // already queued it in the current layer's list.
        if( url != null ) {
            LinkAnnotation annotation = createLink( docX, docY, elementWidth, elementHeight, url );
            StructTreeRoot structRoot = pdfContext.getStructRoot();
            if( structRoot != null ) {
                // the link is only added to the structure tree if there is one
                structRoot.addLink( annotation );
            }
        }
        content.comment( "]] PDFCanvas.drawBox()" );
    }

    /**
     * Strokes one side from (x1,y1) to (x2,y2), preceded for style 2 by the parallel emboss side
     * (px1,py1)-(px2,py2); the caller has already set width and color.
     */
    private void drawBorderLine( int border,
                                 Adornment adornment,
                                 int x1,
                                 int y1,
                                 int x2,
                                 int y2,
                                 int px1,
                                 int py1,
                                 int px2,
                                 int py2 ) {
        PdfContentWriter content = getCurrentLayer();
        if( applyLineStyle( border, adornment ) ) {
            if( border == 2 ) {
                content.moveTo( toPdfX( px1 ), toPdfY( py1 ) );
                content.lineTo( toPdfX( px2 ), toPdfY( py2 ) );
                content.stroke();
            }
            content.moveTo( toPdfX( x1 ), toPdfY( y1 ) );
            content.lineTo( toPdfX( x2 ), toPdfY( y2 ) );
            content.stroke();
        }
    }

    /**
     * Draws box shadow.
     */
    private void drawBoxShadow( int docX,
                                int docY,
                                int elementWidth,
                                int elementHeight,
                                Adornment boxEffect,
                                int arcWidth,
                                int arcHeight ) {
        PdfContentWriter content = getCurrentLayer();

        int dx, dy;

        // Positions 1 to 4 pick the direction of a 75-twip offset on each axis: 1 moves right and
        // down in document coordinates, 2 left and down, 3 left and up, 4 right and up; any other
        // value throws, and drawBox calls this only for nonzero positions.
        int shadow = boxEffect.getShadowPosition();
        switch( shadow ) {
            case 1:
                dx = 75;
                dy = 75;
                break;
            case 2:
                dx = -75;
                dy = 75;
                break;
            case 3:
                dx = -75;
                dy = -75;
                break;
            case 4:
                dx = 75;
                dy = -75;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // RoundRectangle2D takes its lowest y corner, which in PDF space is the bottom edge, so y
        // is converted at docY + elementHeight and the height stays positive.
        Area shadowArea = new Area( new RoundRectangle2D.Double( toPdfX( docX ),
                                                                 toPdfY( docY + elementHeight ),
                                                                 twipsToPoints( elementWidth ),
                                                                 twipsToPoints( elementHeight ),
                                                                 twipsToPoints( arcWidth ),
                                                                 twipsToPoints( arcHeight ) ) );

        int borderWidth = Math.max( boxEffect.getLineWidth(), 10 );
        // The same shape shifted by the offset plus half the border width; the box itself is then
        // subtracted, so only the part that sticks out from under it is filled.
        Shape shadowArea2 = new Area( new RoundRectangle2D.Double( toPdfX( docX + dx + (borderWidth / 2) ),
                                                                   toPdfY( docY + dy + (borderWidth / 2) + elementHeight ),
                                                                   twipsToPoints( elementWidth ),
                                                                   twipsToPoints( elementHeight ),
                                                                   twipsToPoints( arcWidth ),
                                                                   twipsToPoints( arcHeight ) ) );

        ((Area)shadowArea2).subtract( shadowArea );
        content.comment( "shadow [[" );
        // The shadow color is derived from the border color by ColorUtils.
        setColor( ColorUtils.getShadowColor( boxEffect.getBorderColor() ) );
        content.appendShape( shadowArea2 );
        content.fill( false );
        content.comment( "]] shadow" );
    }

    /**
     * Draws the box background.
     */
    private void drawBoxBg( int docX,
                            int docY,
                            int elementWidth,
                            int elementHeight,
                            Adornment boxEffect,
                            int arcWidth,
                            int arcHeight ) {
        PdfContentWriter content = getCurrentLayer();

        int backColor = boxEffect.getBackColor();
        content.comment( "bg [[" );
        // The color is set before drawRect, which only appends the path that the fill then paints.
        setColor( backColor );
        drawRect( docX, docY, elementWidth, elementHeight, arcWidth, arcHeight );
        content.fill( false );
        content.comment( "]] bg" );
    }

    /**
     * Adds the left margin and the offset, then divides by 20; e.g. docX 100 with marginLeft 1440
     * and offsetX 0 gives 77 points.
     */
    public double toPdfX( final int docX ) {
        return twipsToPoints( docX + marginLeft + offsetX );
    }

    public double toPdfY( final int docY ) {
        return twipsToPoints( pageHeight - offsetY - docY - marginTop );
    }

    /**
     * Inverse of toPdfX, rounded to whole twips; e.g. 77.0 points with marginLeft 1440 and offsetX
     * 0 gives 100.
     */
    public int toDocX( final double pdfX ) {
        return (int)Math.round( pdfX * 20.0 ) - marginLeft - offsetX;
    }

    /**
     * Inverse of toPdfY; the rounded point value is subtracted because PDF y grows upward.
     */
    public int toDocY( final double pdfY ) {
        return pageHeight - offsetY - marginTop - (int)Math.round( pdfY * 20.0 );
    }

    /**
     * Draws box using supplied parameters.
     * 
     * @param docX
     *            the top left corner x position
     * @param docY
     *            the top left corner y position
     * @param elementWidth
     *            the box width
     * @param elementHeight
     *            the box height
     * @param arcWidth
     *            the arc width
     * @param arcHeight
     *            the arc height
     */
    private void drawRect( int docX,
                       int docY,
                       int elementWidth,
                       int elementHeight,
                       int arcWidth,
                       int arcHeight ) {
        PdfContentWriter content = getCurrentLayer();
        Shape rectangleShape;
        // Square rectangles start at the top-left corner with a negative height, which extends
        // down the page; rounded ones need the bottom-left corner because RoundRectangle2D takes a
        // positive height.
        if( arcWidth == 0 && arcHeight == 0 ) {
            content.rectangle( toPdfX( docX ),
                           toPdfY( docY ),
                           twipsToPoints( elementWidth ),
                           -twipsToPoints( elementHeight ) );
        } else {
            content.comment( "rounded rect" );
            rectangleShape = new RoundRectangle2D.Double( toPdfX( docX ),
                                                          toPdfY( docY + elementHeight ),
                                                          twipsToPoints( elementWidth ),
                                                          twipsToPoints( elementHeight ),
                                                          twipsToPoints( arcWidth ),
                                                          twipsToPoints( arcHeight ) );
            // Only a path is appended; callers stroke or fill it.
            content.appendShape( rectangleShape );
        }
    }

    /**
     * Corners are the converted top-left and bottom-right points, so the second y is lower than
     * the first; the annotation reaches the page only through flushItems or mergeInto.
     */
    public LinkAnnotation createLink( int docX,
                             int docY,
                             int elementWidth,
                             int elementHeight,
                             String url ) {
        LinkAnnotation annotation = new LinkAnnotation( pdfContext,
                                                                  url,
                                                                  toPdfX( docX ),
                                                                  toPdfY( docY ),
                                                                  toPdfX( docX + elementWidth ),
                                                                  toPdfY( docY + elementHeight ) );
        currentItems.add( annotation );
        return annotation;
    }

    /**
     * Applies the same 10-twip minimum as drawBox; e.g. width 0 becomes 0.5 points.
     */
    public void applyLineWidth( final Adornment boxEffect ) {
        currentLayer.setLineWidth( twipsToPoints( Math.max( boxEffect.getLineWidth(), 10 ) ) );
    }

    /**
     * Sets the stroke and fill color for all following drawing calls.
     * 
     * @param color
     *            the color to use
     */
    public void setColor( int color ) {
        // Stroke and fill are both set, so whichever painting call follows uses the same color.
        currentLayer.setStrokeColor( color );
        currentLayer.setFillColor( color );
        // the alpha value is only applied outside of PDF/A
        if( !pdfContext.getSettings().isPdfA() ) {
            // The alpha part of the color int is mapped to a named graphics state from the render
            // context's resources.
            int alpha = ColorUtils.getAlpha( color );
            currentLayer.setGraphicsState( renderContext.getResources().getAlphaStateName( alpha ) );
        }
    }

    /**
     * Set the line style with the information from the boxEffect.
     * 
     * @param border
     *            the line style
     * @return true if the style draws a line
     */
    public boolean applyLineStyle( int border, Adornment boxEffect ) {
        // Styles 1 and 2 are solid; 3 sets dashes and gaps five line widths long and 4 one line
        // width long, e.g. 5 points and 1 point for width 20; any other style, including 0, leaves
        // the pattern as it was and returns false.
        switch( border ) {
            case 1:
                getCurrentLayer().setSolidLine();
                return true;
            case 2:
                getCurrentLayer().setSolidLine();
                return true;
            case 3:
                getCurrentLayer().setDash( 0, new float[] { 5 * twipsToPoints( Math.max( boxEffect.getLineWidth(), 10 ) ) } );
                return true;
            case 4:
                getCurrentLayer().setDash( 0, new float[] { twipsToPoints( Math.max( boxEffect.getLineWidth(), 10 ) ) } );
                return true;
            default:
                break;
        }
        return false;
    }

    public Graphics2D createGraphics( int docX,
                                      int docY,
                                      int width,
                                      int height ) {
        // Passes the converted top-left corner, the width and the negated height in points, and
        // this instance to Logger; the writer it gets is whichever layer is current at call time.
        return new Logger( renderContext,
                           getCurrentLayer(),
                           toPdfX( docX ),
                           toPdfY( docY ),
                           twipsToPoints( width ),
                           -twipsToPoints( height ),
                           this );
    }

    /**
     * Integer twips become float points; e.g. 1440 twips give 72 points.
     */
    public static float twipsToPoints( int twips ) {
        // 20 twips per point
        return twips / 20.0f;
    }

    /**
     * At 72 points per inch one pixel is 0.75 points; e.g. 96 pixels give 72 points.
     */
    public static float pixelsToPoints( int value ) {
        // Screen (96 pixels per inch)
        return value * 0.75f;
    }

    /**
     * Appends all of this instance's layers, in order, to the target's current layer and adds
     * every annotation to the target's current list, so all layers end up in a single target
     * layer; the annotations also stay in this instance's lists.
     */
    public void mergeInto( ContentCallback canvas ) {
        writeLayers( canvas.getCurrentLayer() );
        for( Collection<PdfAnnotation> layerItem : layerItems ) {
            for( PdfAnnotation annotation : layerItem ) {
                canvas.currentItems.add( annotation );
            }
        }
    }

    /**
     * Appends all layers to the given layer.
     * 
     * @param content
     *            the layer to append to
     */
    public void writeLayers( PdfContentWriter content ) {
        // Layers are appended in index order, so content on higher layers paints over lower ones.
        for( PdfContentWriter layer : layers ) {
            content.comment( "## LAYER ##" );
            layer.appendTo( content );
        }
    }

    /**
     * Registers every collected annotation with the render context; the lists are not cleared, so
     * another call would add them again.
     */
    public void flushItems() {
        for( Collection<PdfAnnotation> layerItem : layerItems ) {
            for( PdfAnnotation pdfAnnotation : layerItem ) {
                renderContext.addAnnotation( pdfAnnotation );
            }
        }
    }

    public void drawImage( ImageXObject image,
                      Rectangle bounds ) {
        if( bounds.isEmpty() ) {
            // nothing to draw
            return;
        }
        currentLayer.comment( "drawImage [[ " );
        currentLayer.saveState();  // q
        // An image XObject fills the unit square, so the matrix scales it to the bounds in points
        // and moves its origin to the bottom-left corner at bounds.y + bounds.height.
        currentLayer.concatMatrix( twipsToPoints( bounds.width ), 0, 0, twipsToPoints( bounds.height ),
                          toPdfX( bounds.x ), toPdfY( bounds.y + bounds.height ) );
        currentLayer.drawXObject( image.getKey() );
        currentLayer.restoreState();   // Q
        currentLayer.comment( "]] drawImage " );
    }

    /**
     * x2 and y2 are extents added to the start point, not end coordinates; state is saved first,
     * so width, color and dash do not leak out.
     */
    public void drawLine( int x1, int y1, int x2, int y2, Adornment boxEffect ) {
        // draw a line with the color and line height(width) of the boxEffect

        currentLayer.saveState();
        applyLineWidth( boxEffect );
        setColor( boxEffect.getBorderColor() );

        int style = boxEffect.getLineStyle( true );

        if( applyLineStyle( style, boxEffect ) ) {
            final int borderWidth = Math.max( boxEffect.getLineWidth(), 10 );
            // A y extent below 1 is treated as a horizontal line and the start moves half the
            // width down; otherwise it is vertical and moves half the width right.
            if( y2 < 1 ) { // draw at line top
                y1 += borderWidth / 2;
            } else { // draw at line left
                x1 += borderWidth / 2;
            }
            // draw the line
            currentLayer.moveTo( toPdfX( x1 ), toPdfY( y1 ) );
            currentLayer.lineTo( toPdfX( x1 + x2 ), toPdfY( y1 + y2 ) );
            currentLayer.stroke();
            // draw second line for emboss
            if( style == 2 ) {
                // The emboss copy lies two line widths further down for horizontal lines or
                // further right for vertical ones.
                if( y2 < 1 ) {
                    currentLayer.moveTo( toPdfX( x1 ), toPdfY( y1 + (2 * borderWidth) ) );
                    currentLayer.lineTo( toPdfX( x1 + x2 ), toPdfY( y1 + y2 + (2 * borderWidth) ) );
                } else {
                    currentLayer.moveTo( toPdfX( x1 + (2 * borderWidth) ), toPdfY( y1 ) );
                    currentLayer.lineTo( toPdfX( x1 + x2 + (2 * borderWidth) ), toPdfY( y1 + y2 ) );
                }
                currentLayer.stroke();
            }
        }

        currentLayer.restoreState();
    }

    /**
     * Color and width are set without saving state, so they stay in effect afterwards; lineWidth
     * goes to the writer unconverted, in points.
     */
    public void drawEllipse( int docX, int docY, int elementWidth, int elementHeight, int borderColor, double lineWidth ) {
        currentLayer.setStrokeColor( borderColor );
        currentLayer.setLineWidth( lineWidth );
        // The bounding box is given by its bottom-left corner in PDF space with a positive height.
        currentLayer.appendShape( new Ellipse2D.Double( toPdfX( docX ), toPdfY( docY + elementHeight ), twipsToPoints( elementWidth ), twipsToPoints( elementHeight ) ) );
        currentLayer.stroke();
    }

    public void fillEllipse( int docX, int docY, int elementWidth, int elementHeight, int fillColor ) {
        // The fill color stays set after the call.
        currentLayer.setFillColor( fillColor );
        currentLayer.appendShape( new Ellipse2D.Double( toPdfX( docX ), toPdfY( docY + elementHeight ), twipsToPoints( elementWidth ), twipsToPoints( elementHeight ) ) );
        currentLayer.fill( false );
    }

    public void fillRect( int docX, int docY, int elementWidth, int elementHeight, int fillColor ) {
        currentLayer.setFillColor( fillColor );
        // Unlike drawRect this starts at the bottom-left corner with a positive height; both cover
        // the same area.
        currentLayer.rectangle( toPdfX( docX ), toPdfY( docY + elementHeight ), twipsToPoints( elementWidth ), twipsToPoints( elementHeight ) );
        currentLayer.fill( false );
    }

    /**
     * Restricts the following drawing to the given rectangle.
     */
    public void clip( int docX, int docY, int elementWidth, int elementHeight ) {
        // The clip is not wrapped in a saved state, so it stays active until the caller restores a
        // state saved before it.
        currentLayer.comment( "clip " + docX + "/" + docY + " " + elementWidth + "/" + elementHeight + " [[" );
        currentLayer.rectangle( toPdfX( docX ), toPdfY( docY ), twipsToPoints( elementWidth ), -twipsToPoints( elementHeight ) );
        currentLayer.clip();
        // Ends the path without painting, so the rectangle only becomes the clip and is not drawn.
        currentLayer.endPath();
        currentLayer.comment( "]] clip" );
    }

    /**
     * Affects only coordinates converted afterwards; content already written keeps its position.
     */
    public void setOffset( int offsetX, int offsetY ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
