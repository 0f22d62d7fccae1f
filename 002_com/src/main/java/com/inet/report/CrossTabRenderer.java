/*
 * Implements a render controller that paints cross-tab parts onto a Graphics2D, shifting every
 * shape and grid line by the render context's X/Y offset. Grid lines are not painted when they
 * arrive: appendGridLine collects them into one GeneralPath per line format in gridPaths, and
 * flushGridLines paints each path once in that format's color and then empties the map. Every run
 * of appendGridLine calls therefore needs a later flushGridLines, or those lines never reach the
 * graphics. Section elements are dispatched by element type to the render context, with its
 * position moved by the padding for the duration of the call.
 */
package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.doc.controller.RenderController;
import com.inet.report.util.MemoryStream;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Renders the parts of a <code>CrossTab</code> object to a {@link Graphics2D}.
 */
public class CrossTabRenderer implements RenderController
{
    private final Graphics2D graphics;

    private final RenderContext context;

    /**
     * Lines whose formats are equal, as judged by the key's equals and hashCode, share one path,
     * so each format costs one fill or draw call at flush time.
     */
    private final HashMap<CrossTabGridLineFormat, GeneralPath> gridPaths = new HashMap<>();

    /**
     * Constructor.
     *
     * @param graphics graphics object to render to.
     * @param context internal {@link RenderContext} used while rendering.
     */
    CrossTabRenderer( Graphics2D graphics, RenderContext context )
    {
        this.graphics = graphics;
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#fillShape(java.awt.Shape, int)
     */
    @Override
    public void fillShape( Shape shape, int color )
    {
        graphics.setColor( ColorUtils.toJavaColor( color ) );
        // The translated copy is a new shape, so the caller's shape keeps its unshifted
        // coordinates.
        Shape shape2 = AffineTransform.getTranslateInstance( context.getOffsetX(), context.getOffsetY() ).createTransformedShape( shape );
        graphics.fill( shape2 );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#renderElement(com.inet.report.Element)
     */
    @Override
    public void renderElement( Element element ) throws ReportException
    {
        context.renderElement( element, element.getHeight() );
    }

    /**
     * Styles 1 and 2 are painted as filled rectangles, all other styles are drawn with a stroke.
     * @param style the grid line style
     * @return true if the style is filled
     */
    @SuppressWarnings("fallthrough")
    private boolean isFilledStyle( int style )
    {
        switch( style )
        {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#appendGridLine(java.awt.geom.Line2D, com.inet.report.CrossTabGridLineFormat)
     */
    @Override
    public void appendGridLine( Line2D line2D, CrossTabGridLineFormat line )
    {
        int style = line.style;
        int lineWidth = line.width;
        // Only an exact match of both Y values counts as horizontal; any other line, including a
        // diagonal one, is shifted and sized as vertical.
        boolean isHorizontal = line2D.getY1() == line2D.getY2();
        boolean isFillable = isFilledStyle( style );
        int x = context.getOffsetX();
        int y = context.getOffsetY();
        // A stroke is centred on its path, so stroked lines move down or right by half their
        // width; for example, width 3 gives (int)1.5 = 1. Filled styles build their rectangle from
        // the coordinate itself and need no shift.
        int offset = isFillable ? 0 : (int)( 0.5 * lineWidth ); //offset if it is not filled
        if( isHorizontal )
        {
            y += offset;
            // The caller's Line2D is modified in place and keeps the offset coordinates
            // afterwards.
            line2D.setLine( line2D.getX1() + x, line2D.getY1() + y, line2D.getX2() + x, line2D.getY2() + y );
        }
        else
        {
            x += offset;
            line2D.setLine( line2D.getX1() + x, line2D.getY1() + y, line2D.getX2() + x, line2D.getY2() + y );
        }
        // The path for a format is created on its first line and reused for all later lines of
        // that format until the next flush.
        GeneralPath path = gridPaths.get( line );
        if( path == null )
        {
            path = new GeneralPath();
            gridPaths.put( line, path );
        }
        if( isFillable )
        {
            Rectangle2D rect;
            if( isHorizontal )
            {
                // The bar extends lineWidth units down from the line for horizontal lines, or
                // right of it for vertical ones, which is what makes filled styles look thick.
                rect = new Rectangle2D.Double( line2D.getX1(), line2D.getY1(), line2D.getX2() - line2D.getX1(), lineWidth );
            }
            else
            {
                rect = new Rectangle2D.Double( line2D.getX1(), line2D.getY1(), lineWidth, line2D.getY2() - line2D.getY1() );
            }
            path.append( rect, false );
        }
        else
        {
            path.append( line2D, false );
        }
        // Style 2 adds a second bar two widths away from the first; with width 1, bars lie at y
        // and y+2, leaving a one-unit gap between them.
        if( style == 2 )
        {
            int off = lineWidth * 2;
            if( isHorizontal )
            {
                path.append( new Rectangle2D.Double( line2D.getX1(), line2D.getY1() + off, line2D.getX2() - line2D.getX1(), lineWidth ),
                             false );
            }
            else
            {
                path.append( new Rectangle2D.Double( line2D.getX1() + off, line2D.getY1(), lineWidth, line2D.getY2() - line2D.getY1() ),
                             false );
            }
            path.append( line2D, false );
        }
    }

    /**
     * @param line the line
     * @return the stroke
     */
    static Stroke createStroke( CrossTabGridLineFormat line )
    {
        BasicStroke stroke;
        switch( line.style )
        {
            case 2:
                stroke = new BasicStroke( line.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
            case 3:
                float[] dash1 = { line.width * 5, line.width * 5 };
                stroke = new BasicStroke( line.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f );
                break;
            case 4:
                float[] dash2 = { line.width };
                stroke = new BasicStroke( line.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash2, 0.0f );
                break;
            default:
                stroke = new BasicStroke( line.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
        }
        return stroke;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#renderSection(com.inet.report.CrossTabDescriptionSection, int, com.inet.report.renderer.doc.RenderTarget, int, int)
     */
    @Override
    public void renderSection( CrossTabDescriptionSection section, int top, RenderTarget renderer, int paddingLeft, int paddingTop )
            throws ReportException
    {
        int elementCount = section.getReportElementsCount();
        // An empty section returns before the context position is touched, so nothing has to be
        // restored.
        if( elementCount <= 0 )
        {
            return;
        }
        // Save the render context position
        int rx = context.getPositionX();
        int ry = context.getPositionY();
        rx += paddingLeft;
        ry += paddingTop;
        try
        {
            // Elements are positioned relative to the context position, so the padding is applied
            // by moving that position instead of each element.
            context.setPositionX( rx );
            context.setPositionY( ry );
            
            // Render the report elements
            for( int i = 0; i < elementCount; i++ )
            {
                Element el = section.getReportElement( i );
                if( !ElementVisibility.isHidden( el ) )
                {
                    // Growth is switched off on the element itself, so it keeps its designed size;
                    // the change stays on the element after this call.
                    el.setCanGrow( false );
                    // Types missing from this switch are skipped without output.
                    switch( el.getType() )
                    {
                        case 46:
                            // The vertical argument is top minus the element's own Y. Text
                            // elements, in contrast, receive top unchanged.
                            context.renderPicture( new ImageElementWrapper( null, (Picture)el ), top - el.getY() );
                            break;
                        case 48:
                            context.renderDatabasePicture( new ImageElementWrapper( null, (DatabasePicture)el ), top - el.getY() );
                            break;
                        case 35:
                            Text text = (Text)el;
                            // A text with no paragraphs gets an empty one before rendering.
                            if( text.getParagraphCount() == 0 )
                            {
                                // give a text without paragraphs an empty one
                                text.addParagraph().addTextPart( "" );
                            }
                            context.renderText( text, top );
                            break;
                        case 36:
                            context.renderField( (FieldElement)el, top - el.getY() );
                            break;
                        case 68:
                            context.renderJavaBean( (JavaBean)el );
                            break;
                        case 38:
                            // Boxes and lines receive explicit corner coordinates, so the padded Y
                            // position is added to their Y values here.
                            context.renderBox( el.getX(), el.getY() + ry, el.getX() + el.getWidth(), el.getY() + el.getHeight()
                                                                                                     + ry, (Box)el, false );
                            break;
                        case 37:
                            context.renderLine( el.getX(), el.getY() + ry, el.getX() + el.getWidth(), el.getY() + el.getHeight()
                                                                                                     + ry, (Line)el, false );
                            break;
                    }
                }
            }
        }
        finally
        {
            // Reset the render context position
            context.setPositionX( rx - paddingLeft );
            context.setPositionY( ry - paddingTop );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#renderCrossTab(int, int, int, int, com.inet.report.CrossTab)
     */
    @Override
    public int renderCrossTab( int paddingLeft, int paddingTop, int maxWidth, int maxHeight, CrossTab ct ) throws ReportException
    {
        // drawBorder's returned height is taken as the result, reduced by the top padding. Both
        // calls pass the cross tab itself, cast once as border properties and once as an element.
        int height = context.drawBorder( paddingLeft, paddingTop, maxWidth, maxHeight, (BorderProperties)ct, (MemoryStream)null );
        context.drawElement( paddingLeft, paddingTop, maxWidth, maxHeight, (Element)ct, (MemoryStream)null );
        return height - paddingTop;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#enableAntialiasing()
     */
    @Override
    public void enableAntialiasing()
    {
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#beginRender()
     */
    @Override
    public void beginRender()
    {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#endRender()
     */
    @Override
    public void endRender()
    {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.RenderController#flushGridLines()
     */
    @Override
    public void flushGridLines()
    {
        // The current stroke is saved because stroked formats replace it while their paths are
        // drawn.
        Stroke stroke = graphics.getStroke();

        Iterator<Entry<CrossTabGridLineFormat, GeneralPath>> it = gridPaths.entrySet().iterator();
        while( it.hasNext() )
        {
            Entry<CrossTabGridLineFormat, GeneralPath> entry = it.next();
            CrossTabGridLineFormat format = entry.getKey();
            boolean isFilledLine = isFilledStyle( format.style );
            graphics.setColor( ColorUtils.toJavaColor( format.color ) );
            // Styles 1 and 2 were collected as rectangles and are filled; all other styles are
            // drawn with their format's stroke.
            if( isFilledLine )
            {
                graphics.fill( entry.getValue() );
            }
            else
            {
                Stroke lineStroke = createStroke( format );
                graphics.setStroke( lineStroke );
                graphics.draw( entry.getValue() );
            }
        }
        // Clearing the map ensures the same lines are not painted again by the next flush.
        gridPaths.clear();
        if( graphics.getStroke() != stroke )
        {
            graphics.setStroke( stroke );
        }
        // Antialiasing is switched off after every flush, whether or not enableAntialiasing was
        // called, so it has to be enabled again before the next batch if it is wanted.
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
    }

}
