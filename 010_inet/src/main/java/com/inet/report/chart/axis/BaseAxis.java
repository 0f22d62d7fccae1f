package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartElementHelper;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.format.ChartFormat;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the base class for all axes. It contains the common properties of axes.
 *
 * @see CategoryAxis
 * @see DataAxis
 * @see ContinuousDateAxis
 */
@PublicApi
public class BaseAxis implements Serializable
{

    /** The default tick label color is black. */
    public static final int DEFAULT_TICK_LABEL_COLOR = 0x000000;

    /** The default tick label font is SanSerif,Plain,12. */
    public static final Font DEFAULT_TICK_LABEL_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

    /** The default color for grid lines is light gray. */
    public static final int DEFAULT_GRIDLINE_COLOR = ColorUtils.toCcColor( Color.lightGray );

    /** The default color for the axis line is 0xdddddd (light gray). */
    public static final int DEFAULT_AXIS_LINE_COLOR = ColorUtils.toCcColor( new Color( 0xdd, 0xdd, 0xdd ) );

    /** The default title is SanSerif,Bold,14. */
    public static final ChartTitle DEFAULT_TITLE = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );

    public static final String TOKEN_CATEGORY_AXIS = "CategoryAxis";

    public static final String TOKEN_SERIES_AXIS = "SeriesAxis";

    public static final String TOKEN_DATA_AXIS = "DataAxis";

    private ChartTitle title;

    private Font tickLabelFont;

    private int tickLabelColor;

    private ChartFormat tickLabelFormat;

    private boolean gridlinesVisible;

    private int gridlineColor;

    private int axisLineColor;

    private boolean inverseOrder;

    /**
     * Starts at ON_MIN and can never become null, because setAxisPosition rejects null.
     */
    private AxisPosition axisPosition = AxisPosition.ON_MIN;

    /**
     * Creates a new axis.
     */
    public BaseAxis()
    {
        super();
        // The default title is cloned so that editing this axis' title never changes
        // DEFAULT_TITLE, which buildProperties compares against.
        this.title = DEFAULT_TITLE.clone();
        this.tickLabelColor = DEFAULT_TICK_LABEL_COLOR;
        this.tickLabelFont = DEFAULT_TICK_LABEL_FONT;
        this.gridlinesVisible = true;
        this.gridlineColor = DEFAULT_GRIDLINE_COLOR;
        this.axisLineColor = DEFAULT_AXIS_LINE_COLOR;
        this.inverseOrder = false;
    }

    /**
     * Returns whether gird lines are visible and shown in the chart.
     *
     * @return true if gird lines are visible and shown in the chart.
     */
    public boolean isGridlinesVisible()
    {
        return gridlinesVisible;
    }

    /**
     * Sets the visibility for grid lines of this axis in the chart.
     *
     * @param gridLinesVisible True if grid lines of this axis should be shown in the chart.
     */
    public void setGridlinesVisible( boolean gridLinesVisible )
    {
        this.gridlinesVisible = gridLinesVisible;
    }

    /**
     * Returns the color for the grid lines of the axis.
     *
     * @return The color for the grid lines.
     */
    public int getGridlineColor()
    {
        return gridlineColor;
    }

    /**
     * Sets the color for the grid lines of the axis.
     *
     * @param newGridlineColor New color for the grid lines.
     */
    public void setGridlineColor( int newGridlineColor )
    {
        // -1 means "no color" and is refused; grid lines always need a real color.
        if( newGridlineColor == -1 )
        {
            throw ChartHelper.noColorError( "gridlineColor" );
        }
        this.gridlineColor = newGridlineColor;
    }

    /**
     * Returns the axis line color.
     *
     * @return the axisLineColor
     */
    public int getAxisLineColor()
    {
        return axisLineColor;
    }

    /**
     * Returns if the order of the axis categories should be declining instead of ascending. Instead of "A", "B", "C"
     * the category order would become "C", "B", "A".
     *
     * @return if the order of the axis categories should be declining instead of ascending.
     */
    public boolean isInverseOrder()
    {
        return this.inverseOrder;
    }

    /**
     * Sets whether the axis categories should be displayed in ascending or declining order. Instead of "A", "B", "C"
     * the category order would become "C", "B", "A".
     *
     * @param inversedOrder if <code>true</code> then categories are in declining order.
     */
    public void setInverseOrder( boolean inversedOrder )
    {
        this.inverseOrder = inversedOrder;
    }

    /**
     * Sets the axis line color.
     *
     * @param newAxisLineColor New color for the axis line.
     */
    public void setAxisLineColor( int newAxisLineColor )
    {
        // -1 means "no color" and is refused; the axis line always needs a real color.
        if( newAxisLineColor == -1 )
        {
            throw ChartHelper.noColorError( "axisLineColor" );
        }
        this.axisLineColor = newAxisLineColor;
    }

    /**
     * Returns the properties for the axis title.
     *
     * @return The properties for the axis title.
     */
    public ChartTitle getTitle()
    {
        return title;
    }

    /**
     * Sets the properties for the chart title.
     *
     * @param title The new properties for the chart title.
     */
    public void setTitle( ChartTitle title )
    {
        if( title == null )
        {
            throw ChartHelper.nullParameterError( "title" );
        }
        this.title = title;
    }

    /**
     * The fonts of the tick labels on the axis.
     *
     * @return The fonts of the tick labels on the axis.
     */
    public Font getTickLabelFont()
    {
        return tickLabelFont;
    }

    /**
     * Sets the font of tick labels on the axis.
     *
     * @param tickLabelFont The new font of tick labels of the axis.
     */
    public void setTickLabelFont( Font tickLabelFont )
    {
        if( tickLabelFont == null )
        {
            throw ChartHelper.nullParameterError( "tickLabelFont" );
        }
        this.tickLabelFont = tickLabelFont;
    }

    /**
     * Returns the color of tick labels on axes.
     *
     * @return The color of tick labels on axes.
     */
    public int getTickLabelColor()
    {
        return tickLabelColor;
    }

    /**
     * Sets the color for all tick labels of the axis.
     *
     * @param newTickLabelColor New color for labels of the axis.
     */
    public void setTickLabelColor( int newTickLabelColor )
    {

        if( newTickLabelColor == -1 )
        {
            throw ChartHelper.noColorError( "tickLabelColor" );
        }
        this.tickLabelColor = newTickLabelColor;
    }

    /**
     * Returns the format for labels on this axis.
     *
     * @return The format for labels on this axis.
     */
    public ChartFormat getTickLabelFormat()
    {
        return tickLabelFormat;
    }

    /**
     * Sets the format for labels on this axis.
     *
     * @param newTickLabelFormat The new format for labels on this axis, may be <code>null</code>.
     */
    public void setTickLabelFormat( ChartFormat newTickLabelFormat )
    {
        this.tickLabelFormat = newTickLabelFormat;
    }

    /**
     * Returns the axis position.
     *
     * @return the axis position
     */
    public AxisPosition getAxisPosition()
    {
        return axisPosition;
    }

    /**
     * Sets the axis position.
     *
     * @param axisPosition the axis position
     */
    public void setAxisPosition( AxisPosition axisPosition )
    {
        if( axisPosition == null )
        {
            throw ChartHelper.nullParameterError( "axis position" );
        }
        this.axisPosition = axisPosition;
    }

    /**
     * The title object itself is passed on, not a copy, so both axes share it afterwards; the tick
     * label format is not copied.
     */
    public void copyTo( BaseAxis axisToCopyTo )
    {
        axisToCopyTo.setAxisLineColor( this.getAxisLineColor() );
        axisToCopyTo.setGridlineColor( this.getGridlineColor() );
        axisToCopyTo.setGridlinesVisible( this.isGridlinesVisible() );
        axisToCopyTo.setInverseOrder( this.isInverseOrder() );
        axisToCopyTo.setAxisPosition( this.getAxisPosition() );
        axisToCopyTo.setTickLabelColor( this.getTickLabelColor() );
        axisToCopyTo.setTickLabelFont( this.getTickLabelFont() );
        axisToCopyTo.setTitle( getTitle() );
    }

    /**
     * Save the properties to the document writer. <br>
     * Note: This class is not intended for subclassing.
     *
     * @param a_dw The document writer to write the properties to.
     * @param ind An indention in the document writer.
     * @param a_tag The tag name of the axis.
     */
    public void saveProperties( PrintWriter a_dw, int ind, String a_tag )
    {

        final String ctInd = BaseUtils.indent( ind );
        ind += 1;

        // save all properties into a buffer
        StringBuilder buff = buildProperties( ind );

        // write axis tag
        ChartPropertyHelper.writeTag( a_dw, ctInd, a_tag, getAxisPosition().toAttributeString(), false );
        //write all axis properties
        if( buff.length() > 0 )
        {
            a_dw.print( buff.toString() );
        }

        // Subclass children go after the common properties and before the closing tag, so they end
        // up inside the axis element.
        saveChildProperties( a_dw, ind );

        // close axis tag
        ChartPropertyHelper.writeTag( a_dw, ctInd, a_tag, null, true );
    }

    /**
     * Builds the properties of this axis in xml format.<br>
     * Note: This class is not intended for subclassing.
     *
     * @param ind The indention of the xml nodes.
     */
    protected StringBuilder buildProperties( int ind )
    {
        StringBuilder buff = new StringBuilder();
        // GridlinesVisible
        ChartPropertyHelper.appendProperty( buff, ind, "GridlinesVisible",
            String.valueOf( isGridlinesVisible() ) );
        // GridlineColor
        if( getGridlineColor() != DEFAULT_GRIDLINE_COLOR )
        {
            ChartPropertyHelper.appendProperty( buff, ind, "GridlineColor",
                String.valueOf( getGridlineColor() ) );
        }
        // AxisLineColor
        if( getAxisLineColor() != DEFAULT_AXIS_LINE_COLOR )
        {
            ChartPropertyHelper.appendProperty( buff, ind, "AxisLineColor",
                String.valueOf( getAxisLineColor() ) );
        }
        // Axis title
        if( !title.isEqualToDefault( DEFAULT_TITLE ) )
        {
            title.saveProperties( buff, "AxisTitle", ind );
        }
        // tick label format
        if( this.getTickLabelFormat() != null )
        {
            getTickLabelFormat().saveProperties( buff, ind );
        }
        // font and color
        if( !getTickLabelFont().equals( DEFAULT_TICK_LABEL_FONT )
            || getTickLabelColor() != DEFAULT_TICK_LABEL_COLOR )
        {
            ChartPropertyHelper.appendFont( buff, ind, getTickLabelFont(), getTickLabelColor() );
        }
        // inverse order
        if( isInverseOrder() )
        {
            ChartPropertyHelper.appendProperty( buff, ind, "InverseOrder",
                String.valueOf( isInverseOrder() ) );
        }
        return buff;
    }

    protected void saveChildProperties( PrintWriter a_dw, int ind )
    {
        //do nothing here
    }

    /**
     * Take the properties out of the given parameter. This is the reverse process of
     * {@link #saveProperties(PrintWriter,int,String)}. <br>
     * Note: This class is not intended for subclassing.
     *
     * @param parentElement The tag (parent element) of the attributes.
     * @param report The report, which contains this axis.
     */
    public void readProperties( Element parentElement, Chart2 report )
    {
        //first set the axis position
        AxisPosition axisPosition = AxisPosition.fromElement( parentElement );
        // The position comes from an attribute on the axis element itself, not from a child node,
        // so it is read before the loop.
        if( axisPosition != null )
        {
            setAxisPosition( axisPosition );
        }
        NodeList parentChildNodes = parentElement.getChildNodes();
        for( int i = 0; i < parentChildNodes.getLength(); i++ )
        {

            if( ( parentChildNodes.item( i ) instanceof Element ) )
            {
                //get next xml node
                Element parentChildNode = (Element)parentChildNodes.item( i );
                if( parentChildNode.getNodeName().equals( "GridlinesVisible" ) )
                {
                    //read the gridlines visible option from xml
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        setGridlinesVisible( Boolean.valueOf( attributeValue ) );
                    }
                }
                else if( parentChildNode.getNodeName().equals( "GridlineColor" ) )
                {
                    //read the gridline color from xml
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        setGridlineColor( Integer.parseInt( parentChildNode
                            .getAttribute( "value" ) ) );
                    }
                }
                else if( parentChildNode.getNodeName().equals( "AxisLineColor" ) )
                {
                    //read the axis line color from xml
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        setAxisLineColor( Integer.parseInt( parentChildNode
                            .getAttribute( "value" ) ) );
                    }
                }
                else if( parentChildNode.getNodeName().equals( "AxisTitle" ) )
                {
                    //read the axis title from xml
                    title.readProperties( parentChildNode, report );
                }
                else if( parentChildNode.getNodeName().equals( "Format" ) )
                {
                    //read an optional label format (skip colors and fonts here)
                    this.tickLabelFormat = ChartElementHelper.readFormat( parentChildNode );
                    if( tickLabelFormat != null )
                    {
                        tickLabelFormat.readProperties( parentChildNode );
                    }
                }
                else if( parentChildNode.getNodeName().equals( "Label" ) )
                {
                    // read label font and color
                    NodeList labelChildren = parentChildNode.getChildNodes();
                    Node fontNode = null;
                    for( int k = 0; k < labelChildren.getLength() && fontNode == null; k++ )
                    {
                        if( labelChildren.item( k ).getNodeType() == Node.ELEMENT_NODE )
                        {
                            fontNode = labelChildren.item( k );
                        }
                    }
                    // A Label node with no child elements is the attribute form (font and color
                    // attributes); one with child elements is the older nested form.
                    if( fontNode == null )
                    {
                        //first try new xml format
                        NamedNodeMap nodeAttr = parentChildNode.getAttributes();
                        for( int k = 0; k < nodeAttr.getLength(); k++ )
                        {

                            Node subChild = nodeAttr.item( k );
                            if( subChild.getNodeName().equals( "font" ) )
                            {
                                Font font = ChartPropertyHelper.parseFont( subChild.getNodeValue() );
                                if( font != null )
                                {
                                    setTickLabelFont( font );
                                }
                            }
                            else if( subChild.getNodeName().equals( "color" ) )
                            {
                                // A non-numeric color throws NumberFormatException, and -1 makes
                                // setTickLabelColor throw.
                                int color = Integer.parseInt( subChild.getNodeValue() );
                                setTickLabelColor( color );
                            }
                        }
                    }
                    else
                    {
                        //read the old xml node label
                        setTickLabelColor( ChartElementHelper.readColor( fontNode.getChildNodes() ) );
                        // The older form reads only the first child element of the label node.
                        setTickLabelFont( ChartElementHelper.readFont( fontNode.getChildNodes() ) );
                    }

                }
                else if( parentChildNode.getNodeName().equals( "InverseOrder" ) )
                {
                    // read inverse order option
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        setInverseOrder( Boolean.valueOf( attributeValue ) );
                    }

                }
            }
        }

    }

    /**
     * Returns all formulaFields referenced in this instance.
     *
     * @return list of used {@link FormulaField}s
     */
    public List<Object> getReferencedObjects()
    {
        List<Object> results = new ArrayList<Object>( 3 );
        // The title formula comes first in the list, followed by any marker formulas for axes that
        // implement MarkedAxis.
        if( title != null && title.getTitleFormula() != null )
        {
            results.add( title.getTitleFormula() );
        }
        if( this instanceof MarkedAxis )
        {
            results.addAll( AbstractMarker.getMarkerReferencesIfExist( (MarkedAxis)this ) );
        }

        return results;
    }
}
