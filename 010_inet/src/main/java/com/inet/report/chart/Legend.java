package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.ChartElementHelper;
import com.inet.report.ChartHelper;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class allow to modifiy the legend of a chart.
 */
@PublicApi
public class Legend implements Serializable
{
    /**
     * The default font for the legend label.
     */
    public static final Font DEFAULT_FONT = new Font( "SansSerif", Font.PLAIN, 12 );
    /**
     * The default color for the label, black.
     */
    public static final int DEFAULT_LABEL_COLOR = 0;

    /**
     * The default line color for the outline, black.
     */
    public static final int DEFAULT_LEGEND_OUTLINE_COLOR = 0;

    private LegendPlacement legendPlacement;

    private Font legendFont;
    private int legendColor;
    /**
     * -1 means no background color, and saveProperties writes a Background element only for other
     * values.
     */
    private int backColor = -1;
    private int outlineColor;
    private int outlineStyle;
    private int outlineWidth;
    private boolean drawOutline;

    /**
     * Lookup table for reading the placement attribute, matched against each constant's toString
     * value.
     */
    private static final LegendPlacement[] PLACEMENTS = new LegendPlacement[]{
        LegendPlacement.NONE,
        LegendPlacement.RIGHT, LegendPlacement.BOTTOM, LegendPlacement.LEFT };
    /**
     * The token for the chart.
     */
    public static final String TOKEN_LEGEND = "Legend";

    public Legend()
    {
        // set defaults
        legendPlacement = LegendPlacement.RIGHT;
        legendFont = DEFAULT_FONT;
        legendColor = DEFAULT_LABEL_COLOR;
        outlineColor = DEFAULT_LEGEND_OUTLINE_COLOR;
        // Style 1 and width 20 are the defaults that saveProperties compares against to skip
        // writing the outline.
        outlineStyle = 1;
        outlineWidth = 20;
        drawOutline = true;
    }

    /**
     * Indicates whether the outline of the legend should be drawn.
     * 
     * @return <code>true</code>, if the outline should be drawn,
     *         otherwise <code>false</code>.
     */
    public boolean isDrawOutline()
    {
        return drawOutline;
    }

    /**
     * Sets whether or not the outline should be drawn.
     * 
     * @param drawOutline
     *            <code>true</code>, if the outline of the legend should
     *            be drawn.
     */
    public void setDrawOutline( boolean drawOutline )
    {
        this.drawOutline = drawOutline;
    }

    /**
     * Get the placement of the legend.
     * 
     * @return the placement of the legend.
     */
    public LegendPlacement getLegendPlacement()
    {
        return legendPlacement;
    }

    /**
     * Set the placement of the legend.
     * 
     * @param legendPlacement
     *            the placement of the legend.
     * @throws IllegalArgumentException
     *             if the legendPlacement is null.
     */
    public void setLegendPlacement( LegendPlacement legendPlacement )
    {
        if( legendPlacement == null )
        {
            throw ChartHelper.nullParameterError( "legendPlacement" );
        }
        this.legendPlacement = legendPlacement;
    }

    /**
     * Get the font for the legend label.
     * 
     * @return the font for the legend lable
     */
    public Font getLegendFont()
    {
        return legendFont;
    }

    /**
     * Set the font for the legend label.
     * 
     * @param legendFont
     *            the font for the legend label
     * @throws IllegalArgumentException
     *             if the legendFont is null.
     */
    public void setLegendFont( Font legendFont )
    {
        if( legendFont == null )
        {
            throw ChartHelper.nullParameterError( "legendFont" );
        }
        this.legendFont = legendFont;
    }

    /**
     * Get the color of the legend label.
     * 
     * @return the color of the legend label.
     */
    public int getLegendColor()
    {
        return legendColor;
    }

    /**
     * Sets the color of the legend label.
     * 
     * @param legendColor
     *            the color of the legend label.
     * @throws IllegalArgumentException
     *             if legendColor is -1.
     */
    public void setLegendColor( int legendColor )
    {
        if( legendColor == -1 )
        {
            throw ChartHelper.noColorError( "legendColor" );
        }
        this.legendColor = legendColor;
    }

    /**
     * Gets the color of the background of the legend.
     * 
     * @return the background color of the legend.
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Sets the back color of the legend.
     * 
     * @param backgroundColor
     *            the new back color of the legend.
     */
    public void setBackColor( int backgroundColor )
    {
        this.backColor = backgroundColor;
    }

    /**
     * Gets the outline color.
     * 
     * @return the outline color.
     */
    public int getOutlineColor()
    {
        return outlineColor;
    }

    /**
     * Sets the color of the outline.
     * 
     * @param outlineColor
     *            the new outline color.
     * @throws IllegalArgumentException
     *             if outlineColor is -1
     */
    public void setOutlineColor( int outlineColor )
    {
        if( outlineColor == -1 )
        {
            throw ChartHelper.noColorError( "outlineColor" );
        }
        this.outlineColor = outlineColor;
    }

    /**
     * Gets the outline style.
     * 
     * @return a integer constant for the outline style.
     */
    public int getOutlineStyle()
    {
        return outlineStyle;
    }

    /**
     * Sets the outline style.
     * 
     * @param outlineStyle
     *            a integer constant for the outline style.
     * @throws IllegalArgumentException
     *             if the value for linestyle is illegal.
     */
    public void setOutlineStyle( int outlineStyle )
    {
        ChartHelper.checkLineStyle( outlineStyle );
        this.outlineStyle = outlineStyle;
    }

    /**
     * Gets the outline width.
     * 
     * @return the line width.
     */
    public int getOutlineWidth()
    {
        return outlineWidth;
    }

    /**
     * Sets the outline width.
     * 
     * @param outlineWidth
     *            the line width.
     * @throws IllegalArgumentException
     *             if the width is less than one.
     */
    public void setOutlineWidth( int outlineWidth )
    {
        if( outlineWidth < 1 )
        {
            throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." );
        }
        this.outlineWidth = outlineWidth;
    }

    /**
     * save the properties
     * 
     * @param pw the writer to write to
     * @param indent the indent depth
     */
    public void saveProperties( PrintWriter pw, int indent )
    {
        // The post-increment keeps the outer tag at the given depth, while the child elements use
        // indent + 1.
        String indentString = BaseUtils.getIndent( indent++ );
        StringBuilder strBuffer = new StringBuilder();

        // Each child element is written only when it differs from the default, so a default legend
        // writes nothing at all.
        if( !getLegendFont().equals( DEFAULT_FONT ) || getLegendColor() != DEFAULT_LABEL_COLOR )
        {
            ChartPropertyHelper.appendLabel( strBuffer, indent, getLegendFont(), getLegendColor() );
        }

        if( getOutlineColor() != DEFAULT_LEGEND_OUTLINE_COLOR || getOutlineStyle() != 1
                || getOutlineWidth() != 20 )
        {
            ChartPropertyHelper.appendOutline( strBuffer, null, indent, getOutlineColor(), getOutlineStyle(), getOutlineWidth() );
        }

        if( getBackColor() != -1 )
        {
            ChartPropertyHelper.appendElementWithAttribute( strBuffer, indent, "Background", "color", String.valueOf( getBackColor() ) );
        }

        if( !isDrawOutline() )
        {
            ChartPropertyHelper.appendValueElement( strBuffer, indent, "DrawOutline", String.valueOf( isDrawOutline() ) );
        }

        // The Legend tag is written when the placement is not RIGHT or when any child was
        // collected; otherwise the defaults apply on reading.
        if( !getLegendPlacement().equals( LegendPlacement.RIGHT ) || strBuffer.length() > 0 )
        {
            ChartPropertyHelper.writeTag( pw, indentString, TOKEN_LEGEND, getLegendPlacement().toPlacementAttribute(), false );
            if( strBuffer.length() > 0 )
            {
                pw.print( strBuffer.toString() );
            }
            ChartPropertyHelper.writeTag( pw, indentString, TOKEN_LEGEND, null, true );
        }
    }

    /**
     * Reads the properties of the legend.
     * 
     * @param legendNode the element with the legend properties
     */
    public void readProperties( Element legendNode )
    {
        NamedNodeMap nodeMap = legendNode.getAttributes();
        for( int i = 0; i < nodeMap.getLength(); i++ )
        {
            Node node = nodeMap.item( i );
            if( node.getNodeName().equals( "placement" ) && node.getNodeValue() != null )
            {
                // An unknown placement value falls back to NONE, so the legend is hidden instead
                // of left at its previous placement.
                setLegendPlacement( LegendPlacement.NONE );

                for( int j = 0; j < PLACEMENTS.length; j++ )
                {
                    if( PLACEMENTS[j].toString().equals( node.getNodeValue() ) )
                    {
                        setLegendPlacement( PLACEMENTS[j] );
                        break;
                    }
                }
            }
        }

        NodeList subNodeList = legendNode.getChildNodes();
        for( int i = 0; i < subNodeList.getLength(); i++ )
        {
            if( subNodeList.item( i ) instanceof Element )
            {
                Element subNode = (Element)subNodeList.item( i );

                if( subNode.getNodeName().equals( "Background" ) )
                {
                    if( subNode.getAttribute( "color" ).length() > 0 )
                    {
                        int color = Integer.parseInt( subNode.getAttribute( "color" ) );

                        // -1 is the value for no background, which is already the default, so it
                        // is skipped.
                        if( color != -1 )
                        {
                            setBackColor( color );
                        }
                    }
                }
                else if( subNode.getNodeName().equals( "Outline" ) )
                {
                    NamedNodeMap outlineNodeMap = subNode.getAttributes();
                    for( int j = 0; j < outlineNodeMap.getLength(); j++ )
                    {
                        Node node = outlineNodeMap.item( j );

                        if( node.getNodeName().equals( "color" ) )
                        {
                            setOutlineColor( Integer.parseInt( node.getNodeValue() ) );
                        }
                        else if( node.getNodeName().equals( "style" ) )
                        {
                            int lineStyle = Integer.parseInt( node.getNodeValue() );

                            // only these styles are accepted for the outline, others fall back to the default
                            if( lineStyle == 0 || lineStyle == 3
                                    || lineStyle == 4
                                    || lineStyle == 1 )
                            {
                                setOutlineStyle( lineStyle );
                            }
                            else
                            {
                                setOutlineStyle( 1 );
                            }
                        }
                        else if( node.getNodeName().equals( "width" ) )
                        {
                            int width = Integer.parseInt( node.getNodeValue() );

                            // Widths below 1 would be rejected by setOutlineWidth, so they are
                            // read as the default width of 20.
                            if( width < 1 )
                            {
                                setOutlineWidth( 20 );
                            }
                            else
                            {
                                setOutlineWidth( width );
                            }
                        }
                    }
                }
                else if( subNode.getNodeName().equals( "Label" ) )
                {
                    NodeList fontNodeList = subNode.getChildNodes();
                    Node fontNode = null;
                    for( int k = 0; k < fontNodeList.getLength() && fontNode == null; k++ )
                    {
                        if( fontNodeList.item( k ).getNodeType() == Node.ELEMENT_NODE )
                        {
                            fontNode = fontNodeList.item( k );
                        }
                    }
                    // Child elements mean the newer layout, where the first child element holds
                    // color and font; otherwise the older font and color attributes are read.
                    if( fontNode != null )
                    {
                        //the current version
                        setLegendColor( ChartElementHelper.readColor( fontNode.getChildNodes() ) );
                        setLegendFont( ChartElementHelper.readFont( fontNode.getChildNodes() ) );
                    }
                    else
                    {
                        NamedNodeMap labelNodeMap = subNode.getAttributes();
                        for( int j = 0; j < labelNodeMap.getLength(); j++ )
                        {
                            Node node = labelNodeMap.item( j );

                            if( node.getNodeName().equals( "font" ) )
                            {
                                Font font = ChartPropertyHelper.parseFont( node.getNodeValue() );
                                if( font != null )
                                {
                                    setLegendFont( font );
                                }
                            }
                            else if( node.getNodeName().equals( "color" ) )
                            {
                                int color = Integer.parseInt( node.getNodeValue() );

                                // -1 would make setLegendColor throw, so it is skipped and the
                                // current color stays.
                                if( color != -1 )
                                {
                                    setLegendColor( color );
                                }
                            }
                        }
                    }
                }
                else if( subNode.getNodeName().equals( "DrawOutline" ) )
                {
                    String value = subNode.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        // Boolean.valueOf gives false for anything other than "true", ignoring
                        // case.
                        setDrawOutline( Boolean.valueOf( value ) );
                    }
                }
            }
        }
    }
}
