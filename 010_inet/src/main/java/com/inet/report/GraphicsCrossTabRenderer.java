/*
 * Draws crosstab parts for an SVG renderer. Cell fills and grid lines are painted directly on a
 * held SvgGraphics, while elements, description-section children, border and frame are handed to
 * the SvgRenderer's write methods. The graphics is created translated by the renderer's offsets at
 * creation time, so it must exist (initGraphics, onDocumentStart or onDocumentEnd) before
 * fillShape or drawGridLine run. flushGridLines disposes it and leaves the field null until one of
 * those calls creates a new one. Description sections shift the renderer offsets temporarily and
 * restore them in a finally block.
 */
package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.controller.CrossTabRenderTarget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * This simple renderer implements CrossTabRenderTarget with Graphics.
 */
public class GraphicsCrossTabRenderer implements CrossTabRenderTarget {

    /**
     * Fallback when ColorUtils cannot map a color; alpha 0 makes the paint invisible.
     */
    private final static Color transparentColor = new Color( 255, 255, 255, 0 );

    private final SvgRenderer renderer;

    /**
     * Null before createGraphics and after disposeGraphics; fillShape and drawGridLine use it
     * without a null check.
     */
    private SvgGraphics graphics;

    GraphicsCrossTabRenderer( SvgRenderer renderer ) {
        this.renderer = renderer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillShape( Shape shape, int colorOfFill ) {
        graphics.setColor( getColor( colorOfFill ) );
        graphics.fill( shape );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderElement( Element element ) throws ReportException {
        renderer.writeElement( element, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGridLine( Line2D line, CrossTabGridLineFormat lineFormat ) {

        int style = lineFormat.style;
        int width = lineFormat.width;

        Stroke stroke = createGridStroke( lineFormat );
        Stroke oldStroke = graphics.getStroke();
        graphics.setColor( getColor( lineFormat.color ) );
        graphics.setStroke( stroke );
        int horizontalLine = 0;
        // Only exactly equal y coordinates count as horizontal; any other line, including a
        // diagonal one, is shifted along x.
        if( line.getY1() == line.getY2() ) {
            horizontalLine = 1;
        }
        // Shifts the line by half the width, truncated, so the stroke sits beside the cell edge
        // rather than centered on it; width 3 gives a shift of 1, width 1 gives 0. The caller's
        // Line2D is modified in place.
        int w2 = (int)(0.5 * width);
        if( horizontalLine != 0 ) {
            line.setLine( line.getX1(), line.getY1() + w2, line.getX2(), line.getY2() + w2 );
        } else {
            line.setLine( line.getX1() + w2, line.getY1(), line.getX2() + w2, line.getY2() );
        }
        graphics.draw( line );
        // double line style
        if( style == 2 ) {
            // The second stroke of a double line is offset 2 * width from the already shifted
            // first one; with width 2 the strokes land at +1 and +5.
            w2 = 2 * width;
            if( horizontalLine != 0 ) {
                line.setLine( line.getX1(), line.getY1() + w2, line.getX2(), line.getY2() + w2 );
            } else {
                line.setLine( line.getX1() + w2, line.getY1(), line.getX2() + w2, line.getY2() );
            }
            graphics.draw( line );
        }
        // Only the stroke is restored; the color set above stays on the graphics.
        graphics.setStroke( oldStroke );

    }

    /**
     * Map a color integer to a {@link Color}. The {@link #transparentColor} color will be used as default.
     * 
     * @param c the color to map
     * @return the {@link Color}
     */
    static Color getColor( int c ) {
        Color javaColor = ColorUtils.toJavaColor( c );
        if( javaColor == null ) {
            return transparentColor;
        }
        return javaColor;
    }

    /**
     * Create a Stroke object for a line style.
     * 
     * @param lineFormat the line format with style and width
     * @return the created Stroke object
     */
    static Stroke createGridStroke( CrossTabGridLineFormat lineFormat ) {
        Stroke stroke;
        // Style 2 (double) and unknown styles get a plain solid stroke; the doubling is done in
        // drawGridLine. Style 3 uses dashes and gaps of 5 * width, so width 2 gives {10, 10}.
        // Style 4 has a one-entry dash array, so dash and gap both equal the width.
        switch( lineFormat.style ) {
            case 2: {
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
            }
            case 3: {
                float[] dash = new float[] { 5 * lineFormat.width, 5 * lineFormat.width };
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0f );
                break;
            }
            case 4: {
                float[] dash = new float[] { 1 * lineFormat.width };
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0f );
                break;
            }
            default: {
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
            }
        }
        return stroke;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderDescriptionSection( CrossTabDescriptionSection descriptionSection, int reason, CellFormat cf, int xOffset, int yOffset ) throws ReportException {
        int childCount = descriptionSection.getReportElementsCount();
        // Returning here leaves the renderer offsets untouched.
        if( childCount <= 0 ) {
            return;
        }
        int saveX = renderer.getOffsetX();
        int saveY = renderer.getOffsetY();
        // The section offsets are relative to the renderer's current offsets, not absolute.
        int xOff = saveX + xOffset;
        int yOff = saveY + yOffset;
        try {
            renderer.setOffsetX( xOff );
            renderer.setOffsetY( yOff );
            for( int i = 0; i < childCount; i++ ) {
                Element child = descriptionSection.getReportElement( i );
                if( !RenderingHelper.isSuppress( child ) ) {
                    // don't let the element grow.
                    // it is handled in the parent
                    child.setCanGrow( false );
                    switch( child.getType() ) {
                        case 35: {
                            Text text = (Text)child;
                            // TextRenderer renders nothing if a text area does not have paragraphs
                            if( text.getParagraphCount() == 0 ) {
                                // Also mutates the element: it keeps the added empty paragraph
                                // afterwards.
                                text.addParagraph().addTextPart( "" );
                            }
                            renderer.writeText( text, reason );
                            break;
                        }
                        case 36: {
                            // The reason value is made relative to the child's own y position
                            // before the field is written.
                            renderer.writeField( (FieldElement)child, reason - child.getY() );
                            break;
                        }
                        case 37: {
                            // Lines and boxes receive yOff added to their y coordinates
                            // explicitly, while x is passed without xOff.
                            renderer.writeLine( child.getX(), child.getY() + yOff, child.getX() + child.getWidth(), child.getY() + child.getHeight() + yOff, (Line)child, false );
                            break;
                        }
                        case 38: {
                            renderer.writeBox( child.getX(), child.getY() + yOff, child.getX() + child.getWidth(), child.getY() + child.getHeight() + yOff, (com.inet.report.Box)child, false );
                            break;
                        }
                        case 46: {
                            renderer.writePicture( new com.inet.report.renderer.base.RenderElement( null, (Picture)child ), child.getHeight() );
                            break;
                        }
                        case 48: {
                            renderer.writeDatabasePicture( new com.inet.report.renderer.base.RenderElement( null, (DatabasePicture)child ), reason - child.getY() );
                            break;
                        }
                        case 68: {
                            renderer.writeJavaBean( (JavaBean)child );
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } finally {
            // Runs even when a child throws, so later output is not drawn at the shifted offsets.
            renderer.setOffsetX( saveX );
            renderer.setOffsetY( saveY );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int renderCrossTab( int xOffset, int yOffset, int cWidth, int maxHeight, CrossTab element ) throws ReportException {
        int reason = 0;
        // The border writer's result is made relative to yOffset; a result of 1500 with yOffset
        // 1000 returns 500.
        reason = renderer.writeBorder( xOffset, yOffset, cWidth, maxHeight, element, null );
        renderer.writeElementFrame( xOffset, yOffset, cWidth, maxHeight, element, null );
        return reason - yOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initGraphics() {
        createGraphics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDocumentEnd() {
        // Recreating picks up the renderer offsets current at this point.
        disposeGraphics();
        createGraphics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDocumentStart() {
        // Disposes any graphics from a previous document before creating one at the current
        // offsets.
        disposeGraphics();
        createGraphics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushGridLines() {
        // After this, fillShape and drawGridLine need a new graphics from one of the create paths.
        disposeGraphics();
    }

    void createGraphics() {
        int x = renderer.getOffsetX();
        int y = renderer.getOffsetY();
        // The translation is fixed now; later offset changes on the renderer affect this graphics
        // only after it is recreated.
        graphics = (SvgGraphics)renderer.createGraphics( AffineTransform.getTranslateInstance( x, y ) );
        // The clip starts at the translated origin and extends as far as int coordinates reach.
        Rectangle2D clip = new Rectangle2D.Double( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
        graphics.setDeviceClip( clip );
    }

    void disposeGraphics() {
        if( graphics != null ) {
            // Clearing the field makes a second disposeGraphics call do nothing.
            graphics.dispose();
            graphics = null;
        }
    }
}
