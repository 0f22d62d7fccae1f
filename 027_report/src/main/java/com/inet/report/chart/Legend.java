package com.inet.report.chart;

import com.inet.report.ChartUtil;
import com.inet.report.ReportViewerSupport;
import com.inet.report.XmlWriter;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to capsulize the properties of a legend, e.g., color and font and so on.
 * 
 */
public class Legend implements Serializable
{
    /**
     * The default font used to draw the labels.
     */
    public static final Font DEFAULT_FONT = new Font( "SansSerif", 0, 12 );

    /**
     * The default colors used to draw things.
     */
    public static final int DEFAULT_COLOR = 0x0;

    /**
     * The placement of this element.
     */
    private LegendPlacement legendPlacement;

    /**
     * The font of the legend's label.
     */
    private Font legendFont;

    /**
     * The color of the legend's label.
     */
    private int legendColor;

    /**
     * The color of the legend background.
     */
    private int backgroundColor = -1;

    /**
     * The color of the legend border.
     */
    private int outlineColor;

    /**
     * The style of the legend border.
     */
    private int outlineStyle;

    /**
     * The border width.
     */
    private int outlineWidth;

    /**
     * All known placements.
     */
    private final static LegendPlacement[] placements = { LegendPlacement.NONE, LegendPlacement.RIGHT, LegendPlacement.BOTTOM,
            LegendPlacement.LEFT };

    /**
     * The token used to identify the legend of a chart.
     */
    public final static String TOKEN_LEGEND = "Legend";

    /**
     * Creates a new instance with default values.
     */
    public Legend()
    {
        // These defaults are the values that saveProperties leaves out of the XML. Changing one
        // here needs the matching check there to change as well, or saved files read back
        // differently.
        legendPlacement = LegendPlacement.RIGHT;
        legendFont = DEFAULT_FONT;
        legendColor = DEFAULT_COLOR;
        outlineColor = DEFAULT_COLOR;
        outlineStyle = 1;
        outlineWidth = 1;
    }

    /**
     * Returns the currently used legend placement.
     * 
     * @return The currently used legend placement.
     */
    public LegendPlacement getLegendPlacement()
    {
        return legendPlacement;
    }

    /**
     * Sets the legend's placement.
     * 
     * @param legendPlacement The legend's placement.
     */
    public void setLegendPlacement( final LegendPlacement legendPlacement )
    {
        if( legendPlacement == null )
        {
            throw ChartUtil.nullParameterError( "legendPlacement" );
        }

        this.legendPlacement = legendPlacement;
    }

    /**
     * Returns the label's font.
     * 
     * @return The label's font.
     */
    public Font getLegendFont()
    {
        return legendFont;
    }

    /**
     * Sets the label's font.
     * 
     * @param legendFont The label's font.
     */
    public void setLegendFont( final Font legendFont )
    {
        if( legendFont == null )
        {
            throw ChartUtil.nullParameterError( "legendFont" );
        }

        this.legendFont = legendFont;
    }

    /**
     * Returns the legend's color.
     * 
     * @return The legend's color.
     */
    public int getLegendColor()
    {
        return legendColor;
    }

    /**
     * Sets the legend's color. The value -1 is rejected.
     * 
     * @param legendColor The legend's color.
     */
    public void setLegendColor( final int legendColor )
    {
        if( legendColor == -1 )
        {
            throw ChartUtil.noColorError( "legendColor" );
        }

        this.legendColor = legendColor;
    }

    /**
     * Returns the background color.
     * 
     * @return The background color.
     */
    public int getBackgroundColor()
    {
        // -1 means no background. It is the initial value, it is not written on save and it is
        // skipped on read.
        return backgroundColor;
    }

    /**
     * Sets the legend background's color.
     * 
     * @param backgroundColor The background's color.
     */
    public void setBackgroundColor( final int backgroundColor )
    {
        // Any value is accepted here, including -1.
        this.backgroundColor = backgroundColor;
    }

    /**
     * Returns the outline's color.
     * 
     * @return The outline's color.
     */
    public int getOutlineColor()
    {
        return outlineColor;
    }

    /**
     * Sets the outline's color.
     * 
     * @param outlineColor The outline's color.
     */
    public void setOutlineColor( final int outlineColor )
    {
        this.outlineColor = outlineColor;
    }

    /**
     * Returns the outline's style.
     * 
     * @return The outline's style.
     */
    public int getOutlineStyle()
    {
        return outlineStyle;
    }

    /**
     * Sets the outline's style.
     * 
     * @param outLineStyle The outlines style.
     */
    public void setOutlineStyle( final int outLineStyle )
    {
        ReportViewerSupport.checkLineStyle( outLineStyle );
        this.outlineStyle = outLineStyle;
    }

    /**
     * Returns the outline's width.
     * 
     * @return The outline's width.
     */
    public int getOutlineWidth()
    {
        return outlineWidth;
    }

    /**
     * Sets the outline's width.
     * 
     * @param outlineWidth The new width.
     * @exception IllegalArgumentException if the parameter <code>outlineWidth</code> is smaller
     *                than 1.
     */
    public void setOutlineWidth( final int outlineWidth )
    {
        // Widths below 1 are rejected. readProperties clamps such values to 1 instead of throwing.
        if( outlineWidth < 1 )
        {
            throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." );
        }
        this.outlineWidth = outlineWidth;
    }

    /**
     * Writes the properties of this class into the given buffer.
     * 
     * @param writer The writer used to create the printout.
     * @param indent The indentation.
     */
    public void saveProperties( final PrintWriter writer, final int indent )
    {
        final String spaces = XmlWriter.indent( indent );
        final StringBuffer buffer;

        // The sub-elements are collected first, so the Legend element is written only when
        // something differs from the defaults.
        buffer = new StringBuffer();

        // Collect the sub elements which differ from the defaults.
        if( !getLegendFont().equals( DEFAULT_FONT ) || getLegendColor() != DEFAULT_COLOR )
        {
            ChartXmlWriter.appendLabel( buffer, indent + 1, getLegendFont(), getLegendColor() );
        }

        // The constructor defaults are color 0, style 1 and width 1.
        if( getOutlineColor() != DEFAULT_COLOR || getOutlineStyle() != 1 || getOutlineWidth() != 1 )
        {
            ChartXmlWriter.appendOutline( buffer, null, indent + 1, getOutlineColor(), getOutlineStyle(), getOutlineWidth() );
        }

        // -1 marks an unset background, so that value is never written.
        if( getBackgroundColor() != -1 )
        {
            ChartXmlWriter.appendElement( buffer, indent + 1, "Background", "color", String.valueOf( getBackgroundColor() ) );
        }

        // An all-default legend writes nothing, and reading then keeps the constructor defaults.
        // For example, placement RIGHT with the default font, colors and outline yields no output.
        if( !getLegendPlacement().equals( LegendPlacement.RIGHT ) || buffer.length() > 0 )
        {
            // toXmlAttribute ends with a space, which gives a start tag like <Legend
            // placement="LegendPlacement.BOTTOM" >.
            ChartXmlWriter.writeElement( writer, spaces, Legend.TOKEN_LEGEND, getLegendPlacement().toXmlAttribute(), false );

            if( buffer.length() > 0 )
            {
                writer.print( buffer.toString() );
            }

            // The end tag is written even when only the placement differs, so this element is
            // never self-closing.
            ChartXmlWriter.writeElement( writer, spaces, Legend.TOKEN_LEGEND, null, true );
        }
    }

    /**
     * Reads the properties of this class from the given XML element.
     * 
     * @param element the elements properties in the XML file.
     */
    public void readProperties( final Element element )
    {
        final NamedNodeMap legendAttributes;
        final NodeList subElements;

        int i;

        // read the properties
        legendAttributes = element.getAttributes();
        // Only the placement attribute is read here; other attributes on the element are ignored.
        for( i = 0; i < legendAttributes.getLength(); i++ )
        {
            final Node attribute = legendAttributes.item( i );

            if( attribute.getNodeName().equals( "placement" ) && ( attribute.getNodeValue() != null ) )
            {
                // NONE is set first, so an unrecognized placement value hides the legend instead
                // of keeping the previous placement.
                setLegendPlacement( LegendPlacement.NONE );

                for( int j = 0; j < placements.length; j++ )
                {
                    // Matching uses the labels returned by toString, which are the same values
                    // that toXmlAttribute writes.
                    if( placements[j].toString().equals( attribute.getNodeValue() ) )
                    {
                        setLegendPlacement( placements[j] );

                        break;
                    }
                }
            }
        }

        // read the sub elements
        subElements = element.getChildNodes();
        // getChildNodes also returns whitespace text and comments. Only Element children are
        // processed.
        for( i = 0; i < subElements.getLength(); i++ )
        {
            if( subElements.item( i ) instanceof Element )
            {
                final Element subElement = (Element)subElements.item( i );

                if( subElement.getNodeName().equals( "Background" ) )
                {
                    int value;

                    // An empty or missing color attribute leaves the background unchanged.
                    if( subElement.getAttribute( "color" ).length() > 0 )
                    {
                        value = Integer.parseInt( subElement.getAttribute( "color" ) );

                        if( value != -1 )
                        {
                            setBackgroundColor( value );
                        }
                    }
                }
                else if( subElement.getNodeName().equals( "Outline" ) )
                {
                    final NamedNodeMap outlineAttributes;

                    outlineAttributes = subElement.getAttributes();
                    for( int k = 0; k < outlineAttributes.getLength(); k++ )
                    {
                        final Node outlineAttribute = outlineAttributes.item( k );

                        if( outlineAttribute.getNodeName().equals( "color" ) )
                        {
                            // Unlike the label color, -1 is passed through here because
                            // setOutlineColor accepts any value.
                            setOutlineColor( Integer.parseInt( outlineAttribute.getNodeValue() ) );
                        }
                        else if( outlineAttribute.getNodeName().equals( "style" ) )
                        {
                            final int style;

                            // A non-numeric style throws NumberFormatException. Only the styles 0
                            // to 4 are kept as read.
                            style = Integer.parseInt( outlineAttribute.getNodeValue() );
                            // unknown styles fall back to style 1
                            if( ( style != 0 ) && ( style != 3 )
                                    && ( style != 4 ) && ( style != 2 )
                                    && ( style != 1 ) )
                            {
                                setOutlineStyle( 1 );
                            }
                            else
                            {
                                setOutlineStyle( style );
                            }
                        }
                        else if( outlineAttribute.getNodeName().equals( "width" ) )
                        {
                            final int width = Integer.parseInt( outlineAttribute.getNodeValue() );
                            // Values below 1 are clamped to 1 because setOutlineWidth would throw
                            // for them.
                            if( width < 1 )
                            {
                                setOutlineWidth( 1 );
                            }
                            else
                            {
                                setOutlineWidth( width );
                            }
                        }
                    }
                }
                else if( subElement.getNodeName().equals( "Label" ) )
                {
                    final NamedNodeMap labelAttributes;

                    labelAttributes = subElement.getAttributes();

                    for( int j = 0; j < labelAttributes.getLength(); j++ )
                    {
                        final Node labelAttribute = labelAttributes.item( j );

                        if( labelAttribute.getNodeName().equals( "font" ) )
                        {
                            final Font font;

                            // The font is applied only when decode yields one.
                            if( ( font = Font.decode( labelAttribute.getNodeValue() ) ) != null )
                            {
                                setLegendFont( font );
                            }
                        }
                        else if( labelAttribute.getNodeName().equals( "color" ) )
                        {
                            final int color = Integer.parseInt( labelAttribute.getNodeValue() );
                            // -1 is skipped because setLegendColor rejects it.
                            if( color != -1 )
                            {
                                setLegendColor( color );
                            }
                        }
                    }
                }
            }
            else
            {
                // Non-element children are skipped; every case here only breaks.
                final Node node = subElements.item( i );

                switch( node.getNodeType() )
                {
                    case Node.ATTRIBUTE_NODE:
                    case Node.CDATA_SECTION_NODE:
                    case Node.COMMENT_NODE:
                    case Node.DOCUMENT_FRAGMENT_NODE:
                    case Node.ELEMENT_NODE:
                    case Node.ENTITY_NODE:
                    case Node.ENTITY_REFERENCE_NODE:
                    case Node.NOTATION_NODE:
                    case Node.PROCESSING_INSTRUCTION_NODE:
                    case Node.TEXT_NODE:
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
