package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.FormulaField;
import com.inet.report.chart.XMLUtilities;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract marker class.
 *
 */
public abstract class AbstractMarker implements Serializable
{

    /**
     * Default marker color.
     */
    public static final int DEFAULT_COLOR = 0xFF;

    /**
     * Default marker line style.
     */
    public static final int DEFAULT_LINE_STYLE = 1;

    /**
     * Default marker line thickness.
     */
    public static final int DEFAULT_LINE_WIDTH = 20;

    /**
     * Default alpha.
     */
    public static final float DEFAULT_ALPHA = 1;

    /**
     * Default marker value.
     */
    public static final double DEFAULT_VALUE = 0;

    /**
     * Holds marker outline color.
     * <br>Default is: {@value #DEFAULT_COLOR}
     * @see #getColor()
     * @see #setColor(int)
     */
    private int color = DEFAULT_COLOR;

    /**
     * Holds marker outline style.
     * <br>Default is: {@value #DEFAULT_LINE_STYLE}
     * @see #getLineStyle()
     * @see #setLineStyle(int)
     */
    private int lineStyle = DEFAULT_LINE_STYLE;

    /**
     * Holds marker outline width.
     * <br>Default is: {@value #DEFAULT_LINE_WIDTH}
     * @see #getLineWidth()
     * @see #setLineWidth(int)
     */
    private int lineWidth = DEFAULT_LINE_WIDTH;

    /**
     * @return Returns the marker's line color.
     */
    public int getColor()
    {
        return color;
    }

    /**
     * @param color The color to set.
     */
    public void setColor( int color )
    {
        // A value of -1 is refused here, so any color read from XML must be filtered for -1 before
        // this call or loading would throw.
        if( color == -1 )
            throw ChartUtils.createNonPermittedColorException( "markerColor" );
        this.color = color;
    }

    /**
     * @return The line style.
     */
    public int getLineStyle()
    {
        return lineStyle;
    }

    /**
     * @param lineStyle the style to set.
     */
    public void setLineStyle( int lineStyle )
    {
        // Validate before assigning so a rejected style leaves the previous value in place.
        ChartUtils.checkLineStyle( lineStyle );
        this.lineStyle = lineStyle;
    }

    /**
     * @return Returns the width.
     */
    public int getLineWidth()
    {
        return lineWidth;
    }

    /**
     * @param lineWidth The width to set.
     */
    public void setLineWidth( int lineWidth )
    {
        // Width must be at least 1; zero and negative values throw and keep the old width.
        if( lineWidth < 1 )
            throw new IllegalArgumentException( "The parameter 'lineWidth' should be greater zero." );
        this.lineWidth = lineWidth;
    }

    /**
     * Creates a new instance of AbstractMarker.
     */
    protected AbstractMarker()
    {
        // Do nothing
    }

    /**
     * @param writer The print writer.
     * @param level The token level.
     */
    void saveProperties( PrintWriter writer, int level )
    {
        // The children are built one level deeper than the marker token itself, so level is raised
        // before collecting them.
        String indent = BaseUtils.getIndent( level );
        level++;
        StringBuilder subProperties = getSubProperties( level );
        String token;
        // Only LineMarker and IntervalMarker have a token name; any other subclass writes nothing
        // at all, not even an empty element.
        if( this instanceof LineMarker )
        {
            token = "LineMarker";
        }
        else if( this instanceof IntervalMarker )
        {
            token = "IntervalMarker";
        }
        else
        {
            return;
        }
        XMLUtilities.writeExpandedToken( writer, indent, token, null, false );
        // An empty builder means every outline value is at its default, so only the opening and
        // closing tokens are written.
        if( subProperties.length() > 0 )
        {
            writer.print( subProperties.toString() );
        }
        XMLUtilities.writeExpandedToken( writer, indent, token, null, true );
    }

    /**
     * @param level The token level.
     * @return The sub properties.
     */
    protected StringBuilder getSubProperties( int level )
    {
        StringBuilder b = new StringBuilder();

        // The outline is written only when at least one of color, style or width differs from its
        // default; reading an absent Outline leaves the defaults, so the round trip holds.
        if( getColor() != DEFAULT_COLOR || getLineStyle() != DEFAULT_LINE_STYLE || getLineWidth() != DEFAULT_LINE_WIDTH )
        {
            XMLUtilities.writeOutline( b, null, level, getColor(), getLineStyle(), getLineWidth() );
        }

        return b;
    }

    /**
     * @param node The xml node.
     * @param chart The chart.
     */
    public void readProperties( Element node, Chart2 chart )
    {
        // Only direct children are scanned; text and comment nodes are skipped by the Element
        // check below.
        NodeList list = node.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ )
        {
            if( list.item( i ) instanceof Element )
            {
                Element current = (Element)list.item( i );
                if( current.getNodeName().equals( "Outline" ) )
                {
                    String color = current.getAttribute( "color" );
                    // An absent attribute comes back as an empty string, so an empty value keeps
                    // the current color. A non-numeric value makes parseInt throw.
                    if( color.length() > 0 )
                    {
                        int c = Integer.parseInt( color );
                        // -1 is skipped rather than passed on, because setColor would throw for
                        // it.
                        if( c != -1 )
                        {
                            setColor( c );
                        }
                    }
                    String lineStyle = current.getAttribute( "style" );
                    if( lineStyle.length() > 0 )
                    {
                        int i2 = Integer.parseInt( lineStyle );
                        // Only styles 0, 1, 3 and 4 are accepted from XML; any other number falls
                        // back to 1, the default style, instead of throwing.
                        if( i2 == 0 || i2 == 3 || i2 == 4 || i2 == 1 )
                        {
                            setLineStyle( i2 );
                        }
                        else
                        {// default if not supported
                            setLineStyle( 1 );
                        }
                    }
                    String lineWidth = current.getAttribute( "width" );
                    if( lineWidth.length() > 0 )
                    {
                        int width = Integer.parseInt( lineWidth );
                        // Widths below 1 fall back to the default of 20 instead of reaching
                        // setLineWidth, which would throw.
                        if( width < 1 )
                        {
                            setLineWidth( DEFAULT_LINE_WIDTH );
                        }
                        else
                        {
                            setLineWidth( width );
                        }
                    }
                }
            }
        }
    }

    /**
     * For Axis containing MarkerAxis all Markers are checked for references, and the formulas are returned.
     * 
     * @param markerAxis the axes to check, may be null.
     * @return the formulas of the markers, empty if none were found.
     */
    public static List<FormulaField> getMarkerReferencesIfExist( MarkerAxis... markerAxis )
    {
        // Always returns a new list, never null; a null array, null entries or axes without
        // markers give an empty list.
        List<FormulaField> list = new ArrayList<FormulaField>();
        if( markerAxis != null )
        {
            for( MarkerAxis element : markerAxis )
            {
                if( element != null )
                {
                    for( int i = 0; i < element.getMarkersCount(); i++ )
                    {
                        AbstractMarker marker = element.getMarker( i );
                        if( marker instanceof LineMarker )
                        {
                            LineMarker lineMarker = (LineMarker)marker;
                            // Markers whose values are plain numbers have no formula and add
                            // nothing.
                            if( lineMarker.getValueFormula() != null )
                            {
                                list.add( lineMarker.getValueFormula() );
                            }
                        }
                        else if( marker instanceof IntervalMarker )
                        {
                            IntervalMarker intervalMarker = (IntervalMarker)marker;
                            // An interval marker may contribute zero, one or two formulas, in
                            // first, second order.
                            if( intervalMarker.getFirstValueFormula() != null )
                            {
                                list.add( intervalMarker.getFirstValueFormula() );
                            }
                            if( intervalMarker.getSecondValueFormula() != null )
                            {
                                list.add( intervalMarker.getSecondValueFormula() );
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

}
