package com.inet.report.chart;

import com.inet.annotations.PublicApi;
import com.inet.report.ArgumentErrors2;
import com.inet.report.BaseUtils;
import com.inet.report.ChartXmlUtils;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The definition of the Legend including the placement, the font and the outline.
 */
@PublicApi
public class Legend
    implements Serializable
{
    /**
     * The default font of a label is the default Java font {@link Font#SANS_SERIF} with {@link Font#PLAIN} in size 12.
     */
    public static final Font DEFAULT_FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );

    /**
     * The default color of a label is black {@code 0} in the native color format.
     */
    public static final int DEFAULT_LABEL_COLOR = 0;

    /**
     * The default color of a legend outline is black {@code 0} in the native color format.
     */
    public static final int DEFAULT_LEGEND_OUTLINE_COLOR = 0;

    private LegendPlacement legendPlacement;

    private Font legendFont;

    private int legendColor;

    /**
     * -1 means no back color. saveProperties then omits the Background element, and readProperties
     * never sets -1.
     */
    private int backColor = -1;

    // outline

    private int outlineColor;

    private int outlineStyle;

    private int outlineWidth;

    private boolean drawOutlineEnabled;

    /**
     * These are the only placements readProperties recognizes, matched by toString. Any other
     * value becomes NONE.
     */
    private static final LegendPlacement[] placementOrder =
        new LegendPlacement[]{ LegendPlacement.NONE, LegendPlacement.RIGHT, LegendPlacement.BOTTOM,
            LegendPlacement.LEFT };

    /**
     * The token name for the legend.
     */
    public static final String TOKEN_LEGEND = "Legend";

    /**
     * Creates a new instance with the default values.
     */
    public Legend()
    {
        // These defaults must match the values saveProperties compares against, or default legends
        // would be written out.
        legendPlacement = LegendPlacement.RIGHT;
        legendFont = Legend.DEFAULT_FONT;
        legendColor = Legend.DEFAULT_LABEL_COLOR;
        outlineColor = Legend.DEFAULT_LEGEND_OUTLINE_COLOR;
        outlineStyle = 1;
        outlineWidth = 20;
        drawOutlineEnabled = true;
    }

    /**
     * Returns if the legend box will be drawn around the legend.
     *
     * @return true if the legend box will be drawn around the legend.
     */
    public boolean isDrawOutline()
    {
        return drawOutlineEnabled;
    }

    /**
     * Sets if the legend box will be drawn around the legend.
     *
     * @param drawOutline true if the legend box will be drawn around the legend.
     */
    public void setDrawOutline( boolean drawOutline )
    {
        this.drawOutlineEnabled = drawOutline;
    }

    /**
     * Gets the placement of the legend.
     *
     * @return the placement of the legend
     */
    public LegendPlacement getLegendPlacement()
    {
        return legendPlacement;
    }

    /**
     * Sets the placement of the legend.
     *
     * @param legendPlacement the placement of the legend
     */
    public void setLegendPlacement( LegendPlacement legendPlacement )
    {
        if( legendPlacement == null )
            throw ArgumentErrors2.nullArgument( "legendPlacement" );

        this.legendPlacement = legendPlacement;
    }

    /**
     * Gets the font of the legend labels.
     *
     * @return the font of the legend labels.
     */
    public Font getLegendFont()
    {
        return legendFont;
    }

    /**
     * Sets the font of the legend labels.
     *
     * @param legendFont the font of the legend labels.
     */
    public void setLegendFont( Font legendFont )
    {
        if( legendFont == null )
            throw ArgumentErrors2.nullArgument( "legendFont" );

        this.legendFont = legendFont;
    }

    /**
     * Gets the color of the legend labels as native color value.
     *
     * @return the color of the legend labels as native color value
     */
    public int getLegendColor()
    {
        return legendColor;
    }

    /**
     * Sets the color of the legend labels as native color value.
     *
     * @param legendColor the color of the legend labels as native color value
     */
    public void setLegendColor( int legendColor )
    {
        if( legendColor == -1 )
            throw ArgumentErrors2.invalidArgument( "legendColor" );

        this.legendColor = legendColor;
    }

    /**
     * Gets the back color of the legend as native color value. This will be used when if the legend will be drawn on a
     * plot area.
     *
     * @return the back color of the legend as native color value
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Sets the back color of the legend as native color value. This will be used when if the legend will be drawn on a
     * plot area.
     *
     * @param backColor the back color of the legend as native color value
     */
    public void setBackColor( int backColor )
    {
        this.backColor = backColor;
    }

    /**
     * Gets the outline color of the legend as native color value.
     *
     * @return the outline color of the legend as native color value
     */
    public int getOutlineColor()
    {
        return outlineColor;
    }

    /**
     * Sets the outline color of the legend as native color value.
     *
     * @param outlineColor the outline color of the legend as native color value
     */
    public void setOutlineColor( int outlineColor )
    {
        if( outlineColor == -1 )
            throw ArgumentErrors2.invalidArgument( "outlineColor" );

        this.outlineColor = outlineColor;
    }

    /**
     * Gets the style of the outline of the legend.
     *
     * @return the style of the outline of the legend
     */
    public int getOutlineStyle()
    {
        return outlineStyle;
    }

    /**
     * Sets the style of the outline of the legend.
     *
     * @param outlineStyle thestyle of the outline of the legend
     */
    public void setOutlineStyle( int outlineStyle )
    {
        // Validation is left to ArgumentErrors2. readProperties passes only styles 0, 1, 3 or 4.
        ArgumentErrors2.checkOutlineStyle( outlineStyle );

        this.outlineStyle = outlineStyle;
    }

    /**
     * Gets the outline width of the legend.
     *
     * @return the outline width of the legend
     */
    public int getOutlineWidth()
    {
        return outlineWidth;
    }

    /**
     * Sets the outline width of the legend. The width should be greater 0.
     *
     * @param outlineWidth the width of the outline
     */
    public void setOutlineWidth( int outlineWidth )
    {
        // readProperties replaces widths below 1 with 20 instead of letting this throw.
        if( outlineWidth < 1 )
            throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." );

        this.outlineWidth = outlineWidth;
    }

    /**
     * Saves the properties to the given {@link PrintWriter}. If all properties have their default values, then the
     * legend will not be written.
     *
     * @param out a {@link PrintWriter} to which the properties are saved.
     * @param intendLevel the level of identation for this element
     */
    public void saveProperties( final PrintWriter out, int intendLevel )
    {
        String indent = BaseUtils.getIndent( intendLevel );
        // Child elements are indented one level deeper than the Legend tag.
        intendLevel++;

        // Non-default children are collected first. The Legend tag is written only if something
        // differs.
        StringBuilder sb = new StringBuilder();
        // If either font or color differs from its default, both are written.
        if( !getLegendFont().equals( Legend.DEFAULT_FONT ) || getLegendColor() != Legend.DEFAULT_LABEL_COLOR )
        {
            ChartFormatUtils.appendLegendFont( sb, intendLevel, getLegendFont(), getLegendColor() );
        }

        if( getOutlineColor() != Legend.DEFAULT_LEGEND_OUTLINE_COLOR
            || getOutlineStyle() != 1
            || getOutlineWidth() != 20 )
        {
            ChartFormatUtils.appendOutline( sb, null, intendLevel, getOutlineColor(), getOutlineStyle(), getOutlineWidth() );
        }

        // Background is written only when a back color is set.
        if( getBackColor() != -1 )
        {
            ChartFormatUtils.appendTag( sb, intendLevel, "Background", "color", String.valueOf( getBackColor() ) );
        }

        // Only false is written, since true is the default.
        if( !isDrawOutline() )
        {
            ChartFormatUtils.appendValue( sb, intendLevel, "DrawOutline", String.valueOf( isDrawOutline() ) );
        }

        // A legend at RIGHT with all defaults writes nothing at all. A changed back color alone
        // still writes a Legend tag with placement RIGHT and one Background child.
        if( !getLegendPlacement().equals( LegendPlacement.RIGHT ) || sb.length() > 0 )
        {
            ChartFormatUtils.writeTag( out, indent, Legend.TOKEN_LEGEND, getLegendPlacement().getXmlName(), false );
            if( sb.length() > 0 )
            {
                out.print( sb.toString() );
            }

            ChartFormatUtils.writeTag( out, indent, Legend.TOKEN_LEGEND, null, true );
        }

    }

    /**
     * Reads the properties for the given element.
     *
     * @param defElement element with the properties
     */
    public void readProperties( Element defElement )
    {
        NamedNodeMap attributes = defElement.getAttributes();
        for( int i = 0; i < attributes.getLength(); i++ )
        {
            Node item = attributes.item( i );
            if( item.getNodeName().equals( "placement" ) )
            {
                // A placement attribute with no value leaves the placement unchanged.
                if( item.getNodeValue() == null )
                    continue;

                // Placement is reset to NONE first, so an unrecognized name hides the legend.
                this.setLegendPlacement( LegendPlacement.NONE );
                for( int j = 0; j < placementOrder.length; j++ )
                {
                    if( placementOrder[j].toString().equals( item.getNodeValue() ) )
                    {
                        this.setLegendPlacement( placementOrder[j] );
                        break;
                    }
                }
            }
        }

        NodeList bgColors = defElement.getChildNodes();
        for( int i = 0; i < bgColors.getLength(); i++ )
        {
            // Text and whitespace nodes between elements are skipped.
            if( !( bgColors.item( i ) instanceof Element ) )
                continue;

            Element childElement = (Element)bgColors.item( i );
            if( childElement.getNodeName().equals( "Background" ) )
            {
                if( childElement.getAttribute( "color" ).length() > 0 )
                {
                    // A non-numeric color throws NumberFormatException. -1 leaves the current back
                    // color.
                    int color = Integer.parseInt( childElement.getAttribute( "color" ) );
                    if( color != -1 )
                    {
                        this.setBackColor( color );
                    }
                }
            }
            else if( childElement.getNodeName().equals( "Outline" ) )
            {
                NamedNodeMap outlineAttr = childElement.getAttributes();
                for( int cnt2 = 0; cnt2 < outlineAttr.getLength(); cnt2++ )
                {
                    Node item = outlineAttr.item( cnt2 );
                    if( item.getNodeName().equals( "color" ) )
                    {
                        // A color of -1 makes setOutlineColor throw. This is not skipped like the
                        // other colors.
                        this.setOutlineColor( Integer.parseInt( item.getNodeValue() ) );
                    }
                    else if( item.getNodeName().equals( "style" ) )
                    {
                        int style = Integer.parseInt( item.getNodeValue() );
                        // Only styles 0, 1, 3 and 4 are kept. Anything else falls back to the
                        // default 1.
                        if( style == 0 || style == 3 || style == 4 || style == 1 )
                        {
                            this.setOutlineStyle( style );
                        }
                        else
                        {
                            this.setOutlineStyle( 1 );
                        }
                    }
                    else if( item.getNodeName().equals( "width" ) )
                    {
                        int width = Integer.parseInt( item.getNodeValue() );
                        // Widths below 1 fall back to the default 20, not to an exception.
                        if( width < 1 )
                        {
                            this.setOutlineWidth( 20 );
                        }
                        else
                        {
                            this.setOutlineWidth( width );
                        }
                    }
                }
            }
            else if( childElement.getNodeName().equals( "Label" ) )
            {
                NodeList childNodes = childElement.getChildNodes();
                Node fontNode = null;
                for( int k = 0; k < childNodes.getLength() && fontNode == null; k++ )
                {
                    if( childNodes.item( k ).getNodeType() == Node.ELEMENT_NODE )
                    {
                        fontNode = childNodes.item( k );
                    }
                }
                // With child elements, the first one is read as the font element, as in ChartTitle.
                // Otherwise the font and color attributes are read.
                if( fontNode != null )
                {
                    this.setLegendColor( ChartXmlUtils.parseColor( fontNode.getChildNodes() ) );
                    this.setLegendFont( ChartXmlUtils.parseFont( fontNode.getChildNodes() ) );
                }
                else
                {
                    NamedNodeMap labelAttr = childElement.getAttributes();
                    for( int j = 0; j < labelAttr.getLength(); j++ )
                    {
                        Node item = labelAttr.item( j );
                        if( item.getNodeName().equals( "font" ) )
                        {
                            Font font = ChartFormatUtils.parseFont( item.getNodeValue() );
                            if( font != null )
                            {
                                this.setLegendFont( font );
                            }
                        }
                        else if( item.getNodeName().equals( "color" ) )
                        {
                            // -1 is skipped because setLegendColor rejects it.
                            int color = Integer.parseInt( item.getNodeValue() );
                            if( color != -1 )
                            {
                                this.setLegendColor( color );
                            }
                        }
                    }
                }
            }
            else if( childElement.getNodeName().equals( "DrawOutline" ) )
            {
                String drawOutline = childElement.getAttribute( "value" );
                if( drawOutline.length() > 0 )
                {
                    // Any value other than "true", ignoring case, turns the outline off.
                    this.setDrawOutline( Boolean.valueOf( drawOutline ).booleanValue() );
                }
            }
        }
    }
}
