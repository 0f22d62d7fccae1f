package com.inet.report.chart.axis;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.XMLUtilities;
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
 * Base implementation of one axis.
 * 
 */
public class BaseAxis implements Serializable
{

    /**
     * Default axis label color.
     */
    public static final int DEFAULT_TICK_LABEL_COLOR = 0;

    /**
     * Default axis label font.
     */
    public static final Font DEFAULT_TICK_LABEL_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

    /**
     * Default gridline color.
     */
    public static final int DEFAULT_GRIDLINE_COLOR = ColorUtils.toCcColor( Color.lightGray );

    /**
     * Default axis line color.
     */
    public static final int DEFAULT_AXIS_LINE_COLOR = ColorUtils.toCcColor( new Color(221, 221, 221) ); //#DDDDDD

    /**
     * The default title.
     */
    public static final ChartTitle DEFAULT_TITLE = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );

    /**
     * The token of the category axis. Specifies the category axis.
     */
    public static final String TOKEN_CATEGORY_AXIS = "CategoryAxis";

    /**
     * The token from the value axis. Specifies the value axis.
     */
    public static final String TOKEN_SERIES_AXIS = "SeriesAxis";

    /**
     * The token for the data axis. Defines the data axis.
     */
    public static final String TOKEN_DATA_AXIS = "DataAxis";

    /**
     * The gridline token.
     */
    private static final String TOKEN_GRIDLINES_VISIBLE = "GridlinesVisible";

    /**
     * The gridlines color token.
     */
    private static final String TOKEN_GRIDLINES_COLOR = "GridlineColor";

    /**
     * The axis line color token.
     */
    private static final String TOKEN_AXIS_LINE_COLOR = "AxisLineColor";

    /**
     * The inverse order token.
     */
    private static final String TOKEN_INVERSE_ORDER = "InverseOrder";

    /**
     * The axis title.
     * <br>Default is: {@value #DEFAULT_TITLE }
     */
    private ChartTitle title;

    /**
     * The axis label font.
     * <br>Default is: {@value #DEFAULT_TICK_LABEL_FONT }
     */
    private Font tickLabelFont;

    /**
     * The axis label color.
     * <br>Default is {@value #DEFAULT_TICK_LABEL_COLOR}
     * @see #DEFAULT_TICK_LABEL_COLOR
     */
    private int tickLabelColor;

    /**
     * The format of the tick labels. The default format depends on the underlying data. For example, for a sales value,
     * the number format #,##0.00 would be appropriate, whereas for a date, dd-MM-yyyy.
     */
    private ChartFormat tickLabelFormat;

    /**
     * The gridlines are visible.
     * <br>Default is: true.
     */
    private boolean gridlinesVisible;

    /**
     * The color of the gridlines.
     * <br>Default is: {@value #DEFAULT_GRIDLINE_COLOR }
     */
    private int gridlineColor;

    /**
     * The color of the axis line.
     * <br>Default is: {@value #DEFAULT_AXIS_LINE_COLOR}
     */
    private int axisLineColor;

    /**
     * The axis ordering is to be inverted.
     * <br>Default is: false.
     */
    private boolean inverseOrder;

    /**
     * The position of the axis.
     * <br>Default is: {@link AxisPosition#ON_MIN}
     */
    private AxisPosition position;

    /**
     * Creates a new instance of BaseAxis.
     */
    public BaseAxis()
    {
        super();
        // own copy of the default title, so changes do not affect the default
        title = DEFAULT_TITLE.clone();
        // The axis starts at ON_MIN and saveProperties always writes the position attribute, so it
        // is never left null.
        position = AxisPosition.ON_MIN;
        tickLabelColor = DEFAULT_TICK_LABEL_COLOR;
        // The shared default font is used directly; Font is immutable, so sharing it is harmless.
        tickLabelFont = DEFAULT_TICK_LABEL_FONT;
        gridlinesVisible = true;
        gridlineColor = DEFAULT_GRIDLINE_COLOR;
        axisLineColor = DEFAULT_AXIS_LINE_COLOR;
        inverseOrder = false;
    }

    /**
     * @return Returns the gridlinesVisible.
     */
    public boolean isGridlinesVisible()
    {
        return gridlinesVisible;
    }

    /**
     * @param gridlinesVisible The gridlinesVisible to set.
     */
    public void setGridlinesVisible( boolean gridlinesVisible )
    {
        this.gridlinesVisible = gridlinesVisible;
    }

    /**
     * @return Returns the gridlineColor.
     */
    public int getGridlineColor()
    {
        return gridlineColor;
    }

    /**
     * @param gridlineColor The gridlineColor to set.
     */
    public void setGridlineColor( int gridlineColor )
    {
        if( gridlineColor == -1 )
            throw ChartUtils.createNonPermittedColorException( "gridlineColor" );
        this.gridlineColor = gridlineColor;
    }

    /**
     * @return Returns the axisLineColor.
     */
    public int getAxisLineColor()
    {
        return axisLineColor;
    }

    /**
     * @return Returns the inverted.
     */
    public boolean isInverseOrder()
    {
        return inverseOrder;
    }

    /**
     * @param invOrder The inverted to set.
     */
    public void setInverseOrder( boolean invOrder )
    {
        inverseOrder = invOrder;
    }

    /**
     * @param axisLineColor The axisLineColor to set.
     */
    public void setAxisLineColor( int axisLineColor )
    {
        if( axisLineColor == -1 )
            throw ChartUtils.createNonPermittedColorException( "axisLineColor" );
        this.axisLineColor = axisLineColor;
    }

    /**
     * @return Returns the title.
     */
    public ChartTitle getTitle()
    {
        return title;
    }

    /**
     * @param title The axis title.
     */
    public void setTitle( ChartTitle title )
    {
        if( title == null )
            throw ChartUtils.createNullParameterException( "title" );
        this.title = title;
    }

    /**
     * @return Returns the tickLabelFont.
     */
    public Font getTickLabelFont()
    {
        return tickLabelFont;
    }

    /**
     * @param tickLabelFont The axis label font to set.
     */
    public void setTickLabelFont( Font tickLabelFont )
    {
        if( tickLabelFont == null )
            throw ChartUtils.createNullParameterException( "tickLabelFont" );
        this.tickLabelFont = tickLabelFont;
    }

    /**
     * @return Returns the tickLabelColor.
     */
    public int getTickLabelColor()
    {
        return tickLabelColor;
    }

    /**
     * @param tickLabelColor The tickLabelColor to set.
     */
    public void setTickLabelColor( int tickLabelColor )
    {
        if( tickLabelColor == -1 )
            throw ChartUtils.createNonPermittedColorException( "tickLabelColor" );
        this.tickLabelColor = tickLabelColor;
    }

    /**
     * @return Returns the tickLabelFormat.
     */
    public ChartFormat getTickLabelFormat()
    {
        return tickLabelFormat;
    }

    /**
     * @param tickLabelFormat The tickLabelFormat to set.
     */
    public void setTickLabelFormat( ChartFormat tickLabelFormat )
    {
        this.tickLabelFormat = tickLabelFormat;
    }

    /**
     * @return the position
     */
    public AxisPosition getAxisPosition()
    {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setAxisPosition( AxisPosition position )
    {
        if( position == null )
            throw ChartUtils.createNullParameterException( "axis position" );
        this.position = position;
    }

    /**
     * Copy all properties of this to the other property.
     * 
     * @param ret The other property.
     */
    public void copyTo( BaseAxis ret )
    {
        // The tick label format is not among the copied values, so the target keeps its own
        // format.
        ret.setAxisLineColor( getAxisLineColor() );
        ret.setGridlineColor( getGridlineColor() );
        ret.setGridlinesVisible( isGridlinesVisible() );
        ret.setInverseOrder( isInverseOrder() );
        ret.setAxisPosition( getAxisPosition() );
        ret.setTickLabelColor( getTickLabelColor() );
        ret.setTickLabelFont( getTickLabelFont() );
        // The title object is handed over as is, so both axes then refer to the same title
        // instance.
        ret.setTitle( getTitle() );
    }

    /**
     * @param printWriter The output print writer.
     * @param level The format level.
     * @param id The id of this axis, one of TOKEN_CATEGORY_AXIS, TOKEN_SERIES_AXIS, TOKEN_DATA_AXIS.
     * @see #TOKEN_CATEGORY_AXIS
     * @see #TOKEN_SERIES_AXIS
     * @see #TOKEN_DATA_AXIS
     */
    public void saveProperties( PrintWriter printWriter, int level, String id )
    {
        String indent = BaseUtils.getIndent( level );
        level++;
        StringBuilder subProperties = getSubProperties( level );
        // The position attribute is always written, even at its default.
        XMLUtilities.writeExpandedToken( printWriter, indent, id, getAxisPosition().getXMLAttributes(), false );
        // Sub properties are built before the opening token is written, and child classes append
        // their extra tokens after these.
        if( subProperties.length() > 0 )
        {
            printWriter.print( subProperties.toString() );
        }
        saveSubProperties( printWriter, level );
        XMLUtilities.writeExpandedToken( printWriter, indent, id, null, true );
    }

    /**
     * @param level The level.
     * @return String builder containing the xml.
     */
    protected StringBuilder getSubProperties( int level )
    {
        StringBuilder b = new StringBuilder();
        // Gridline visibility is always written; the other values are written only when they
        // differ from their defaults.
        XMLUtilities.writeValueToken( b, level, TOKEN_GRIDLINES_VISIBLE, String.valueOf( isGridlinesVisible() ) );
        if( getGridlineColor() != DEFAULT_GRIDLINE_COLOR )
        {
            XMLUtilities.writeValueToken( b, level, TOKEN_GRIDLINES_COLOR, String.valueOf( getGridlineColor() ) );
        }
        if( getAxisLineColor() != DEFAULT_AXIS_LINE_COLOR )
        {
            XMLUtilities.writeValueToken( b, level, TOKEN_AXIS_LINE_COLOR, String.valueOf( getAxisLineColor() ) );
        }
        // The title is compared with the default rather than by reference, because each axis holds
        // its own clone.
        if( !title.isEqualToDefault( DEFAULT_TITLE ) )
        {
            title.saveProperties( b, "AxisTitle", level );
        }
        if( getTickLabelFormat() != null )
        {
            getTickLabelFormat().saveProperties( b, level );
        }
        // Font and color share one Label token, so a change to either one writes both.
        if( !getTickLabelFont().equals( DEFAULT_TICK_LABEL_FONT ) || getTickLabelColor() != DEFAULT_TICK_LABEL_COLOR )
        {
            XMLUtilities.writeLabel( b, level, getTickLabelFont(), getTickLabelColor() );
        }
        if( isInverseOrder() )
            XMLUtilities.writeValueToken( b, level, TOKEN_INVERSE_ORDER, String.valueOf( isInverseOrder() ) );
        return b;
    }

    /**
     * Overwrite this method for child classes to write the sub properties of this child class.
     * 
     * @param printWriter The output print writer.
     * @param level The level.
     */
    protected void saveSubProperties( PrintWriter printWriter, int level )
    {
        // do nothing
    }

    /**
     * @param nod The xml node.
     * @param chart The chart.
     */
    public void readProperties( Element nod, Chart2 chart )
    {
        // A missing or unrecognised position attribute leaves the current position unchanged.
        AxisPosition pos = AxisPosition.getAxisPosition( nod );
        if( pos != null )
        {
            setAxisPosition( pos );
        }
        NodeList list = nod.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ )
        {
            if( list.item( i ) instanceof Element )
            {
                Element elem = (Element)list.item( i );
                if( elem.getNodeName().equals( TOKEN_GRIDLINES_VISIBLE ) )
                {
                    String s = elem.getAttribute( "value" );
                    if( s.length() > 0 )
                        setGridlinesVisible( Boolean.valueOf( s ).booleanValue() );
                }
                else if( elem.getNodeName().equals( TOKEN_GRIDLINES_COLOR ) )
                {
                    // Unlike the marker reader, -1 is not filtered here, so a value of -1 makes
                    // the setter throw.
                    if( elem.getAttribute( "value" ).length() > 0 )
                        setGridlineColor( Integer.parseInt( elem.getAttribute( "value" ) ) );
                }
                else if( elem.getNodeName().equals( TOKEN_AXIS_LINE_COLOR ) )
                {
                    if( elem.getAttribute( "value" ).length() > 0 )
                        setAxisLineColor( Integer.parseInt( elem.getAttribute( "value" ) ) );
                }
                else if( elem.getNodeName().equals( "AxisTitle" ) )
                    title.readProperties( elem, chart );
                else if( elem.getNodeName().equals( "Format" ) )
                {
                    // The format is replaced even when getChartFormat returns null, which clears
                    // any earlier format.
                    tickLabelFormat = ChartXMLUtils.getChartFormat( elem );
                    if( tickLabelFormat != null )
                    {
                        tickLabelFormat.readProperties( elem );
                    }
                }
                else
                {
                    if( elem.getNodeName().equals( "Label" ) )
                    {
                        NodeList l = elem.getChildNodes();
                        Node fontNode = null;
                        for( int k = 0; k < l.getLength() && fontNode == null; k++ )
                        {
                            if( l.item( k ).getNodeType() == Node.ELEMENT_NODE )
                            {
                                fontNode = l.item( k );
                            }
                        }
                        // A Label without child elements carries font and color as attributes;
                        // otherwise its first child element is read as a font description.
                        if( fontNode == null )
                        {// read either Label with font and color attribute
                            NamedNodeMap attributes = elem.getAttributes();
                            for( int ii = 0; ii < attributes.getLength(); ii++ )
                            {
                                Node current = attributes.item( ii );
                                if( current.getNodeName().equals( "font" ) )
                                {
                                    Font f = XMLUtilities.readFont( current.getNodeValue() );
                                    if( f != null )
                                    {
                                        setTickLabelFont( f );
                                    }
                                }
                                else if( current.getNodeName().equals( "color" ) )
                                {
                                    setTickLabelColor( Integer.parseInt( current.getNodeValue() ) );
                                }
                            }
                            // Skips the InverseOrder check below, which cannot match a Label
                            // element anyway.
                            continue;
                        }
                        // or Label with Font subtoken
                        setTickLabelColor( ChartXMLUtils.readFontColorXML2( fontNode.getChildNodes() ) );
                        setTickLabelFont( ChartXMLUtils.readFontXML2( fontNode.getChildNodes() ) );
                    }
                    // Placed inside the else branch so it is only reached for element names not
                    // handled above.
                    if( elem.getNodeName().equals( TOKEN_INVERSE_ORDER ) )
                    {
                        String s = elem.getAttribute( "value" );
                        if( s.length() > 0 )
                            setInverseOrder( Boolean.valueOf( s ).booleanValue() );
                    }
                }
            }
        }
    }

    /**
     * Checks the Axis for any field references used by the title and by markers.
     * 
     * @return List of the referenced formulas. List is empty if none could have been found.
     */
    public List<Object> getReferencedObjects()
    {
        // A plain title and no markers give an empty list, never null.
        List<Object> list = new ArrayList<Object>( 3 );
        if( title != null && title.getTitleFormula() != null )
        {
            list.add( title.getTitleFormula() );
        }
        // Only marker axes contribute marker formulas; the title formula always comes first in the
        // list.
        if( this instanceof MarkerAxis )
            list.addAll( AbstractMarker.getMarkerReferencesIfExist( (MarkerAxis)this ) );
        return list;
    }
}
