package com.inet.report.chart;

import com.inet.report.BaseUtils;
import com.inet.report.ChartHelper;
import com.inet.report.ChartXmlHelper;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class for legend configuration of a chart.
 */
public class Legend implements Serializable
{
    /**
     * The default font to be used for the legend label.
     */
    public static final Font  DEFAULT_FONT                  = new Font( "SansSerif", Font.PLAIN, 12 );

    /**
     * The default color to be used for the legend label.
     */
    public static final int   DEFAULT_LABEL_COLOR           = 0;

    /**
     * The default color to be used for the legend outline.
     */
    public static final int   DEFAULT_LEGEND_OUTLINE_COLOR  = 0;

    private LegendPlacement   placement;

    private Font              font;

    private int               legendColor;

    /**
     * -1 means no background color and is the only color that may be -1 here; it is also omitted
     * on save.
     */
    private int               backColor                     = -1;

    private int               outlineColor;

    private int               outlineStyle;

    private int               outlineWidth;

    private boolean           drawOutline;

    /**
     * Lookup table used when reading the placement attribute; values not listed here become NONE.
     */
    private static final LegendPlacement placements[]               = new LegendPlacement[] { //
                                                                      LegendPlacement.NONE, //
                                                                      LegendPlacement.RIGHT, //
                                                                      LegendPlacement.BOTTOM, //
                                                                      LegendPlacement.LEFT, //
                                                                    };
    /** The legend definition token value. */
    public static final String TOKEN_LEGEND                 = "Legend";

    /** Default constructor. */
    public Legend( )
    {
        placement = LegendPlacement.RIGHT;
        font = DEFAULT_FONT;
        legendColor = DEFAULT_LABEL_COLOR;
        outlineColor = DEFAULT_LEGEND_OUTLINE_COLOR;
        // Defaults of style 1 and width 20 are also the values saveProperties treats as not to be
        // written.
        outlineStyle = 1;
        outlineWidth = 20;
        drawOutline = true;
    }

    /**
     * Check if the outline of the chart should be drawn.
     * 
     * @return true of the outline should be drawn.
     */
    public boolean isDrawOutline( )
    {
        return drawOutline;
    }

    /**
     * Define if the outline of the chart should be drawn.
     * 
     * @param drawOutline true if the outline should be drawn.
     */
    public void setDrawOutline( boolean drawOutline )
    {
        this.drawOutline = drawOutline;
    }

    /**
     * Retrieves the legend position.
     * 
     * @return Legend position (left,right,bottom or none).
     */
    public LegendPlacement getLegendPlacement( )
    {
        return placement;
    }

    /**
     * Defines the legend position.
     * 
     * @param placement specifies the legend position (left, right, bottom or none).
     */
    public void setLegendPlacement( LegendPlacement placement )
    {
        if( placement == null )
        {
            throw ChartHelper.nullParameterException( "legendPlacement" );
        }
        this.placement = placement;
    }

    /**
     * Retrieves the text font which is used to paint the legend itself.
     * 
     * @return The text font.
     */
    public Font getLegendFont( )
    {
        return font;
    }

    /**
     * Defines the text font which will be used for the legend text.
     * 
     * @param font specifies the text font.
     */
    public void setLegendFont( Font font )
    {
        if( font == null )
        {
            throw ChartHelper.nullParameterException( "legendFont" );
        }
        this.font = font;
    }

    /**
     * Retrieves the color value which is used to paint the legend text.
     * 
     * @return A decimal value that represents the color.
     */
    public int getLegendColor( )
    {
        return legendColor;
    }

    /**
     * Defines the color which should be used to paint the legend text.
     * 
     * @param color specifies the color.
     */
    public void setLegendColor( int color )
    {
        if( color == -1 )
        {
            throw ChartHelper.noColorException( "legendColor" );
        }
        this.legendColor = color;
    }

    /**
     * Retrieves the color value which is used to paint the legend background.
     * 
     * @return A decimal value that represents the color.
     */
    public int getBackColor( )
    {
        return backColor;
    }

    /**
     * Defines the color which should be used to paint the legend background.
     * 
     * @param color specifies the color.
     */
    public void setBackColor( int color )
    {
        this.backColor = color;
    }

    /**
     * Retrieves the color value which is used to paint the legend outline.
     * 
     * @return A decimal value that represents the color.
     */
    public int getOutlineColor( )
    {
        return outlineColor;
    }

    /**
     * Defines the color which should be used to paint the legend outline.
     * 
     * @param color specifies the color.
     */
    public void setOutlineColor( int color )
    {
        if( color == -1 )
        {
            throw ChartHelper.noColorException( "outlineColor" );
        }
        this.outlineColor = color;
    }

    /**
     * Retrieves the style which is used to paint the legend outline.
     */
    public int getOutlineStyle( )
    {
        return this.outlineStyle;
    }

    /**
     * Defines the style which should be used to paint the legend outline.
     * 
     * @param style the outline style.
     */
    public void setOutlineStyle( int style )
    {
        ChartHelper.checkLineStyle( style );
        this.outlineStyle = style;
    }

    /**
     * get the width of the outline.
     */
    public int getOutlineWidth( )
    {
        return this.outlineWidth;
    }

    /**
     * Defines the width of the outline.
     */
    public void setOutlineWidth( int width )
    {
        // Width must be at least 1.
        if( width < 1 )
        {
            throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." );
        }
        this.outlineWidth = width;
    }

    /**
     * Saves the chart settings to the specified.
     * 
     * Exports the chart layout properties to the specified output stream.
     * 
     * The output is written as so called chart layout segment, which is a block of formatted text containing specified group. In the exported text a segment with the
     * specified group name and tag is displayed.
     * 
     * 
     * @param stream output stream to export to.
     * @param indentLevel represents how much the output should be indented.
     */
    public void saveProperties( PrintWriter stream, int indentLevel )
    {
        String indent = BaseUtils.getIndent( indentLevel );
        // Inner elements are written one level deeper than the Legend tag.
        indentLevel++ ;

        // only values that differ from the defaults are written
        StringBuffer innerBuffer = new StringBuffer( );
        if( !getLegendFont( ).equals( Legend.DEFAULT_FONT ) || getLegendColor( ) != Legend.DEFAULT_LABEL_COLOR )
        {
            ChartXmlUtils.appendLabel( innerBuffer, indentLevel, getLegendFont( ), getLegendColor( ) );
        }
        if( getOutlineColor( ) != Legend.DEFAULT_LEGEND_OUTLINE_COLOR || getOutlineStyle( ) != 1 || getOutlineWidth( ) != 20 )
        {
            ChartXmlUtils.appendOutline( innerBuffer, null, indentLevel, getOutlineColor( ), getOutlineStyle( ), getOutlineWidth( ) );
        }
        if( getBackColor( ) != -1 )
        {
            ChartXmlUtils.appendElementWithAttribute( innerBuffer, indentLevel, "Background", "color", String.valueOf( getBackColor( ) ) );
        }
        if( !isDrawOutline( ) )
        {
            ChartXmlUtils.appendValueElement( innerBuffer, indentLevel, "DrawOutline", String.valueOf( isDrawOutline( ) ) );
        }
        // Nothing is written when placement is RIGHT and all other values are defaults, so a
        // reader keeps its defaults.
        if( !getLegendPlacement( ).equals( LegendPlacement.RIGHT ) || innerBuffer.length( ) > 0 )
        {
            ChartXmlUtils.writeTag( stream, indent, TOKEN_LEGEND, getLegendPlacement( ).toAttributeString( ), false );
            if( innerBuffer.length( ) > 0 )
            {
                stream.print( innerBuffer.toString( ) );
            }
            ChartXmlUtils.writeTag( stream, indent, TOKEN_LEGEND, null, true );
        }
    }

    /**
     * Loads the properties of this chart from the specified source. Sources are xml-elements.
     */
    public void readProperties( Element xmlElement )
    {
        NamedNodeMap attributes = xmlElement.getAttributes( );
        for( int a = 0; a < attributes.getLength( ); a++ )
        {
            Node item = attributes.item( a );
            if( item.getNodeName( ).equals( "placement" ) && item.getNodeValue( ) != null )
            {
                // Resets to NONE first, so an unknown placement string hides the legend.
                setLegendPlacement( LegendPlacement.NONE );
                for( int i = 0; i < placements.length; i++ )
                {
                    if( placements[i].toString( ).equals( item.getNodeValue( ) ) )
                    {
                        setLegendPlacement( placements[i] );
                        break;
                    }
                }
            }
        }

        // Shared scratch value for the integer attributes parsed below.
        int value;
        NodeList nodeList = xmlElement.getChildNodes( );
        for( int i = 0; i < nodeList.getLength( ); i++ )
        {
            if( nodeList.item( i ) instanceof Element )
            {
                Element child = (Element)nodeList.item( i );
                if( child.getNodeName( ).equals( "Background" ) )
                {
                    if( child.getAttribute( "color" ).length( ) > 0 )
                    {
                        value = Integer.parseInt( child.getAttribute( "color" ) );
                        if( value != -1 )
                        {
                            setBackColor( value );
                        }
                    }
                }
                else if( child.getNodeName( ).equals( "Outline" ) )
                {
                    NamedNodeMap outlineAttrs = child.getAttributes( );
                    for( int j = 0; j < outlineAttrs.getLength( ); j++ )
                    {
                        Node attr = outlineAttrs.item( j );
                        if( attr.getNodeName( ).equals( "color" ) )
                        {
                            // Parsed without the -1 check used elsewhere, so -1 here throws from
                            // setOutlineColor.
                            setOutlineColor( Integer.parseInt( attr.getNodeValue( ) ) );
                        }
                        else if( attr.getNodeName( ).equals( "style" ) )
                        {
                            value = Integer.parseInt( attr.getNodeValue( ) );
                            // unknown styles fall back to style 1
                            if( value == 0 || value == 3 || value == 4 || value == 1 )
                            {
                                setOutlineStyle( value );
                            }
                            else
                            {
                                setOutlineStyle( 1 );
                            }
                        }
                        else if( attr.getNodeName( ).equals( "width" ) )
                        {
                            value = Integer.parseInt( attr.getNodeValue( ) );
                            // Widths below 1 fall back to the default 20 instead of throwing.
                            if( value < 1 )
                            {
                                setOutlineWidth( 20 );
                            }
                            else
                            {
                                setOutlineWidth( value );
                            }
                        }
                    }
                }
                else if( child.getNodeName( ).equals( "Label" ) )
                {
                    NodeList childElements = child.getChildNodes( );
                    Node fontNode = null;
                    for( int k = 0; k < childElements.getLength( ) && fontNode == null; k++ )
                    {
                        if( childElements.item( k ).getNodeType( ) == Node.ELEMENT_NODE )
                        {
                            fontNode = childElements.item( k );
                        }
                    }
                    // Mirrors ChartTitle: a child element selects the font-element format, otherwise
                    // font and color attributes are read.
                    if( fontNode != null )
                    {
                        setLegendColor( ChartXmlHelper.readFontColor( fontNode.getChildNodes( ) ) );
                        setLegendFont( ChartXmlHelper.readFont( fontNode.getChildNodes( ) ) );
                    }
                    else
                    {
                        NamedNodeMap attributes2 = child.getAttributes( );
                        for( int a = 0; a < attributes2.getLength( ); a++ )
                        {
                            Node attr = attributes2.item( a );
                            if( attr.getNodeName( ).equals( "font" ) )
                            {
                                Font font = ChartXmlUtils.parseFont( attr.getNodeValue( ) );
                                if( font != null )
                                {
                                    setLegendFont( font );
                                }
                            }
                            else if( attr.getNodeName( ).equals( "color" ) )
                            {
                                value = Integer.parseInt( attr.getNodeValue( ) );
                                if( value != -1 )
                                {
                                    setLegendColor( value );
                                }
                            }
                        }
                    }
                }
                else if( child.getNodeName( ).equals( "DrawOutline" ) )
                {
                    String tmpAttr = child.getAttribute( "value" );
                    if( tmpAttr.length( ) > 0 )
                    {
                        // Boolean.valueOf makes any value other than "true", ignoring case, mean
                        // false.
                        setDrawOutline( Boolean.valueOf( tmpAttr ) );
                    }
                }
            }
        }
    }
}
