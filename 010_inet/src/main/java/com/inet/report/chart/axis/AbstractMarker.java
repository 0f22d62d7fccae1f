package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.FormulaField;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The basic class of all markers. A marker represents an value interval or a value on an axis, which can be emphasized
 * in charts.
 *
 * @see LineMarker
 * @see IntervalMarker
 */
@PublicApi
public abstract class AbstractMarker implements Serializable {

    /** The default color, 0xFF. */
    public static final int DEFAULT_COLOR = 0xFF;

    /** The default value. */
    public static final double DEFAULT_VALUE = 0d;

    /** The default line width. Its value is 20. */
    public static final int DEFAULT_LINE_WIDTH = 20;

    /** The default line style. */
    public static final int DEFAULT_LINE_STYLE = 1;

    /** The default alpha value, corresponding to a not transparently visible color. */
    public static final float DEFAULT_ALPHA = 1.0f;

    /**
     * Starts at DEFAULT_COLOR, so a marker whose color is never set writes no color to the saved
     * properties.
     */
    private int color = DEFAULT_COLOR;

    private int lineStyle = DEFAULT_LINE_STYLE;

    private int lineWidth = DEFAULT_LINE_WIDTH;

    /**
     * Creates a new marker with default properties.
     */
    protected AbstractMarker()
    {
        super();
    }

    /**
     * Gets the color of this marker.
     *
     * @return The color of this marker.
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Sets the color of this marker.
     *
     * @param markerColor The new marker color. The parameter 'markerColor' should have format 0x00RRGGBB. A
     *                    transparent color is not allowed.
     */
    public void setColor(int markerColor)
    {
        // -1 stands for "no color", and a marker must always be drawn in a real color, so it is
        // rejected here instead of being stored.
        if( markerColor == -1 )
        {
            throw ChartHelper.noColorError( "markerColor" );
        }
        this.color = markerColor;
    }

    /**
     * Returns the line style of the marker.
     *
     * @return The line style of the marker.
     */
    public int getLineStyle()
    {
        return lineStyle;
    }

    /**
     * Sets the line style of the marker.
     *
     * @param lineStyle The lineStyle to set.
     */
    public void setLineStyle( int lineStyle )
    {
        // The style is checked by ChartHelper before it is stored, so an invalid value leaves the
        // old style in place.
        ChartHelper.checkLineStyle( lineStyle );
        this.lineStyle = lineStyle;
    }

    /**
     * Returns the line width of the marker.
     *
     * @return The line width of the marker.
     */
    public int getLineWidth()
    {
        return lineWidth;
    }

    /**
     * Sets the new line width of the marker.
     *
     * @param lineWidth The line width is a multiplied value with 0.01. E.g. 25 is a line width with 0.25.
     */
    public void setLineWidth( int lineWidth )
    {
        // Zero and negative widths are refused; the unit is hundredths, so 1 is the thinnest
        // allowed line (0.01).
        if( lineWidth < 1 )
        {
            throw new IllegalArgumentException( "The parameter 'lineWidth' should be greater zero." );
        }
        this.lineWidth = lineWidth;
    }

    /**
     * Save the properties to the document writer. <br>
     * Note: This class is not intended for subclassing.
     *
     * @param a_dw The document writer to write the properties to.
     * @param ind An indention in the document writer.
     */
    /* package */void saveProperties( PrintWriter a_dw, int ind )
    {

        final String ctInd = BaseUtils.indent( ind );
        ind += 1;

        // Properties are built before the tag is picked, so an unknown subclass returns without
        // writing anything, not even empty open and close tags.
        StringBuilder buff = buildProperties( ind );
        String tag;
        // Only the two known subclasses get a tag; the tag names must match what the reader looks
        // for when loading.
        if( this instanceof LineMarker )
        {
            tag = "LineMarker";
        }
        else if( this instanceof IntervalMarker )
        {
            tag = "IntervalMarker";
        }
        else
        {
            // unknown marker
            return;
        }
        // write open tag
        ChartPropertyHelper.writeTag( a_dw, ctInd, tag, null, false );

        // An empty buffer means every common property is at its default, and the element is
        // written with no children.
        if( buff.length() > 0 )
        {
            a_dw.print( buff.toString() );
        }

        // write close tag
        ChartPropertyHelper.writeTag( a_dw, ctInd, tag, null, true );
    }

    /**
     * Saves the properties, that are common for all derived classes.<br>
     * Note: This class is not intended for subclassing.
     *
     * @param ind The indention for the xml nodes.
     */
    protected StringBuilder buildProperties( int ind )
    {
        // Line properties are written only when at least one of color, style or width differs from
        // its default, so a marker with all defaults writes nothing here.
        StringBuilder buff = new StringBuilder();
        //save line color, style and width
        if( getColor() != DEFAULT_COLOR || getLineStyle() != DEFAULT_LINE_STYLE
            || getLineWidth() != DEFAULT_LINE_WIDTH )
        {
            // do not use LineElement class here since marker does not have alpha value
            ChartPropertyHelper.appendLineProperties( buff, null, ind, getColor(), getLineStyle(), getLineWidth() );
        }

        return buff;
    }

    /**
     * Take the properties out of the given parameter. This is the reverse process of
     * {@link #saveProperties(PrintWriter,int)}. <br>
     * Note: This class is not intended for subclassing.
     *
     * @param children The tag (parent element) of the attributes.
     * @param report The report, which contains this axis.
     */
    public void readProperties( Element children, Chart2 report )
    {
        //read all properties from the xml nodes of the parent element 'children'
        NodeList parentChildNodes = children.getChildNodes();
        for( int i = 0; i < parentChildNodes.getLength(); i++ )
        {

            if( ( parentChildNodes.item( i ) instanceof Element ) )
            {
                //get next xml node
                Element parentChildNode = (Element)parentChildNodes.item( i );
                if( parentChildNode.getNodeName().equals( "Outline" ) )
                {
                    String value = parentChildNode.getAttribute( "color" );
                    if( value.length() > 0 )
                    {
                        // A non-numeric attribute throws NumberFormatException and stops reading
                        // the remaining nodes.
                        int attrColor = Integer.parseInt( value );

                        // a transparent color is not set
                        if( attrColor != -1 )
                        {
                            setColor( attrColor );
                        }
                    }
                    value = parentChildNode.getAttribute( "style" );
                    if( value.length() > 0 )
                    {
                        //set the line style
                        int lineStyle = Integer.parseInt( value );
                        // Only styles 0, 1, 3 and 4 are taken from the file; any other stored
                        // value falls back to style 1 so a bad file does not make setLineStyle
                        // throw.
                        switch( lineStyle )
                        {
                            case 0:
                            case 3:
                            case 4:
                            case 1:
                                setLineStyle( lineStyle );
                                break;
                            default:
                                setLineStyle( 1 );
                        }
                    }
                    value = parentChildNode.getAttribute( "width" );
                    if( value.length() > 0 )
                    {
                        int width = Integer.parseInt( value );
                        // Widths below 1 would make setLineWidth throw, so they fall back to
                        // DEFAULT_LINE_WIDTH (20, that is 0.20) instead.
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
     * returns a list of all references used by all marker fields used from the given {@link MarkedAxis}
     *
     * @param axisArray the {@link MarkedAxis} to fetch all {@link FormulaField}s from
     * @return list of all references used by all marker fields used from the given {@link MarkedAxis}
     */
    public static List<FormulaField> getMarkerReferencesIfExist( MarkedAxis... axisArray )
    {
        // Always returns a list, empty when the array is null, holds only null axes, or its
        // markers have no formulas.
        List<FormulaField> result = new ArrayList<FormulaField>();
        if( axisArray != null )
        {
            for( MarkedAxis markedAxis : axisArray )
            {
                if( markedAxis != null )
                {
                    for( int i = 0; i < markedAxis.getMarkersCount(); i++ )
                    {
                        AbstractMarker marker = markedAxis.getMarker( i );
                        // A line marker adds at most one formula and an interval marker at most
                        // two, so three interval markers with both bounds set add six entries;
                        // other marker types add none.
                        if( marker instanceof LineMarker )
                        {
                            LineMarker line = (LineMarker)marker;
                            if( line.getValueFormula() != null )
                            {
                                result.add( line.getValueFormula() );
                            }
                        }
                        else if( marker instanceof IntervalMarker )
                        {
                            IntervalMarker interval = (IntervalMarker)marker;
                            if( interval.getFirstValueFormula() != null )
                            {
                                result.add( interval.getFirstValueFormula() );
                            }
                            if( interval.getSecondValueFormula() != null )
                            {
                                result.add( interval.getSecondValueFormula() );
                            }
                        }

                    }
                }

            }
        }
        return result;
    }

}
