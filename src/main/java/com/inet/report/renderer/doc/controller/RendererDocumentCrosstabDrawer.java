/*
 * Paints a crosstab for the RendererDocument: description-section elements are written straight
 * through the renderer, while grid lines are only collected into one GeneralPath per line format.
 * beforeCrosstab (or the two-argument constructor) must supply the BufferedGraphics2D first,
 * because fill, drawBoxBackground and afterCrosstab use it. drawBoxBackground queues a
 * DrawGraphics operation that holds that same graphics object. afterCrosstab then paints each
 * collected path into it with its format's colour, disposes it and empties the map.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.lib.util.ColorUtils;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.InternalAPI;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.TextState;
import com.inet.report.renderer.doc.BufferedGraphics2D;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * {@link CrosstabDrawer} implementation for the {@link RendererDocument}.
 */
public class RendererDocumentCrosstabDrawer implements CrosstabDrawer {

    /**
     * Target of all element, line, box and background writes.
     */
    private RendererDocument renderer;
    /**
     * Null after the one-argument constructor until beforeCrosstab runs.
     */
    private BufferedGraphics2D graphics;
    /**
     * One path per equal format, so all grid lines that share a format are painted in a single
     * call.
     */
    private final HashMap<CrossTabGridLineFormat, GeneralPath> lines = new HashMap<>();

    RendererDocumentCrosstabDrawer( RendererDocument renderer ) {
        this.renderer = renderer;
    }

    RendererDocumentCrosstabDrawer( RendererDocument renderer, BufferedGraphics2D graphics ) {
        this.renderer = renderer;
        this.graphics = graphics;
    }

    /**
     * Passes a null start cell, so the element is written without opening a table cell.
     */
    @Override
    public void draw( @Nonnull Element element ) throws ReportException {
      //draw the element
        renderer.writeFieldOrText( RendererDocumentCrosstabWriter.getElementState( element ), element.getHeight(), null );
    }

    /**
     * Used both when collecting and when painting, so a format's lines are either collected as
     * rectangles and filled, or collected as lines and stroked.
     */
    private static boolean useFillRect( int style ){
        // styles 1 and 2 are filled as rectangles instead of stroked
        switch( style ) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only records geometry for afterCrosstab; the caller's Line2D is changed in place by setLine
     * before it is appended.
     */
    @Override
    public void draw( Line2D line, CrossTabGridLineFormat format ) {
        int style = format.style;
        int width = format.width;
        boolean horizontal = line.getY1() == line.getY2();
        // Add the half line width for stroked lines
        boolean pdf = useFillRect( style );
        int x = 0;
        int y = 0;
        // Stroked lines shift perpendicular by half the width, truncated: width 3 gives 1, so a
        // horizontal line at y=100 moves to y=101. Filled styles keep 0 because their rectangle
        // already extends from the line edge.
        int wOffset = pdf ? 0 : (int) (0.5 * width);
        if( horizontal ) {
            line.setLine( line.getX1() + x, line.getY1() + wOffset + y, line.getX2() + x, line.getY2() + wOffset + y );
        } else {
            line.setLine( line.getX1() + x + wOffset, line.getY1() + y, line.getX2() + wOffset + x, line.getY2() + y );
        }

        GeneralPath outline = lines.get( format );
        if( outline == null ) {
            outline = new GeneralPath();
            lines.put( format, outline );
        }
        if( pdf ) {
            Rectangle2D.Double r;
            if( horizontal ) {
                // The rectangle grows the full width down or right from the line: a horizontal
                // line from x=0 to x=50 at y=10 with width 2 becomes the rectangle 0,10,50,2.
                r = new Rectangle2D.Double( line.getX1(), line.getY1(), line.getX2() - line.getX1(), width );
            } else {
                r = new Rectangle2D.Double( line.getX1(), line.getY1(), width, line.getY2() - line.getY1() );
            }
            // connect false keeps each segment a separate subpath.
            outline.append( r, false );
        } else {
            outline.append( line, false );
        }
        if( style == 2 ) {// draw second gridline
            // The second band starts two widths away: width 2 puts it 4 units further on, leaving
            // a 2-unit gap.
            int doubleOffset = 2 * width;
            if( horizontal ) {
                outline.append( new Rectangle2D.Double( line.getX1(), line.getY1() + doubleOffset, line.getX2() - line.getX1(), width ), false );
            } else {
                outline.append( new Rectangle2D.Double( line.getX1() + doubleOffset, line.getY1(), width, line.getY2() - line.getY1() ), false );
            }
            outline.append( line, false );
        }
    }

    /**
     * Suppressed elements are skipped, and types without a case write nothing.
     */
    @Override
    public void draw( CrossTabDescriptionSection section, int width, CellAdornment adornment, int xOffset, int yOffset ) throws ReportException {
      //test if there are any report elements in the description section.
        int count = section.getReportElementsCount();
        if( count <= 0 ) {// no content
            return;
        }
        //draw each report element in description section
        for( int i = 0; i < count; i++ ) {
            Element elem = section.getReportElement( i );
            if( !GeneralPropertiesUtils.evalSuppress( elem ) ) {
              //prevent element from growing
                elem.setCanGrow( false );
                switch( elem.getType() ) {
                    case 37: {// line
                        // Y adds the offset and the parent's Y, so the parent must be a Section
                        // for the cast; X adds only xOffset.
                        int y = elem.getY() + yOffset + ((Section)elem.getParent()).getY();
                        int x = elem.getX() + xOffset;
                        renderer.writeLine( x, y, x + elem.getWidth(), y + elem.getHeight(), (Line)elem, false );
                        break;
                    }
                    case 38: {// box
                        int y = elem.getY() + yOffset + ((Section)elem.getParent()).getY();
                        int x = elem.getX() + xOffset;
                        renderer.writeBox( x, y, x + elem.getWidth(), y + elem.getHeight(), (Box)elem, false );
                        break;
                    }
                    default: {
                        // The finally block undoes the move even if writing throws: an element at
                        // x=10 with xOffset 200 is written at 210 and returns to 10.
                        try {
                          //move the element by the x- and y-offset.
                            InternalAPI.moveX( elem, xOffset );
                            InternalAPI.moveY( elem, yOffset );
                            switch( elem.getType() ) {
                            //draw the elements
                                case 35: {// text
                                    Text text = (Text)elem;
                                    //if the text has no paragraph add one
                                    if( text.getParagraphCount() == 0 ) {
                                        text.addParagraph().addTextPart( "" );
                                    }
                                    //draw the text
                                    renderer.writeLabel( (TextState)RendererDocumentCrosstabWriter.getElementState( text ), width );
                                    break;
                                }
                                case 36: {// field
                                    // Fields and pictures get width minus the element's Y, while
                                    // the text case gets the full width.
                                    renderer.writeField( (FieldElementState)RendererDocumentCrosstabWriter.getElementState( elem ), width - elem.getY() );
                                    break;
                                }
                                case 46: {// picture
                                    renderer.writePicture( new PictureState( null, (Picture)elem ), width - elem.getY() );
                                    break;
                                }
                                case 48: {// database picture
                                    renderer.writeBlob( new PictureState( null, (DatabasePicture)elem ), width - elem.getY() );
                                    break;
                                }
                                case 68: {// java bean
                                    renderer.writeJavaBeanImpl( (JavaBean)elem );
                                    break;
                                }
                            }
                        } finally {
                            InternalAPI.moveX( elem, -xOffset );
                            InternalAPI.moveY( elem, -yOffset );
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws with whatever stroke is current; the int colour is converted by ColorUtils.
     */
    @Override
    public void fill( Shape shape, int color ) {
        graphics.setColor( ColorUtils.toJavaColor( color ) );
        graphics.fill( shape );
    }

    /**
     * Returns the height from y down to the needed bottom, e.g. y=500 with a bottom of 800 returns
     * 300.
     */
    @Override
    public int drawBoxBackground( int x, int y, int width, int height, @Nonnull CrossTab crosstab ) throws ReportException {
      //determine the bottom of the requirement height in the range from the crosstab
        int yBottom = renderer.neededHeight( crosstab, y, height );
        // Both axes are scaled by the same constant, after neededHeight has been evaluated and
        // before the clip and translation are set.
        graphics.scale( 0.06666666666666667, 0.06666666666666667 );
        // setup the clip and translation
        graphics.setDeviceClip( new Rectangle( x, y, width, height ) );
        graphics.translate( -x, -y );

        //draw the background graphic
        String url = GeneralPropertiesUtils.evalHyperlinkURL( crosstab );
        String toolTip = GeneralPropertiesUtils.evalToolTip( crosstab );
        // The operation keeps this graphics object, into which afterCrosstab still paints the grid
        // lines before disposing it.
        DrawGraphics draw = new DrawGraphics( x, y, width, height, renderer.createAdornment( crosstab ), graphics, url, toolTip );
        renderer.addOperation( draw );
        return yBottom - y;
    }

    /**
     * Creates a fresh buffer per crosstab from the renderer's capabilities, replacing any earlier
     * one.
     */
    @Override
    public void beforeCrosstab() {
      // setup buffered graphics
    	  graphics = new BufferedGraphics2D( renderer.getCapabilities() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeGridLines() {
      //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeElements() {
      //nothing to do
    }
    
    /**
     * Style 3 dashes with on and off lengths of five widths (width 2 gives 10 and 10), style 4
     * alternates one width on and one width off, and all other styles are solid.
     */
    private static Stroke getStrokeFromLineFormat( final CrossTabGridLineFormat format  ) {
        final Stroke stroke;
        switch( format.style ) {
            case 3:// dashed
                float[] dash = { 5 * format.width, 5 * format.width };
                stroke = new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 10, dash, 0 );
                break;
            case 4:// dotted
                dash = new float[] { format.width };
                stroke = new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT, 10, dash, 0 );
                break;
            case 2:
                stroke = new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT );
                break;
            default:
                stroke = new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.CAP_BUTT );
                break;
        }
        return stroke;
    }

    /**
     * Disposing and clearing at the end means another beforeCrosstab is needed before this drawer
     * paints again.
     */
    @Override
	public void afterCrosstab() {
		// HashMap order is unspecified, so which format ends on top where paths overlap is not
		// fixed.
		for( Map.Entry<CrossTabGridLineFormat, GeneralPath> entry : lines.entrySet() ) {
			CrossTabGridLineFormat format = entry.getKey();
            boolean fill = useFillRect( format.style );
			graphics.setColor( ColorUtils.toJavaColor( format.color ) );
            if( fill ) {
				graphics.fill( entry.getValue() );
			} else {
                Stroke stroke = getStrokeFromLineFormat( format );
				// The stroke is set only for stroked formats.
				graphics.setStroke( stroke );
				graphics.draw( entry.getValue() );
			}
		}
		graphics.dispose();
		lines.clear();
    }
}
