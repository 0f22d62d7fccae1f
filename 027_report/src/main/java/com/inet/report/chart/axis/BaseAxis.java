package com.inet.report.chart.axis;

import com.inet.report.ChartUtil;
import com.inet.report.RDC;
import com.inet.report.XmlWriter;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartWriter;
import com.inet.report.chart.format.ChartFormat;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base properties of an axis.
 */
public class BaseAxis implements Serializable {

    /**
     * The default tick unit color
     */
    public static final int DEFAULT_TICK_UNIT_COLOR = 0;
    /**
     * The default tick unit font
     */
    public static final Font DEFAULT_TICK_UNIT_FONT = new Font( "SansSerif", Font.BOLD, 12 );
    /**
     * The default gridline color
     */
    public static final int DEFAULT_GRIDLINE_COLOR = RDC.toCcColor( Color.lightGray );
    /**
     * Default color for the Axis lines
     */
    public static final int DEFAULT_AXIS_LINE_COLOR = RDC.toCcColor( Color.gray );
    /**
     * Default title for an axis
     */
    public static final ChartTitle DEFAULT_TITLE = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );

    /**
     * Element names that callers pass to saveProperties as the token for each kind of axis.
     */
    public static final String TOKEN_CATEGORY_AXIS = "CategoryAxis";
    public static final String TOKEN_SERIES_AXIS = "SeriesAxis";
    public static final String TOKEN_DATA_AXIS = "DataAxis";

    /**
     * The shared DEFAULT_TITLE instance is the starting title; readProperties replaces it with an
     * own instance before reading an AxisTitle into it.
     */
    private ChartTitle title = DEFAULT_TITLE;
    private int tickUnitColor = DEFAULT_TICK_UNIT_COLOR;
    private Font tickUnitFont = DEFAULT_TICK_UNIT_FONT;
    private boolean gridlinesVisible = true;
    private int gridlineColor = DEFAULT_GRIDLINE_COLOR;
    private int axisLineColor = DEFAULT_AXIS_LINE_COLOR;
    private boolean inverseOrder = false;

    private AxisPosition axisPosition = AxisPosition.ON_MIN;

    private ChartFormat tickUnitFormat;

    /**
     * Constructor
     */
    public BaseAxis() {
        // default values
    }

    /**
     * @return true - the gridline is visible
     */
    public boolean isGridlinesVisible() {
        return gridlinesVisible;
    }

    /**
     * @param gridlineVisible true to visible gridline
     */
    public void setGridlinesVisible( boolean gridlineVisible ) {
        this.gridlinesVisible = gridlineVisible;
    }

    /**
     * @return the gridlineColor
     */
    public int getGridlineColor() {
        return gridlineColor;
    }

    /**
     * @param color the gridline color
     */
    public void setGridlineColor( int color ) {
        this.gridlineColor = color;
    }

    /**
     * @return the axisLineColor
     */
    public int getAxisLineColor() {
        return axisLineColor;
    }

    /**
     * Gets if the order of the axis is inverted, i.e. if for/ascending false. <code>
     * 0----10----20----30----
     * ----30----20----10----0
     * </code>
     * 
     * @return true - displaying the ordering as for/ascending true otherwise false
     */
    public boolean isInverseOrder() {
        return inverseOrder;
    }

    /**
     * Sets if the order of the axis is inverted, i.e. behaves like for/ascending false. <code>
     * 0----10----20----30----
     * ----30----20----10----0
     * </code>
     * 
     * @param inverseOrder true to invert the ordering as for/ascending true otherwise false.
     */
    public void setInverseOrder( boolean inverseOrder ) {
        this.inverseOrder = inverseOrder;
    }

    /**
     * Set the axis line color.
     * 
     * @param axisLineColor The axisLineColor to set.
     */
    public void setAxisLineColor( int axisLineColor ) {
        this.axisLineColor = axisLineColor;
    }

    /**
     * Returns the title of the axis
     * 
     * @return the title
     */
    public ChartTitle getTitle() {
        return title;
    }

    /**
     * @param chartTitle the title to set
     */
    public void setTitle( ChartTitle chartTitle ) {
        if( chartTitle == null ) {
            throw ChartUtil.nullParameterException( "title" );
        }
        this.title = chartTitle;
    }

    /**
     * @return the tickUnitFont
     */
    public Font getTickUnitFont() {
        return tickUnitFont;
    }

    /**
     * @param tickUnitFont the tickUnitFont to set
     */
    public void setTickUnitFont( Font tickUnitFont ) {
        if( tickUnitFont == null ) {
            throw ChartUtil.nullParameterException( "tickUnitFont" );
        }
        this.tickUnitFont = tickUnitFont;
    }

    /**
     * @return the color
     */
    public int getTickUnitColor() {
        return tickUnitColor;
    }

    /**
     * @param color the color to set
     */
    public void setTickUnitColor( int color ) {
        if( color == -1 ) {
            throw ChartUtil.invalidColorException( "tickUnitColor" );
        }
        this.tickUnitColor = color;
    }

    /**
     * @return the tickUnitFormat, null If the format is not set
     */
    public ChartFormat getTickUnitFormat() {
        return tickUnitFormat;
    }

    /**
     * Sets the tick format. {@link #validateFormat(ChartFormat)} validates the given format before it is set.
     * 
     * @param format the tickUnitFormat to set
     */
    public void setTickUnitFormat( ChartFormat format ) {
        // Validation runs before assignment, so a rejected format leaves the old format in place.
        validateFormat( format );
        this.tickUnitFormat = format;
    }

    /**
     * Validates if the format is supported. This implementation supports no format.
     * 
     * @param format The format to validate
     * @throws IllegalArgumentException if the format is an unsupported format
     */
    protected void validateFormat( ChartFormat format ) {
        throw new IllegalArgumentException( "This axis don't supports the format properties." );
    }

    /**
     * @return the axisPosition
     */
    public AxisPosition getAxisPosition() {
        return axisPosition;
    }

    /**
     * @param axisPosition the axisPosition to set
     */
    public void setAxisPosition( AxisPosition axisPosition ) {
        if( axisPosition == null ) {
            throw ChartUtil.nullParameterException( "axis position" );
        }
        this.axisPosition = axisPosition;
    }

    /**
     * Copies all properties to the given axis
     * 
     * @param axis
     */
    public void copyTo( BaseAxis axis ) {
        axis.setAxisLineColor( getAxisLineColor() );
        axis.setGridlineColor( getGridlineColor() );
        axis.setGridlinesVisible( isGridlinesVisible() );
        axis.setInverseOrder( isInverseOrder() );
        axis.setAxisPosition( getAxisPosition() );
        axis.setTickUnitColor( getTickUnitColor() );
        axis.setTickUnitFont( getTickUnitFont() );
        // Title is set last; setTitle and setTickUnitFont throw on null, but the getters here
        // never return null.
        axis.setTitle( getTitle() );
    }

    /**
     * Saves the properties of to the printwriter
     * 
     * @param writer
     * @param ind the indentation index
     * @param token the xml token
     */
    public void saveProperties( PrintWriter writer, int ind, String token ) {
        final String indent = XmlWriter.getIndent( ind );
        ind++;

        StringBuffer extraProps = formatProperties( ind );
        ChartWriter.writeElement( writer, indent, token, getAxisPosition().toAttributeString(), false );
        if( extraProps.length() > 0 ) {
            writer.print( extraProps.toString() );
        }
        // Subclass content is written inside the element, after the base properties, before the
        // close tag.
        saveExtraProperties( writer, ind );

        ChartWriter.writeElement( writer, indent, token, null, true );
    }

    /**
     * Returns a Cyber Chart specific XML string with properties of the axis, which are not the default values
     * 
     * @param ind the indenting index
     * @return XML string with properties, otherwise the length of the {@link StringBuffer} is zero
     */
    protected StringBuffer formatProperties( int ind ) {
        StringBuffer extraProps = new StringBuffer();
        // Gridlines default to visible, so only the false value is written.
        if( !isGridlinesVisible() ) {
            ChartWriter.appendProperty( extraProps, ind, "GridlinesVisible", String.valueOf( isGridlinesVisible() ) );
        }
        if( getGridlineColor() != DEFAULT_GRIDLINE_COLOR ) {
            ChartWriter.appendProperty( extraProps, ind, "GridlineColor", String.valueOf( getGridlineColor() ) );
        }
        if( getAxisLineColor() != DEFAULT_AXIS_LINE_COLOR ) {
            ChartWriter.appendProperty( extraProps, ind, "AxisLineColor", String.valueOf( getAxisLineColor() ) );
        }
        // The title decides for itself whether it differs from DEFAULT_TITLE and writes its own
        // AxisTitle entry.
        if( !title.isEqualToDefault( DEFAULT_TITLE ) ) {
            title.saveProperties( extraProps, "AxisTitle", ind );
        }
        // Font and color share one entry, so a change to either writes both.
        if( !getTickUnitFont().equals( DEFAULT_TICK_UNIT_FONT ) || getTickUnitColor() != DEFAULT_TICK_UNIT_COLOR ) {
            ChartWriter.appendFont( extraProps, ind, getTickUnitFont(), getTickUnitColor() );
        }
        if( isInverseOrder() ) {
            ChartWriter.appendProperty( extraProps, ind, "InverseOrder", String.valueOf( isInverseOrder() ) );
        }
        return extraProps;
    }

    /**
     * This methode collect the extra properties, which are not in the base class {@link BaseAxis}
     * 
     * @param writer
     * @param ind the indentation index
     */
    protected void saveExtraProperties( PrintWriter writer, int ind ) {
        // has no extra properties
    }

    /**
     * Reads the properties from the element
     * 
     * @param element
     */
    public void readProperties( Element element ) {
        // The position comes from the attribute of the axis element itself; an unknown value
        // leaves the current position.
        AxisPosition pos = AxisPosition.getAxisPosition( element );
        if( pos != null ) {
            setAxisPosition( pos );
        }
        NodeList list = element.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( !(list.item( i ) instanceof Element) ) {
                continue;
            }
            // From here on the parameter refers to the child element; the child list was taken
            // beforehand.
            element = (Element)list.item( i );
            if( element.getNodeName().equals( "GridlinesVisible" ) ) {
                String value = element.getAttribute( "value" );
                if( value.length() > 0 ) {
                    // Boolean.valueOf treats any text other than "true" (in any case) as false.
                    setGridlinesVisible( Boolean.valueOf( value ).booleanValue() );
                }
            } else if( element.getNodeName().equals( "GridlineColor" ) ) {
                if( element.getAttribute( "value" ).length() > 0 ) {
                    setGridlineColor( Integer.parseInt( element.getAttribute( "value" ) ) );
                }
            } else if( element.getNodeName().equals( "AxisLineColor" ) ) {
                if( element.getAttribute( "value" ).length() > 0 ) {
                    setAxisLineColor( Integer.parseInt( element.getAttribute( "value" ) ) );
                }
            } else if( element.getNodeName().equals( "AxisTitle" ) ) {
                if( title == DEFAULT_TITLE ) {
                    title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
                }
                title.readProperties( element );
            } else if( element.getNodeName().equals( "Label" ) ) {
                NamedNodeMap attributes = element.getAttributes();
                for( int j = 0; j < attributes.getLength(); j++ ) {
                    Node attrNode = attributes.item( j );
                    if( attrNode.getNodeName().equals( "font" ) ) {
                        // Attributes are scanned by name, so their order in the file does not
                        // matter.
                        Font font = Font.decode( attrNode.getNodeValue() );
                        if( font != null ) {
                            setTickUnitFont( font );
                        }
                    } else if( attrNode.getNodeName().equals( "color" ) ) {
                        // A color of -1 in the file makes setTickUnitColor throw, unlike the
                        // marker reader, which skips it.
                        setTickUnitColor( Integer.parseInt( attrNode.getNodeValue() ) );
                    }
                }
            } else if( element.getNodeName().equals( "InverseOrder" ) ) {
                String value = element.getAttribute( "value" );
                if( value.length() > 0 ) {
                    setInverseOrder( Boolean.valueOf( value ).booleanValue() );
                }
            }
        }
    }

}
