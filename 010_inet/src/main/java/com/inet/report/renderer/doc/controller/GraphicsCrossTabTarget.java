/*
 * Renders a cross-tab through a DocumentRenderer while drawing its grid lines and filled shapes
 * into a BufferedGraphics2D. Elements and description-section children go to the renderer's layout
 * and drawing methods. Grid lines are not drawn at once: drawGridLine adds each one to a
 * GeneralPath kept per line format, and flushGridLines paints every path in one pass, then
 * disposes the graphics and empties the map. initGraphics has to run before fillShape,
 * renderCrossTab or flushGridLines, because the graphics field is null until then. After
 * flushGridLines has disposed the graphics, initGraphics has to run again before more drawing.
 * renderCrossTab scales, clips and translates that graphics and queues it, wrapped in a SpanInfo,
 * into the document.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Box;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.RenderContext;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.base.TextRenderer;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A {@link CrossTabRenderTarget} that renders elements via the {@link DocumentRenderer} and draws grid lines and
 * shapes into a {@link BufferedGraphics2D}.
 */
public class GraphicsCrossTabTarget implements CrossTabRenderTarget
{
    private DocumentRenderer docController;
    /**
     * Created by initGraphics from the renderer's capabilities and disposed by flushGridLines.
     */
    private BufferedGraphics2D graphics;
    /**
     * Grid lines whose formats are equal keys share one path, so each format is painted with a
     * single fill or draw call at flush time.
     */
    private final HashMap<com.inet.report.CrossTabGridLineFormat, GeneralPath> pathsByFormat = new HashMap<>();

    GraphicsCrossTabTarget( DocumentRenderer docController )
    {
        this.docController = docController;
    }

    @Override
    public void renderElement( @Nonnull Element element ) throws ReportException
    {
        docController.layoutElement( ElementOpBuilder.getElementState( element ), element.getHeight(), null );
    }

    /**
     * Only used for formats that are not filled. Style 3 uses dashes and gaps of 5 × width each,
     * style 4 uses dashes and gaps equal to width, and every other style gets a solid stroke; all
     * use butt caps and miter joins.
     */
    private static Stroke createStroke( CrossTabGridLineFormat lineFormat )
    {
        Stroke stroke;
        switch( lineFormat.style )
        {
            case 2:
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
            case 3:
                float[] dotted = { 5 * lineFormat.width, 5 * lineFormat.width };
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dotted, 0.0f );
                break;
            case 4:
                float[] dash = { lineFormat.width };
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f );
                break;
            default:
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
        }
        return stroke;
    }

    /**
     * Styles 1 and 2 are painted by filling rectangles; every other style is stroked along the
     * line.
     */
    private static boolean isFilledStyle( int style )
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

    /**
     * A line counts as horizontal only if its two y values are exactly equal; any other line is
     * handled as vertical. The Line2D passed in is shifted in place, so the caller's object
     * changes.
     */
    @Override
    public void drawGridLine( Line2D line, CrossTabGridLineFormat lineFormat )
    {
        int style = lineFormat.style;
        int width = lineFormat.width;
        boolean horizontal = line.getY1() == line.getY2();
        boolean isFilledStyle = isFilledStyle( style );
        int offsetX = 0;
        int offsetY = 0;
        // Stroked styles shift the line by half its width, truncated: width 3 gives offset 1, so a
        // horizontal line at y 10 moves to y 11. Filled styles are not shifted, since their
        // rectangle already starts at the line and extends by width.
        int offset = isFilledStyle ? 0 : (int)( 0.5 * width );
        if( horizontal )
        {
            line.setLine( line.getX1() + offsetX, line.getY1() + offset + offsetY, line.getX2() + offsetX,
                          line.getY2() + offset + offsetY );
        }
        else
        {
            line.setLine( line.getX1() + offsetX + offset, line.getY1() + offsetY, line.getX2() + offset + offsetX,
                          line.getY2() + offsetY );
        }
        GeneralPath path = pathsByFormat.get( lineFormat );
        if( path == null )
        {
            path = new GeneralPath();
            pathsByFormat.put( lineFormat, path );
        }
        // Filled styles add a width-thick rectangle along the line; with width 2 a horizontal line
        // from x 0 to 100 at y 10 adds the rectangle (0,10,100,2).
        if( isFilledStyle )
        {
            Rectangle2D.Double rect;
            if( horizontal )
            {
                rect = new Rectangle2D.Double( line.getX1(), line.getY1(), line.getX2() - line.getX1(), width );
            }
            else
            {
                rect = new Rectangle2D.Double( line.getX1(), line.getY1(), width, line.getY2() - line.getY1() );
            }
            path.append( rect, false );
        }
        else
        {
            path.append( line, false );
        }
        // Style 2 adds a second band of the same thickness offset by 2 × width; in the example
        // above it is (0,14,100,2), leaving a gap of width between the two bands.
        if( style == 2 )
        {
            int offset2 = 2 * width;
            if( horizontal )
            {
                path.append( new Rectangle2D.Double( line.getX1(), line.getY1() + offset2, line.getX2() - line.getX1(), width ),
                             false );
            }
            else
            {
                path.append( new Rectangle2D.Double( line.getX1() + offset2, line.getY1(), width, line.getY2() - line.getY1() ),
                             false );
            }
            path.append( line, false );
        }
    }

    /**
     * Elements are placed with the argument named height as x offset and cellY as y offset.
     * layoutContextWidth is the base from which the y value passed to text, field and picture
     * rendering is derived.
     */
    @Override
    public void renderDescriptionSection( CrossTabDescriptionSection section, int layoutContextWidth,
                                       com.inet.report.renderer.doc.CellFormat l, int height, int cellY ) throws ReportException
    {
        int count = section.getReportElementsCount();
        if( count <= 0 )
        {
            return;
        }
        for( int i = 0; i < count; i++ )
        {
            Element e = section.getReportElement( i );
            if( !RenderingHelper.isSuppress( e ) )
            {
                e.setCanGrow( false );
                switch( e.getType() )
                {
                    case 37:
                        {
                            // Requires the element's parent to be a Section, because it is cast to
                            // one for its y; the line is drawn with its own size from the shifted
                            // start point.
                            int lineHeight = e.getY() + cellY + ( (Section)e.getParent() ).getY();
                            int lineWidth = e.getX() + height;
                            docController.drawLine( lineWidth, lineHeight, lineWidth + e.getWidth(), lineHeight + e.getHeight(),
                                                    (Line)e, false );
                        }
                        break;
                    case 38:
                        {
                            int boxHeight = e.getY() + cellY + ( (Section)e.getParent() ).getY();
                            int boxWidth = e.getX() + height;
                            docController.drawBox( boxWidth, boxHeight, boxWidth + e.getWidth(), boxHeight + e.getHeight(),
                                                                (Box)e, false );
                        }
                        break;
                    default:
                        // For all other types the element is moved in place by the offsets,
                        // rendered, and then moved back.
                        try
                        {
                            ColumnQueryFactory.moveComponentX( e, height );
                            ColumnQueryFactory.moveComponentY( e, cellY );
                            switch( e.getType() )
                            {
                                case 35:
                                    {
                                        Text text = (Text)e;
                                        if( text.getParagraphCount() == 0 )
                                        {
                                            text.addParagraph().addTextPart( "" );
                                        }
                                        docController.renderText( (TextRenderer)ElementOpBuilder.getElementState( text ), layoutContextWidth );
                                        break;
                                    }
                                case 36:
                                    {
                                        docController.renderFieldElement( (RenderContext)ElementOpBuilder.getElementState( e ),
                                                layoutContextWidth - e.getY() );
                                        break;
                                    }
                                case 46:
                                    {
                                        docController.renderPicture(
                                                new RenderElement( null, (Picture)e ), layoutContextWidth - e.getY() );
                                        break;
                                    }
                                case 48:
                                    {
                                        docController.renderDatabasePicture( new RenderElement( null, (DatabasePicture)e ),
                                                                layoutContextWidth - e.getY() );
                                        break;
                                    }
                                case 68:
                                    docController.renderJavaBean( (JavaBean)e );
                                    break;
                            }

                        }
                        finally
                        {
                            // Running in finally restores the element's original position even
                            // when rendering throws, so the report model is left as it was found.
                            ColumnQueryFactory.moveComponentX( e, -height );
                            ColumnQueryFactory.moveComponentY( e, -cellY );
                        }
                        break;
                }
            }
        }
    }

    /**
     * Paints straight into the graphics at once, unlike grid lines, which wait for flushGridLines.
     */
    @Override
    public void fillShape( Shape shape, int color )
    {
        graphics.setColor( ColorUtils.toJavaColor( color ) );
        graphics.fill( shape );
    }

    /**
     * Lays the cross-tab out first to get the bottom of its block, then prepares the graphics:
     * scale by the fixed factor, clip to the cell rectangle, and translate so the cell's corner
     * becomes the origin.
     */
    @Override
    public int renderCrossTab( int x, int y, int width, int height, @Nonnull CrossTab ct ) throws ReportException
    {
        int blockHeight = docController.layoutCrossTab( ct, y, height );
        double scale = 0.06666666666666667;
        graphics.scale( scale, scale );
        graphics.setDeviceClip( new Rectangle( x, y, width, height ) );
        graphics.translate( -x, -y );
        String urlString = RenderingHelper.getHyperlinkUrl( ct );
        String bookmarkString = RenderingHelper.getToolTipsText( ct );
        // The tooltip text is passed as the span's bookmark, next to the hyperlink URL and the
        // cross-tab's cell style.
        SpanInfo span = new SpanInfo( x, y, width, height, docController.getCellStyle( ct ), graphics, urlString,
                                      bookmarkString );
        docController.addElement( span );
        // Returns the height used below y; a block ending at 500 with y 100 yields 400.
        return blockHeight - y;
    }

    @Override
    public void initGraphics()
    {
        graphics = new BufferedGraphics2D( docController.getCapabilities() );
    }

    @Override
    public void onDocumentStart()
    {
    }

    @Override
    public void onDocumentEnd()
    {
    }

    /**
     * Each path gets its format's color. Filled styles are filled and the rest are stroked with
     * createStroke. Painting order follows HashMap iteration, which is not defined.
     */
    @Override
    public void flushGridLines()
    {
        Iterator<Map.Entry<CrossTabGridLineFormat, GeneralPath>> it = pathsByFormat.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry<CrossTabGridLineFormat, GeneralPath> entry = it.next();
            CrossTabGridLineFormat lineFormat = entry.getKey();
            boolean isFilledStyle = isFilledStyle( lineFormat.style );
            graphics.setColor( ColorUtils.toJavaColor( lineFormat.color ) );
            if( isFilledStyle )
            {
                graphics.fill( entry.getValue() );
            }
            else
            {
                Stroke stroke = createStroke( lineFormat );
                graphics.setStroke( stroke );
                graphics.draw( entry.getValue() );
            }
        }
        // The graphics is disposed and the paths cleared, so nothing is painted twice; a following
        // cross-tab needs a fresh initGraphics call.
        graphics.dispose();
        this.pathsByFormat.clear();
    }
}
