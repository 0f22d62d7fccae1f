/*
 * Renders a cross tab into a RecordingGraphics and registers it with the DocRenderer as a
 * RotatedDrawCommand. initGraphics creates the graphics and has to run before writeCrossTab,
 * fillShape or flushGridLines, since those use the graphics field, which is null until then.
 * writeCrossTab lets the DocRenderer lay out the cross tab, then scales, clips and translates the
 * graphics to the cross tab's bounds. Grid lines passed to drawGridLine are only collected, one
 * path per format. flushGridLines then paints each path with its colour and stroke, disposes the
 * graphics and clears the collected paths. Description-section elements are written through the
 * DocRenderer at the given offsets.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.lib.util.ColorUtils;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.doc.RecordingGraphics;
import com.inet.report.renderer.doc.RenderTarget;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * renderer for {@link CrossTab}
 */
public class CrossTabRenderer implements RenderController {

    /**
     * Recorder that every drawing call here writes into; replaced by each initGraphics call and
     * disposed by flushGridLines.
     */
    private RecordingGraphics graphics;

    /**
     * Renderer that lays out the cross tab, writes the description elements and receives the
     * finished draw command.
     */
    private DocRenderer context;

    /**
     * Grid line geometry grouped by format, so flushGridLines needs only one fill or draw call per
     * format; keys are matched by the HashMap's equals/hashCode rules, and the map is emptied
     * after each flush.
     */
    private final HashMap<CrossTabGridLineFormat, GeneralPath> pathByFormat = new HashMap<CrossTabGridLineFormat, GeneralPath>();

    /**
     * Draw command built by the most recent writeCrossTab call; each call replaces it.
     */
    private RotatedDrawCommand page;

    /**
     * Create a new instance without prepare graphics device
     *
     * @param docRenderer the target drawer
     */
    CrossTabRenderer( DocRenderer docRenderer ) {
        // Only stores the renderer; the graphics stay null until initGraphics runs.
        context = docRenderer;
    }

    @Override
    public void writeElement( Element element ) throws ReportException {
        context.renderElement( element, element.getHeight(), null );
    }

    /**
     * Styles 1 and 2 are drawn as filled rectangles one line width thick, and style 2 also gets a
     * second stripe; all other styles are stroked with createStroke when flushed.
     */
    private boolean isFillStyle( int style ) {
        switch( style ) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Add line to grid line path or create filled rectangle for the line
     */
    @Override
    public void drawGridLine( Line2D line, CrossTabGridLineFormat format ) {
        final int style = format.style;
        final int width = format.width;
        // A line counts as horizontal only when both y values are equal; any other line, including
        // a slanted one, takes the vertical branch.
        boolean horizontal = line.getY1() == line.getY2();
        boolean isSolid = isFillStyle( style );

        int xOff = 0;
        int yOff = 0;
        // Stroked lines are shifted by half their width so the stroke, which is centred on the
        // line, covers the same band a filled rectangle starting at the line would; for example,
        // width 30 gives a shift of 15, and the int cast turns width 15 into 7.
        int off = isSolid ? 0 : (int) (width * 0.5);
        if( horizontal ) {
            // setLine changes the Line2D passed in by the caller, so the caller sees the shifted
            // coordinates.
            line.setLine( line.getX1() + xOff, line.getY1() + off + yOff, line.getX2() + xOff, line.getY2() + off + yOff );
        } else {
            line.setLine( line.getX1() + xOff + off, line.getY1() + yOff, line.getX2() + off + xOff, line.getY2() + yOff );
        }

        // The path for a format is created the first time a line with that format arrives.
        GeneralPath path = pathByFormat.get( format );
        if( path == null ) {
            path = new GeneralPath();
            pathByFormat.put( format, path );
        }
        if( isSolid ) {
            Rectangle2D.Double r;
            if( horizontal ) {
                // The rectangle runs the length of the line and extends downward by the width; for
                // example, a line from (0,100) to (300,100) with width 15 gives x=0, y=100, w=300,
                // h=15.
                r = new Rectangle2D.Double( line.getX1(), line.getY1(), (line.getX2() - line.getX1()), width );
            } else {
                r = new Rectangle2D.Double( line.getX1(), line.getY1(), width, (line.getY2() - line.getY1()) );
            }
            path.append( r, false );
        } else {
            path.append( line, false );
        }
        // double line style
        if( style == 2 ) {
            // The second stripe starts two widths from the first, leaving a gap of one width; with
            // width 15 the stripes cover y..y+15 and y+30..y+45.
            final int doubleOffset = 2 * width;
            if( horizontal ) {
                Shape r = new Rectangle2D.Double( line.getX1(), line.getY1() + doubleOffset, (line.getX2()
                        - line.getX1()), width );
                path.append( r, false );
            } else {
                Shape r = new Rectangle2D.Double( line.getX1() + doubleOffset, line.getY1(), width,
                        (line.getY2() - line.getY1()) );
                path.append( r, false );
            }
            path.append( line, false );
        }
    }

    /**
     * draw the visible elements of the description section
     */
    @Override
    public void writeDescription( CrossTabDescriptionSection section, int yPos, RenderTarget target, int xOff, int yOff )
            throws ReportException {
        // Nothing is written when the section has no elements.
        int count = section.getReportElementsCount();
        if( count <= 0 ) {
            return;
        }

        for( int i = 0; i < count; i++ ) {
            Element element = section.getReportElement( i );

            if( ElementVisibility.isSuppressed( element ) ) {
                continue;
            }

            // The can-grow flag is changed on the element itself and is not set back afterwards.
            element.setCanGrow( false );

            switch( element.getType() ) {
                // Type 37 is cast to Line and type 38 to Box; both are drawn at absolute
                // coordinates (element position plus offset, plus the parent section's y for the
                // vertical position) without moving the element.
                case 37: {
                    int y = element.getY() + yOff + ((Section) element.getParent()).getY();
                    int x = element.getX() + xOff;
                    context.drawLine( x, y, x + element.getWidth(), y + element.getHeight(), (Line) element, false );
                    break;
                }
                case 38: {
                    int y = element.getY() + yOff + ((Section) element.getParent()).getY();
                    int x = element.getX() + xOff;
                    context.drawBox( x, y, x + element.getWidth(), y + element.getHeight(), (Box) element, false );
                    break;
                }
                default:
                    // All other element types are shifted by the offsets, written, and shifted
                    // back in the finally block, so their stored positions end up unchanged even
                    // when writing throws.
                    try {
                        com.inet.report.ReportComponentUtils.moveX( element, xOff );
                        com.inet.report.ReportComponentUtils.moveY( element, yOff );

                        // Element types without a case here are still moved and moved back, but
                        // nothing is written for them.
                        switch( element.getType() ) {
                            case 35: {
                                Text t = (Text) element;
                                if( t.getParagraphCount() == 0 ) {
                                    // a text without paragraph gets an empty one
                                    t.addParagraph().addTextPart( "" );

                                }
                                context.writeText( t, yPos );
                                break;
                            }

                            case 36:
                                // Fields and pictures are given yPos minus the element's y as it
                                // stands after the move, so that y already includes yOff.
                                context.writeField( (FieldElement) element, yPos - element.getY() );
                                break;

                            case 46:
                                context.writePicture( new ImageElementWrapper( null, (Picture) element ), yPos - element.getY() );
                                break;
                            case 48:
                                context.writeDatabasePicture( new ImageElementWrapper( null, (DatabasePicture) element ),
                                        yPos - element.getY() );
                                break;
                            case 68:
                                context.writeBean( (JavaBean) element );
                                break;
                        }
                    } finally {
                        com.inet.report.ReportComponentUtils.moveX( element, -xOff );
                        com.inet.report.ReportComponentUtils.moveY( element, -yOff );
                    }
            }
        }
    }

    @Override
    public void fillShape( Shape shape, int color ) {
        // The int colour is converted with ColorUtils before filling.
        graphics.setColor( ColorUtils.toJavaColor( color ) );
        graphics.fill( shape );
    }

    /**
     * write the cross tab
     */
    @Override
    public int writeCrossTab( int x, int y, int width, int height, CrossTab crossTab ) throws ReportException {
        // layoutCrossTab returns the bottom y, so the method returns the height used, y2 - y.
        int y2 = context.layoutCrossTab( crossTab, y, height );
        // Scaling by 1/15 turns twip coordinates into units of 15 twips, the same grid
        // TwipRounding rounds positions to.
        graphics.scale( 1.0 / 15.0, 1.0 / 15.0 );

        // The clip is set before the translation, so it uses the cross tab's own x, y coordinates;
        // the translation then moves that corner to the origin.
        graphics.setClipBounds( new Rectangle( x, y, width, height ) );
        graphics.translate( -x, -y );

        String hyperlink = ElementVisibility.getHyperlink( crossTab );
        String tooltip = ElementVisibility.getTooltip( crossTab );

        // The command keeps the same graphics object together with the bounds, the rotation, the
        // hyperlink and the tooltip.
        page = new RotatedDrawCommand( x, y, width, height, context.getRotation( crossTab ), graphics, hyperlink, tooltip );
        context.addDrawCommand( page );

        return (y2 - y);
    }

    @Override
    public void initGraphics() {
        // Each call starts a new recorder based on the renderer's capabilities.
        graphics = new RecordingGraphics( context.getCapabilities() );
    }

    @Override
    public void beginPage() {
        // nothing to do
    }

    @Override
    public void endPage() {
        // nothing to do
    }

    /**
     * Style 3 uses dashes and gaps of five times the width (width 15 gives 75 on, 75 off), style 4
     * uses dashes and gaps equal to the width, and every other style gets a plain butt-capped
     * stroke.
     */
    private static Stroke createStroke( CrossTabGridLineFormat gridLineFormat ) {
        Stroke stroke;
        switch( gridLineFormat.style ) {
            case 2:
                stroke = new BasicStroke( gridLineFormat.width, BasicStroke.CAP_BUTT, 0 );
                break;
            case 3: {
                float[] dash = { 5 * gridLineFormat.width, 5 * gridLineFormat.width };
                stroke = new BasicStroke( gridLineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        10.0f, dash, 0 );
                break;
            }
            case 4: {
                float[] dash = { gridLineFormat.width };
                stroke = new BasicStroke( gridLineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                        10.0f, dash, 0 );
                break;
            }
            default:
                stroke = new BasicStroke( gridLineFormat.width, BasicStroke.CAP_BUTT, 0 );
                break;
        }
        return stroke;
    }

    /**
     * close path of each formate for fill or draw.
     */
    @Override
    public void flushGridLines() {
        // Each format is painted once: filled for styles 1 and 2, stroked for the others.
        for( Map.Entry<CrossTabGridLineFormat, GeneralPath> entry : pathByFormat.entrySet() ) {
            CrossTabGridLineFormat gridLineFormat = entry.getKey();
            boolean isSolid = isFillStyle( gridLineFormat.style );
            graphics.setColor( ColorUtils.toJavaColor( gridLineFormat.color ) );
            if( isSolid ) {
                graphics.fill( entry.getValue() );
            } else {
                Stroke stroke = createStroke( gridLineFormat );
                graphics.setStroke( stroke );
                graphics.draw( entry.getValue() );
            }
        }

        // After dispose the graphics must not be used again; initGraphics has to create a new
        // recorder before the next cross tab.
        graphics.dispose();
        pathByFormat.clear();
    }

}
