/*
 * Implements RenderController by handing elements, frames and description sections to a
 * RenderTarget, and by painting fills and grid lines itself on an SvgGraphics taken from that
 * target. The graphics object is shared state: startPaint creates it, nextSection and nextPage
 * replace it, and endPaint disposes it. For that reason fillShape and drawGridLine work only
 * between startPaint and endPaint. Each graphics is translated by the target's offsets as they
 * stand when it is created. paintDescriptionSection shifts those offsets for its own painting and
 * restores them in a finally block.
 */
package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.doc.DocumentRenderer;
import com.inet.report.renderer.doc.controller.RenderController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Direct painter for CrossTab.
 */
public class CrossTabPainter implements RenderController
{

    /**
     * Fully transparent white, returned by getColor when a report color has no Java equivalent, so
     * the fill or line leaves no visible mark.
     */
    private static final Color transparentColor = new Color( 255, 255, 255, 0 );

    private final RenderTarget rt;

    /**
     * Null before startPaint and after disposeGraphics.
     */
    private SvgGraphics g;

    /**
     * Creates an instance.
     * 
     * @param rt the RenderTarget to paint
     */
    CrossTabPainter( RenderTarget rt )
    {
        this.rt = rt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillShape( Shape shape, int ccolor )
    {
        g.setColor( getColor( ccolor ) );
        g.fill( shape );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintElement( Element element ) throws ReportException
    {
        rt.paintElement( element, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGridLine( Line2D line2d, CrossTabGridLineFormat lineFormat )
    {
        // Style 2 draws a second, parallel line further down.
        int style = lineFormat.style;
        int size = lineFormat.width;

        Stroke stroke = createStroke( lineFormat );
        Stroke oldStroke = g.getStroke();

        g.setColor( getColor( lineFormat.color ) );
        g.setStroke( stroke );

        // Only equal Y values count as horizontal; every other line, diagonal ones included, is
        // shifted as if vertical.
        boolean isHorizontal = ( line2d.getY1() == line2d.getY2() );
        // Half the width, truncated: width 3 gives 1 and width 1 gives 0. The stroke is centred on
        // the line, so the shift moves it mostly below or right of the grid coordinate. The passed
        // Line2D is modified in place.
        int oddCorrection = (int)( 0.5 * size );
        if( isHorizontal )
        {
            line2d.setLine( line2d.getX1(), line2d.getY1() + oddCorrection, line2d.getX2(), line2d.getY2()
                    + oddCorrection );
        }
        else
        {
            line2d.setLine( line2d.getX1() + oddCorrection, line2d.getY1(), line2d.getX2() + oddCorrection,
                line2d.getY2() );
        }
        g.draw( line2d );
        if( style == 2 )
        {
            // The second line is shifted 2*size from the already shifted first one. For width 2,
            // the first line is at y+1 and the second at y+5.
            oddCorrection = 2 * size;
            if( isHorizontal )
            {
                line2d.setLine( line2d.getX1(), line2d.getY1() + oddCorrection, line2d.getX2(), line2d.getY2()
                        + oddCorrection );
            }
            else
            {
                line2d.setLine( line2d.getX1() + oddCorrection, line2d.getY1(), line2d.getX2() + oddCorrection,
                    line2d.getY2() );
            }
            g.draw( line2d );
        }

        // Only the stroke is restored; the colour set above stays on the graphics.
        g.setStroke( oldStroke );
    }

    /**
     * Get the Color from the java Color or a transparent Color.
     * 
     * @param ccolor the Report-engine Color
     * @return the java Color or a transparent Color
     */
    static Color getColor( int ccolor )
    {
        Color c = ColorUtils.toJavaColor( ccolor );
        if( c == null )
        {
            return transparentColor;
        }
        return c;
    }

    /**
     * Create a Stroke for the grid line style.
     * 
     * @param lineFormat the style format of the line
     * @return the Stroke
     * @see CrossTabGridLineFormat
     */
    static Stroke createStroke( CrossTabGridLineFormat lineFormat )
    {
        BasicStroke stroke;
        switch( lineFormat.style )
        {
            case 3:
                // Style 3 dashes and gaps are each 5 times the line width, so width 2 gives 10 on
                // and 10 off.
                float[] dash1 = { 5.0f * lineFormat.width, 5.0f * lineFormat.width }; 
                //The last argument is a float that y defined as the dash 
                //phase; It is used to specify an offset into the dashing pattern.
                //In this case, the value is zero, but it is y frequently used 
                //to provide animation effects when rendering to a stroked 
                //immediate-mode primitive

                stroke=new BasicStroke(
                lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 
                10.0f, dash1, 0.0f);
                
                break;

            case 4:
                // A single dash value is used for both the mark and the gap, each one line width
                // long.
                float[] dash2 = { 1.0f * lineFormat.width };
                stroke = new BasicStroke(
                lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                10.0f, dash2, 0.0f);
                break;

            case 2:
            // Style 2 and any unknown style get a solid stroke; the doubling for style 2 happens
            // in drawGridLine.
            default:
                stroke = new BasicStroke( lineFormat.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
        }
        return stroke;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintDescriptionSection( CrossTabDescriptionSection descSection, int sectionBreak, DocumentRenderer rd, int offsetTwipsX,
                   int offsetTwipsY ) throws ReportException
    {
        final int count = descSection.getReportElementsCount();
        
        // With no elements, the method returns before any offset is touched.
        if(count<=0 )return;
        
        int x = rt.getOffsetX();
        int y = rt.getOffsetY();
        // remember old value, x and y includes the old offset
        offsetTwipsX += x;
        // The passed offsets are relative to the current ones. A current X of 100 and offsetTwipsX
        // of 50 make the target paint at 150.
        offsetTwipsY += y;
        
        // The finally block restores the original offsets even when painting an element throws a
        // ReportException.
        try
        {
            rt.setOffsetX(offsetTwipsX);
            rt.setOffsetY(offsetTwipsY);
            
            for( int i = 0; i < count; i++ )
            {
                final Element element = descSection.getReportElement( i );
                if( !ElementVisibility.isSuppressed( element ) )
                {
                    //the elements can not grow!
                    element.setCanGrow(false);
                    switch( element.getType() )
                    {
                        case 35:
                        {
                            final Text text = (Text)element;
                            // An empty Text gets one paragraph with an empty part, so paintText
                            // always receives at least one paragraph. This also modifies the
                            // element.
                            if(text.getParagraphCount()==0)
                            {//text is empty set an empty text
                                final Paragraph paragraph = text.addParagraph();
                                paragraph.addTextPart( "" );
                            }
                            rt.paintText(text,sectionBreak);
                        }
                        break;
                        case 36:
                            // Fields get the distance from their own Y to the section break, while
                            // text gets sectionBreak unchanged.
                            rt.paintField( (FieldElement)element , sectionBreak-element.getY() );
                        break;
                        case 37:
                            // Offset Y is added to the Y coordinates here on top of the target
                            // offset set above, while X is passed without offset.
                            rt.paintLine( element.getX(), element.getY()+offsetTwipsY, element.getX() + element.getWidth(), element.getY()
                                    + element.getHeight()+offsetTwipsY, (Line)element, false );
                        break;
                    case 38:
                        rt.paintBox( element.getX(), element.getY()+offsetTwipsY, element.getX() + element.getWidth(), element.getY()
                                + element.getHeight()+offsetTwipsY, (Box)element, false );
                        break;
                        case 68:
                            rt.paintJavaBean( (JavaBean)element);
                        break;
                        case 46:
                            rt.paintPicture( new ImageElementWrapper(null, (Picture)element), element.getHeight() );
                        break;
                        case 48:
                            rt.paintDatabasePicture( new ImageElementWrapper(null, (DatabasePicture)element), sectionBreak-element.getY() );
                            break;
                        // Element types not listed above are skipped silently.
                        default:
                            // Do nothing for all other elements.
                    }
                }
            }
        }
        finally
        {
            rt.setOffsetX(x);
            rt.setOffsetY(y);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int paintFrame( int x, int y, int width, int height, CrossTab element ) throws ReportException
    {
        rt.paintBackground( x, y, width, height, element, null );
        // paintBorder returns the bottom coordinate, so the result is the height used. For y=1000
        // and a border bottom of 1500, it returns 500.
        final int cbottom = rt.paintBorder( x, y, width, height, element, null );
        return ( cbottom - y );
        
    }

    @Override
    public void startPaint()
    {
        createGraphics();
    }

    @Override
    public void nextSection()
    {
        disposeGraphics();
        // Recreating the graphics makes the new one pick up the target's offset at this moment.
        createGraphics();
    }

    @Override
    public void nextPage()
    {
        disposeGraphics();
        createGraphics();
    }

    @Override
    public void endPaint()
    {
        disposeGraphics();
    }

    void createGraphics()
    {
        int x = rt.getOffsetX(); 
        int y = rt.getOffsetY(); 
        AffineTransform transform = AffineTransform.getTranslateInstance( x,  y);
        // The cast throws ClassCastException if the target returns any other Graphics type.
        g = (SvgGraphics)rt.createGraphics( transform );
        // The clip runs from the translated origin to Integer.MAX_VALUE in both directions.
        // Nothing right of or below the origin is cut off, but negative coordinates fall outside
        // it.
        java.awt.geom.Rectangle2D.Double clip = new Rectangle2D.Double( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
        g.setBaseClip(clip);
    }
    
    void disposeGraphics()
    {
        // The null check lets dispose be called repeatedly, or before startPaint, without error.
        if(g!=null)
        {
            g.dispose();
            g=null;
        }
    }
}
