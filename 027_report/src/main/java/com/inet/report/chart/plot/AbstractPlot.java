package com.inet.report.chart.plot;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.report.ChartExtended;
import com.inet.report.ChartXmlReader;
import com.inet.report.FormulaField;
import com.inet.report.MarkerRenderer;
import com.inet.report.RDC;
import com.inet.report.ReportLogger;
import com.inet.report.XmlWriter;
import com.inet.report.chart.ChartXmlWriter;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.list.IntList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All global settings for charts are stores in the various plot classes that the chart uses. All plots have some
 * properties in common see methods of this class. These are for example:
 * <ul>
 * <li>{@code backgroundColor} : the background color of the chart</li>
 * <li>{@code colorSequence} : the main colors of the chart like the bar colors</li>
 * <li>{@code colorBySeries} : determines if the colorSequence is used for series or items</li>
 * <li>{@code foregroundAlpha} : the alpha value of the foreground</li>
 * <li>{@code itemShape} : the shape of the chart items</li>
 * <li>{@code sameColorsForSameGroups} : True if colors are assigned by groups not by series</li>
 * <li>{@code showLabel} : True if labels are visible</li>
 * <li>{@code showValue} : True if data values are visible</li>
 * <li>{@code dataPointsFont} : the font to be used to show data points labels</li>
 * <li>{@code dataPointsColor} : the color to be used to show data points labels</li>
 * <li>{@code valueFormat} : the format for data values</li>
 * <li>{@code colorFormula} : a property formula assigned to the chart that determines colors</li>
 * </ul>
 */
public abstract class AbstractPlot implements ChartPlot
{
    public static final String TOKEN_PLOT = "Plot";

    public static final Paint[] DEFAULT_PAINT_SEQUENCE = DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE;

    public static final float DEFAULT_FOREGROUND_ALPHA = 1.0f;

    public static final Font DEFAULT_DATA_POINTS_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

    public static final int DEFAULT_DATA_POINTS_COLOR = 0;

    public static final int DEFAULT_OUTLINE_STYLE = 1;

    public static final int DEFAULT_OUTLINE_WIDTH = 1;

    public static final int DEFAULT_OUTLINE_COLOR = 0;

    //the background color of the chart
    private int backgroundColor = -1;

    //the font for the data points.
    private Font dataPointsFont = DEFAULT_DATA_POINTS_FONT;

    //the color for data-points
    private int dataPointsColor = DEFAULT_DATA_POINTS_COLOR;

    //if outline / edges of chart part are drawn, default true
    private boolean drawOutline = true;

    //the color of the outline
    private int outlineColor = DEFAULT_OUTLINE_COLOR;

    //the style of the outline
    private int outlineStyle = DEFAULT_OUTLINE_STYLE;

    //the width of the outline
    private int outlineWidth = DEFAULT_OUTLINE_WIDTH;

    //if label are visible , default false
    private boolean showLabel = false;

    //if data points values visible, default false
    private boolean showValue = false;

    //the value format for the datapoints
    private ChartFormat valueFormat;

    //the shape of the items in a chart
    private ItemShape itemShape = ItemShape.AUTO_SHAPE;

    //if true, colorsequence is used for groups and not for series.
    private boolean sameColorsForSameGroups = false;

    //the color formula used by the plot.
    private FormulaField colorFormula;

    //the colorsequences used by the plot
    private Paint[] colorSequence = null;

    //When multiple series will be displayed colors from colorSequence are used
    //for the series, otherwise for items.
    private boolean colorBySeries = true;

    //the foreground alpha used by the plot.
    private float foregroundAlpha = DEFAULT_FOREGROUND_ALPHA;

    /**
     * Returns the background color of the chart
     * @return the color
     */
    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    /**
     * Sets the background color for the chart
     * @param backgroundColor the color
     */
    public void setBackgroundColor( int backgroundColor )
    {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Returns the item shape for the chart markers
     * @return the item shape for the chart markers
     */
    public ItemShape getItemShape()
    {
        return itemShape;
    }

    /**
     * Sets the item shape for the chart markers
     * @param itemShape the new item shape
     */
    public void setItemShape( ItemShape itemShape )
    {
        // Null is rejected, so buildPropertyBuffer can always call toXml on the item shape.
        if( itemShape == null )
        {
            throw MarkerRenderer.nullParameterError( "itemShape" );
        }
        this.itemShape = itemShape;
    }

    /**
     * Returns the color of the outline.
     * @return the color of the outline.
     */
    public int getOutlineColor()
    {
        return outlineColor;
    }

    /**
     * Sets the color of the outline.
     * @param color the color of the outline..
     */
    public void setOutlineColor( int color )
    {
        this.outlineColor = color;
    }

    /**
     * Returns the styleof the outline.
     * @return the style of the outline.
     */
    public int getOutlineStyle()
    {
        return outlineStyle;
    }

    /**
     * Sets the style of the outline.
     * @param style the style of the outline..
     */
    public void setOutlineStyle( int style )
    {
        ReportLogger.checkLineStyle( style );
        this.outlineStyle = style;
    }

    /**
     * Returns the width of the outline.
     * @return the width of the outline.
     */
    public int getOutlineWidth()
    {
        return outlineWidth;
    }

    /**
     * Sets the width of the outline.
     * @param width the width of the outline..
     */
    public void setOutlineWidth( int width )
    {
        // Minimum width is 1. readProperties clamps lower stored widths to 1, so reading never
        // throws here.
        if( width < 1 )
        {
            throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." );
        }
        this.outlineWidth = width;
    }

    /**
     * Returns if outline should be drawn.
     * @return if outline should be drawn.
     */
    public boolean isDrawOutline()
    {
        return drawOutline;
    }

    /**
     * Sets the drawOutline property.
     *
     * @param b the new value
     */
    public void setDrawOutline( boolean b )
    {
        drawOutline = b;
    }

    /**
     * Should the labels be drawn in this chart.
     * @return true, if labels should be drawn.
     */
    public boolean isShowLabel()
    {
        return showLabel;
    }

    /**
     * Sets the new value for the showLabel property
     * @param showLabel the new value
     */
    public void setShowLabel( boolean showLabel )
    {
        this.showLabel = showLabel;
    }

    /**
     * Should the values be drawn in this chart.
     * @return true, if values should be drawn.
     */
    public boolean isShowValue()
    {
        return showValue;
    }

    /**
     * Sets the new value of the showValue flag
     * @param showValue the new value
     */
    public void setShowValue( boolean showValue )
    {
        this.showValue = showValue;
    }

    /**
     * Returns the standard-value format for the chart values.
     * @return the standard-value format for the chart values.
     */
    public ChartFormat getValueFormat()
    {
        return valueFormat;
    }

    /**
     * Sets the standard-value format for the chart values.
     * @param valueFormat the standard-value format for the chart values.
     */
    public void setValueFormat( ChartFormat valueFormat )
    {
        this.valueFormat = valueFormat;
    }

    /**
     * Returns if fixed colors should be used based on there chart group .
     * @return if fixed colors should be used based on there chart group .
     */
    public boolean isSameColorsForSameGroups()
    {
        return sameColorsForSameGroups;
    }

    /**
     * Sets new value for the sameColorsForSameGroups flag
     * @param sameColorsForSameGroups the new value
     */
    public void setSameColorsForSameGroups( boolean sameColorsForSameGroups )
    {
        this.sameColorsForSameGroups = sameColorsForSameGroups;
    }

    /**
     * Returns the color formula.
     * @return the color formula.
     */
    public FormulaField getColorFormula()
    {
        return colorFormula;
    }

    /**
     * Sets the color formula. The formula must be a property formula; the references of the previous formula are reset.
     * @param colorFormula new color formula
     */
    public void setColorFormula( FormulaField colorFormula )
    {
        // Type 3 is the property-formula type named in the message. Other types are rejected
        // before the current formula is touched.
        if( colorFormula != null && colorFormula.getFormulaType() != 3 )
        {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        if( this.colorFormula != null )
        {
            // The previous formula's references are reset before it is replaced, also when the new
            // value is null.
            this.colorFormula.resetReferences();
        }
        this.colorFormula = colorFormula;
    }

    /**
     * Returns the color sequence.
     * @return the color sequence.
     */
    public Color[] getColorSequence()
    {
        // The cast holds because the setter only stores Color[]. Returns null when no sequence was
        // set.
        return (Color[])colorSequence;
    }

    /**
     * Sets the color sequence.
     * @param sequence the color sequence.
     */
    public void setColorSequence( Color[] sequence )
    {
        this.colorSequence = sequence;
    }

    /**
     * Returns true if the chart colors are assigned by series otherwise by data-items.
     * @return true - if the series color is used for all data-items of the series otherwise a color by data-item.
     */
    public boolean isColorBySeries()
    {
        return colorBySeries;
    }

    /**
     * Sets the property colorBySeries.
     *
     * @param colorBySeries the new value
     */
    public void setColorBySeries( boolean colorBySeries )
    {
        this.colorBySeries = colorBySeries;
    }

    /**
     * Returns the transparent of the foreground.
     * @return the transparent of the foreground.
     */
    public float getForegroundAlpha()
    {
        return foregroundAlpha;
    }

    /**
     * Sets the transparent of the foreground.
     * @param foregroundAlpha the transparent of the foreground.
     */
    public void setForegroundAlpha( float foregroundAlpha )
    {
        // Both ends of the range are allowed.
        if( foregroundAlpha < 0.0f || foregroundAlpha > 1.0f )
        {
            throw new IllegalArgumentException( "Parameter 'foregroundAlpha' less than 0 or greater than 1." );
        }
        this.foregroundAlpha = foregroundAlpha;
    }

    /**
     * Returns the font for the data points.
     * @return the font for the data points.
     */
    public Font getDataPointsFont()
    {
        return dataPointsFont;
    }

    /**
     * Sets the new value of the dataPointsFont property
     * @param dataPointsFont the font for the data values
     */
    public void setDataPointsFont( Font dataPointsFont )
    {
        if( dataPointsFont == null )
        {
            throw MarkerRenderer.nullParameterError( "dataPointsFont" );
        }
        this.dataPointsFont = dataPointsFont;
    }

    /**
     * Returns the color for the data points.
     * @return the color for the data points.
     */
    public int getDataPointsColor()
    {
        return dataPointsColor;
    }

    /**
     * Sets the new value of the dataPointsColor property
     * @param dataPointsColor the color for the data values
     */
    public void setDataPointsColor( int dataPointsColor )
    {
        // -1 means no color and is rejected, which is why readProperties skips -1 for the label
        // color.
        if( dataPointsColor == -1 )
        {
            throw MarkerRenderer.noColorError( "dataPointsColor" );
        }
        this.dataPointsColor = dataPointsColor;
    }

    /**
     * Refreshes titles that are set to auto mode. Should do nothing if no title is set to auto mode.
     * @param cb the chart
     */
    public abstract void refreshAutoTitles( ChartExtended cb );

    /**
     * Returns the style of this plot
     * @return the style the style
     */
    public abstract ChartStyle getStyle();

    /**
     * Returns a list with all references that the plot uses
     * @return an array list with references
     */
    public List getReferencedObject()
    {
        List objects = new ArrayList();
        // The list holds a single null entry when no color formula is set.
        objects.add( getColorFormula() );
        return objects;
    }

    /**
     * Stores this plot, with instance values, as an xml element. This will write a "Plot" element with the
     * properties set on the plot as child elements.
     * @param writer a stream wirter to write to
     * @param indentLevel indent level for all lines generated for this plot element
     */
    public void saveProperties( PrintWriter writer, int indentLevel )
    {
        String indent = XmlWriter.indent( indentLevel );
        indentLevel++;
        // The property elements are built first, then written after the opening tag, before the
        // subclass children and the closing tag.
        StringBuffer properties = buildPropertyBuffer( indentLevel );

        ChartXmlWriter.writeElement( writer, indent, TOKEN_PLOT, getStyle().toAttributeString(), false );

        if( properties.length() > 0 )
        {
            writer.print( properties.toString() );
        }
        writeChildProperties( writer, indentLevel );

        ChartXmlWriter.writeElement( writer, indent, TOKEN_PLOT, null, true );
    }

    /**
     * build a StringBuffer based on the property of this class
     *
     * @param indentLevel How many tabstops shoule be used to intent the written data
     * @return a StringBuffer based on the property of this class
     */
    protected StringBuffer buildPropertyBuffer( int indentLevel )
    {
        //write plot component
        StringBuffer output = new StringBuffer();
        // Background is always written, even with the default -1.
        ChartXmlWriter.appendElement( output, indentLevel, "Background", "color", String.valueOf( getBackgroundColor() ) );

        // Written only when false, since true is the default.
        if( !isColorBySeries() )
        {
            ChartXmlWriter.appendElementValue( output, indentLevel, "ColorBySeries", String.valueOf( isColorBySeries() ) );
        }

        if( getColorFormula() != null )
        {
            ChartXmlReader.writeColorFormula( output, indentLevel, getColorFormula() );
        }
        // Always called, also with a null sequence when none was set.
        ChartXmlWriter.appendColors( output, indentLevel, "ColorSequence", getColorSequence() );
        if( !isDrawOutline() )
        {
            ChartXmlWriter.appendElementValue( output, indentLevel, "DrawOutline", String.valueOf( isDrawOutline() ) );
        }
        // If any one of color, style or width differs from its default, all three are written
        // together.
        if( getOutlineColor() != DEFAULT_OUTLINE_COLOR || getOutlineStyle() != DEFAULT_OUTLINE_STYLE || getOutlineWidth() != DEFAULT_OUTLINE_WIDTH )
        {
            ChartXmlWriter.appendOutline( output,
                null,
                indentLevel,
                getOutlineColor(),
                getOutlineStyle(),
                getOutlineWidth() );
        }
        // Exact float comparison, so any value other than 1.0 is written.
        if( getForegroundAlpha() != DEFAULT_FOREGROUND_ALPHA )
        {
            ChartXmlWriter.appendElementValue( output, indentLevel, "Alpha", String.valueOf( getForegroundAlpha() ) );
        }
        output.append( getItemShape().toXml( indentLevel ) );

        if( isSameColorsForSameGroups() )
        {
            ChartXmlWriter.appendElementValue( output, indentLevel, "SameColors", String.valueOf( isSameColorsForSameGroups() ) );
        }
        if( isShowLabel() )
        {
            ChartXmlWriter.appendElementValue( output, indentLevel, "ShowLabel", String.valueOf( isShowLabel() ) );
        }
        if( isShowValue() )
        {
            ChartXmlWriter.appendElementValue( output, indentLevel, "ShowValue", String.valueOf( isShowValue() ) );
        }
        // Font and color share one Label element and are written together when either differs from
        // its default.
        if( !getDataPointsFont().equals( DEFAULT_DATA_POINTS_FONT ) || getDataPointsColor() != DEFAULT_DATA_POINTS_COLOR )
        {
            ChartXmlWriter.appendLabel( output, indentLevel, getDataPointsFont(), getDataPointsColor() );
        }
        return output;
    }

    /**
     * Writes the subclass specific properties to the xml stream.
     *
     * @param writer a stream to write to.
     * @param indentLevel the current indent level for the child properties.
     */
    protected void writeChildProperties( PrintWriter writer, int indentLevel )
    {
    }

    /**
     * Reads properties from an Xml Node. The properties(attributes) for this plot will be set in place, so all the
     * attributes of the specific plot class will be affected.
     * <p>Attributes that are not set or have invalid values will lead to the default values of the plot.
     *
     * @param plotNode the currend plot xml node
     * @param customBase the chart used for reading data for properties like formulas
     */
    public void readProperties( Element plotNode, ChartExtended customBase )
    {
        NodeList children = plotNode.getChildNodes();

        // The color formula is read from all children before the loop and replaces the current one
        // only when one is found.
        FormulaField freadFormula = ChartXmlReader.readColorFormula( children, customBase );
        if( freadFormula != null )
        {
            setColorFormula( freadFormula );
        }
        // Only element children count. Unknown names are ignored, and absent elements keep the
        // current values.
        for( int j = 0; j < children.getLength(); j++ )
        {
            if( children.item( j ) instanceof Element )
            {
                Element node = (Element)children.item( j );
                if( node.getNodeName().equals( "Background" ) )
                {
                    if( node.getAttribute( "color" ).length() > 0 )
                    {
                        // A non-numeric color throws NumberFormatException out of this method.
                        setBackgroundColor( Integer.parseInt( node.getAttribute( "color" ) ) );
                    }
                }
                else if( node.getNodeName().equals( "ColorBySeries" ) )
                {
                    String s = node.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        // Boolean.valueOf yields true only for "true" in any case, so any other
                        // non-empty value sets false.
                        setColorBySeries( Boolean.valueOf( s ).booleanValue() );
                    }
                }
                else if( node.getNodeName().equals( "ColorSequence" ) )
                {
                    // The value is not checked for emptiness: an empty or non-numeric entry throws
                    // NumberFormatException. Example: "255, 65280 ,0" gives 255, 65280 and 0, each
                    // converted by RDC.toJavaColor.
                    String s = node.getAttribute( "value" );
                    IntList vec = new IntList();
                    int start = 0;
                    //parse the comma separated color values
                    for( int ind = s.indexOf( ',' ); ind >= 0; ind = s.indexOf( ',', start ) )
                    {
                        vec.add( Integer.parseInt( s.substring( start, ind ).trim() ) );
                        start = ind + 1;
                    }
                    // Takes the entry after the last comma, so a value without commas gives a
                    // one-element sequence.
                    vec.add( Integer.parseInt( s.substring( start ).trim() ) );

                    int[] colorValues = vec.toArray();
                    Color[] colorSeq = new Color[colorValues.length];
                    //convert these colors to a color array
                    for( int i = 0; i < colorValues.length; i++ )
                    {
                        colorSeq[i] = RDC.toJavaColor( colorValues[i] );
                    }
                    setColorSequence( colorSeq );
                }
                else if( node.getNodeName().equals( "Alpha" ) )
                {
                    String s = node.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        float alpha = Float.parseFloat( s );
                        // An alpha outside 0..1 is ignored and the current value kept, instead of
                        // letting the setter throw.
                        if( alpha >= 0.0f && alpha <= 1.0f )
                        {
                            setForegroundAlpha( alpha );
                        }
                    }
                }
                else if( node.getNodeName().equals( "SameColors" ) )
                {
                    String s = node.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        setSameColorsForSameGroups( Boolean.valueOf( s ).booleanValue() );
                    }
                }
                else if( node.getNodeName().equals( "ShowLabel" ) )
                {
                    String s = node.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        setShowLabel( Boolean.valueOf( s ).booleanValue() );
                    }
                }
                else if( node.getNodeName().equals( "ShowValue" ) )
                {
                    String s = node.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        setShowValue( Boolean.valueOf( s ).booleanValue() );
                    }
                }
                else if( node.getNodeName().equals( "ItemShape" ) )
                {
                    // The setter throws if no item shape can be built from the node.
                    setItemShape( ItemShape.getItemShape( node ) );
                }
                else if( node.getNodeName().equals( "DrawOutline" ) )
                {
                    String s = node.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        setDrawOutline( Boolean.valueOf( s ).booleanValue() );
                    }
                }

                else if( node.getNodeName().equals( "Label" ) )
                {
                    NamedNodeMap nodeMap = node.getAttributes();
                    for( int k = 0; k < nodeMap.getLength(); k++ )
                    {
                        Node attributNode = nodeMap.item( k );
                        // Font and color attributes are applied independently; a missing one keeps
                        // its current value.
                        if( attributNode.getNodeName().equals( "font" ) )
                        {
                            Font font = Font.decode( attributNode.getNodeValue() );
                            if( font != null )
                            {
                                setDataPointsFont( font );
                            }
                        }
                        else if( attributNode.getNodeName().equals( "color" ) )
                        {
                            int color = Integer.parseInt( attributNode.getNodeValue() );
                            if( color != -1 ) //catch -1 ( no color)
                            {
                                setDataPointsColor( color );
                            }
                        }
                    }
                }
                else if( node.getNodeName().equals( "Outline" ) )
                {
                    NamedNodeMap nodeMap = node.getAttributes();
                    for( int k = 0; k < nodeMap.getLength(); k++ )
                    {
                        Node attributNode = nodeMap.item( k );
                        if( attributNode.getNodeName().equals( "color" ) )
                        {
                            // The outline color is stored unchecked, -1 included.
                            setOutlineColor( Integer.parseInt( attributNode.getNodeValue() ) );
                        }
                        //unknown styles fall back to the default style
                        else if( attributNode.getNodeName().equals( "style" ) )
                        {
                            int val = Integer.parseInt( attributNode.getNodeValue() );
                            // Accepted styles are 0 through 4.
                            if( val != 0
                                && val != 3
                                && val != 4
                                && val != 2
                                && val != 1 )
                            {
                                setOutlineStyle( DEFAULT_OUTLINE_STYLE );
                            }
                            else
                            {
                                setOutlineStyle( val );
                            }
                        }
                        //widths below the minimum fall back to the minimum
                        else if( attributNode.getNodeName().equals( "width" ) )
                        {
                            int val = Integer.parseInt( attributNode.getNodeValue() );
                            if( val < DEFAULT_OUTLINE_WIDTH )
                            {
                                setOutlineWidth( DEFAULT_OUTLINE_WIDTH ); //set the minimum
                            }
                            else
                            {
                                setOutlineWidth( val );
                            }
                        }
                    }
                }
            }
        }
    }

}
