package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.lib.list.IntList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.ChartElementHelper;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.format.ChartFormat;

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
 * The plot contains the calculated data for chart.
 */
@PublicApi
public abstract class AbstractPlot implements ChartPlot {

    /**
     * Token to identify the Plot element.
     */
    public static final String TOKEN_PLOT = "Plot";

    /**
     * The default series color sequence. It's the jfree color sequence.
     */
    public static final Color[] DEFAULT_COLOR_SEQUENCE = ChartHelper.toColors( DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE );

    /**
     * The default series foreground alpha part 100%.
     */
    public static final float DEFAULT_FOREGROUND_ALPHA = 1.0f;

    /**
     * The default font.
     */
    public static final Font DEFAULT_ITEM_LABEL_FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );

    /**
     * The default item label color.
     */
    public static final int DEFAULT_ITEM_LABEL_COLOR = 0;

    /**
     * The default outline style.
     */
    public static final int DEFAULT_OUTLINE_STYLE = 1;

    /**
     * The default outline width.
     */
    public static final int DEFAULT_OUTLINE_WIDTH = 20;

    /**
     * The default outline color.
     */
    public static final int DEFAULT_OUTLINE_COLOR = ColorUtils.toCcColor( Color.lightGray );

    /**
     * -1 is used here as the initial back color; the outline and label setters reject -1.
     */
    private int backColor = -1;

    private Font itemLabelFont = DEFAULT_ITEM_LABEL_FONT;
    private int itemLabelColor = DEFAULT_ITEM_LABEL_COLOR;

    private boolean drawOutline = true;

    private int outlineColor = DEFAULT_OUTLINE_COLOR;

    private int outlineStyle = DEFAULT_OUTLINE_STYLE;

    private int outlineWidth = DEFAULT_OUTLINE_WIDTH;

    private boolean showLabel = false;
    private boolean showValue = false;

    private ChartFormat itemLabelFormat; // the number format for the item labels.

    /**
     * Never null after construction because the setter refuses null.
     */
    private ItemShape itemShape = new ItemShape();

    private boolean sameColorsForSameGroups = false;
    private FormulaField colorFormula;

    /**
     * The default series color sequence. It's not null, if the user set a custom sequence.
     */
    private Paint[] colorSequence = null;

    private boolean colorBySeries = true;

    /**
     * Setting for the gradient fill style of the area.
     */
    private GradientSetting gradientSetting;

    /**
     * The default series foreground alpha part in percentage.
     */
    private float foregroundAlpha = DEFAULT_FOREGROUND_ALPHA;

    /**
     * The gradient fill style.
     *
     */
    public enum GradientSetting
    {
        /**
         * The horizontal gradient setting.
         */
        GradientHorizontal,
        /**
         * The vertical gradient setting.
         */
        GradientVertical
    }

    /**
     * Returns the backgroundColor.
     *
     * @return The backgroundColor
     */
    public int getBackColor() {

        return backColor;
    }

    /**
     * Sets the backgroundColor.
     *
     * @param backgroundColor The backgroundColor to set
     */
    public void setBackColor( int backgroundColor ) {

        this.backColor = backgroundColor;
    }

    /**
     * Returns the itemShape.
     *
     * @return The itemShape
     */
    public ItemShape getItemShape() {

        return itemShape;
    }

    /**
     * Sets the itemShape.
     *
     * @param itemShape The itemShape to set
     */
    public void setItemShape( ItemShape itemShape ) {

        if( itemShape == null ) {
            throw ChartHelper.nullParameterError( "itemShape" );
        }
        this.itemShape = itemShape;
    }

    /**
     * Returns the boarder color.
     *
     * @return The boarder color.
     */
    public int getOutlineColor() {

        return this.outlineColor;
    }

    /**
     * Sets the boarder color.
     *
     * @param outlineColor The boarder color to set.
     */
    public void setOutlineColor( int outlineColor ) {

        // -1 is refused, so the outline always has a concrete color value.
        if( outlineColor == -1 ) {
            throw ChartHelper.noColorError( "outlineColor" );
        }
        this.outlineColor = outlineColor;
    }

    /**
     * Returns the boarderStyle.
     *
     * @return The boarderStyle.
     */
    public int getOutlineStyle() {

        return this.outlineStyle;
    }

    /**
     * Sets the boarder style.
     *
     * @param outlineStyle The boarder style to set.
     */
    public void setOutlineStyle( int outlineStyle ) {

        ChartHelper.checkLineStyle( outlineStyle );
        this.outlineStyle = outlineStyle;
    }

    /**
     * Returns the outlineWidth.
     *
     * @return The outlineWidth.
     */
    public int getOutlineWidth() {

        return this.outlineWidth;
    }

    /**
     * Sets the boarder width.
     *
     * @param outlineWidth The boarder width to set.
     */
    public void setOutlineWidth( int outlineWidth ) {

        // Widths start at 1; the reader maps values below 1 to DEFAULT_OUTLINE_WIDTH instead of
        // throwing.
        if( outlineWidth < 1 ) {
            throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." );
        }
        this.outlineWidth = outlineWidth;
    }

    /**
     * Returns if the series boarder should be visible.
     *
     * @return True if the series boarder should be visible, false otherwise.
     */
    public boolean isDrawOutline() {

        return this.drawOutline;
    }

    /**
     * Sets if the series boarder should be visible.
     *
     * @param drawOutline True if the series boarder should be visible, false otherwise.
     */
    public void setDrawOutline( boolean drawOutline ) {

        this.drawOutline = drawOutline;
    }

    /**
     * Tells if series label is shown.
     *
     * @return If series label is shown.
     */
    public boolean isShowLabel() {

        return showLabel;
    }

    /**
     * Sets if series label shows the series name.
     *
     * @param showLabel If series label shows the series name.
     */
    public void setShowLabel( boolean showLabel ) {

        this.showLabel = showLabel;
    }

    /**
     * Tells if series values are shown.
     *
     * @return If series values are shown.
     */
    public boolean isShowValue() {

        return showValue;
    }

    /**
     * Sets if series label shows the series values.
     *
     * @param showValue If series label shows the series values.
     */
    public void setShowValue( boolean showValue ) {

        this.showValue = showValue;
    }

    /**
     * Returns the number format of the item labels
     *
     * @return The valueFormat.
     */
    public ChartFormat getItemLabelFormat() {

        return itemLabelFormat;
    }

    /**
     * Sets the number format of the item labels.
     *
     * @param valueFormat The valueFormat to set.
     */
    public void setItemLabelFormat( ChartFormat valueFormat ) {

        this.itemLabelFormat = valueFormat;
    }

    /**
     * @return the sameColorsForSameGroups
     */
    public boolean isSameColorsForSameGroups() {

        return sameColorsForSameGroups;
    }

    /**
     * @param sameColorsForSameGroups the sameColorsForSameGroups to set
     */
    public void setSameColorsForSameGroups( boolean sameColorsForSameGroups ) {

        this.sameColorsForSameGroups = sameColorsForSameGroups;
    }

    /**
     * Returns the {@link FormulaField} which determines the color of the series.
     *
     * @return The {@link FormulaField} which determines the color of the series. May be <code>null</code>.
     */
    public FormulaField getColorFormula() {

        return colorFormula;
    }

    /**
     * Sets the {@link FormulaField} which determines the color of the series. The formula must be a property formula.
     *
     * @param colorFormula The {@link FormulaField} which determines the color of the series. May be <code>null</code>.
     */
    public void setColorFormula( FormulaField colorFormula ) {

        // Only property formulas are accepted; null clears the color formula.
        if( colorFormula != null && colorFormula.getFormulaType() != FormulaField.FORMULA_PROPERTY ) {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        // References of the replaced formula are reset before the swap so the dataset's references
        // are not left pointing at it.
        if( this.colorFormula != null ) {
            this.colorFormula.resetReferences();
        }
        this.colorFormula = colorFormula;
        // The dataset rebuilds its references so they include the new formula.
        if( getDataset() != null ) {
            getDataset().updateReferences();
        }
    }

    /**
     * Returns the colors which are used to paint the series.
     *
     * @return The colors which are used to paint the series, or <code>null</code> if the default paint sequence is used.
     */
    public java.awt.Color[] getColorSequence() {

        // The cast holds because setColorSequence only accepts Color arrays.
        return (java.awt.Color[])colorSequence;
    }

    /**
     * Sets the colors which are used to paint the series. Use <code>null</code> for default color sequence or use the default constant
     * {@link #DEFAULT_COLOR_SEQUENCE}.
     *
     * @param colorSequence The colors which are used to paint the series. Use <code>null</code> for default colors.
     */
    public void setColorSequence( java.awt.Color[] colorSequence ) {

        // Null restores the default paints, but an empty array is refused because cycling the
        // paints by index needs at least one entry.
        if( colorSequence != null && colorSequence.length == 0 ) {
            throw new IllegalArgumentException( "Empty color sequence is not supported." );
        }
        this.colorSequence = colorSequence;
    }

    /**
     * Gets the gradient setting.
     *
     * @return gradient setting
     */
    public GradientSetting getGradientSetting() {
        return gradientSetting;
    }

    /**
     * Sets the gradient setting.
     *
     * @param gradientSetting setting to set
     */
    public void setGradientSetting( GradientSetting gradientSetting ) {
        this.gradientSetting = gradientSetting;
    }

    /**
     * Returns the colorBySeries flag.
     *
     * @return colorBySeries.
     */
    public boolean isColorBySeries() {

        return colorBySeries;
    }

    /**
     * Sets whether to color by series or by category. This only applies for Bar, Chart3D, Gantt and Stock charts.
     *
     * @param colorBySeries colorBySeries.
     */
    public void setColorBySeries( boolean colorBySeries ) {

        // This depends on getStyle, so a subclass must have its style set before this is called.
        // Otherwise the flag is forced back to true.
        ChartStyle style = getStyle();
        // all other styles always color by series
        if( style instanceof BarStyle || style instanceof Chart3DStyle || style instanceof GanttStyle || style instanceof StockStyle ) {
            this.colorBySeries = colorBySeries;
        } else {
            this.colorBySeries = true;
        }
    }

    /**
     * Gets the foregroundAlpha part.
     *
     * @return The foregroundAlpha part.
     */
    public float getForegroundAlpha() {

        return foregroundAlpha;
    }

    /**
     * Sets the foregroundAlpha part.
     *
     * @param alpha The foregroundAlpha part to set.
     */
    public void setForegroundAlpha( float alpha ) {

        // The alpha range is 0 to 1 inclusive, so 0.5 is half transparency.
        if( alpha < 0 || alpha > 1 ) {
            throw new IllegalArgumentException( "Parameter 'foregroundAlpha' less than 0 or greater than 1." );
        }
        this.foregroundAlpha = alpha;
    }

    /**
     * Returns the item label font.
     *
     * @return The item label font.
     */
    public Font getItemLabelFont() {

        return itemLabelFont;
    }

    /**
     * Sets the item label font.
     *
     * @param itemLabelFont The item label font to set.
     */
    public void setItemLabelFont( Font itemLabelFont ) {

        if( itemLabelFont == null ) {
            throw ChartHelper.nullParameterError( "itemLabelFont" );
        }
        this.itemLabelFont = itemLabelFont;
    }

    /**
     * Returns the item label color.
     *
     * @return The item label color.
     */
    public int getItemLabelColor() {

        return itemLabelColor;
    }

    /**
     * Sets the item label color.
     *
     * @param itemLabelColor The item label color to set.
     */
    public void setItemLabelColor( int itemLabelColor ) {

        if( itemLabelColor == -1 ) {
            throw ChartHelper.noColorError( "itemLabelColor" );
        }
        this.itemLabelColor = itemLabelColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void refreshAutoTitles( Chart2 parentChart );

    /**
     * Returns the style of this plot.
     *
     * @return the style
     */
    public abstract ChartStyle getStyle();

    /**
     * {@inheritDoc}
     */
    @Override
    public List getReferencedObject() {

        List depends = new ArrayList();
        if( getColorFormula() != null ) {
            depends.add( getColorFormula() );
        }
        if( getDataset() != null ) {
            depends.addAll( getDataset().getReferencedObject() );
        }
        return depends;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveProperties( PrintWriter writer, int ident ) {

        String pre = BaseUtils.getIndent( ident );
        // Child properties are written one level deeper than the Plot tag itself.
        ident++;

        StringBuilder properties = buildProperties( ident );
        ChartPropertyHelper.writeTag( writer, pre, "Plot", getStyle().getXmlName(), false );
        if( properties.length() > 0 ) {
            writer.print( properties.toString() );
        }
        saveExtraProperties( writer, ident );
        ChartPropertyHelper.writeTag( writer, pre, TOKEN_PLOT, null, true );
    }

    /**
     * Builds the properties from the AbstractPlot.
     *
     * @param ident The ident to append.
     * @return The properties.
     */
    protected StringBuilder buildProperties( int ident ) {

        StringBuilder properties = new StringBuilder();
        // The background color is always written, while most entries below appear only when they
        // differ from their defaults, keeping the saved XML short.
        ChartPropertyHelper.appendAttribute( properties, ident, "Background", "color", String.valueOf( getBackColor() ) );
        if( !isColorBySeries() ) {
            ChartPropertyHelper.appendValue( properties, ident, "ColorBySeries", String.valueOf( isColorBySeries() ) );
        }
        if( getColorFormula() != null ) {
            ChartElementHelper.appendFormula( properties, ident, getColorFormula(), "ColorFormula" );
        }
        ChartPropertyHelper.appendColors( properties, ident, "ColorSequence", getColorSequence() );
        if( !isDrawOutline() ) {
            ChartPropertyHelper.appendValue( properties, ident, "DrawOutline", String.valueOf( isDrawOutline() ) );
        }
        // The outline is written as one element if any of color, style or width is not the
        // default; the reader then restores all three from that element.
        if( getOutlineColor() != DEFAULT_OUTLINE_COLOR || getOutlineStyle() != DEFAULT_OUTLINE_STYLE || getOutlineWidth() != DEFAULT_OUTLINE_WIDTH ) {
            ChartPropertyHelper.appendOutline( properties, null, ident, getOutlineColor(), getOutlineStyle(), getOutlineWidth() );
        }
        // This is an exact float comparison, which works because the default 1.0f is stored
        // unchanged unless the alpha is set.
        if( getForegroundAlpha() != DEFAULT_FOREGROUND_ALPHA ) {
            ChartPropertyHelper.appendValue( properties, ident, "Alpha", String.valueOf( getForegroundAlpha() ) );
        }
        properties.append( getItemShape().appendXml( ident ) );
        if( isSameColorsForSameGroups() ) {
            ChartPropertyHelper.appendValue( properties, ident, "SameColors", String.valueOf( isSameColorsForSameGroups() ) );
        }
        if( isShowLabel() ) {
            ChartPropertyHelper.appendValue( properties, ident, "ShowLabel", String.valueOf( isShowLabel() ) );
        }
        if( isShowValue() ) {
            ChartPropertyHelper.appendValue( properties, ident, "ShowValue", String.valueOf( isShowValue() ) );
        }
        if( !getItemLabelFont().equals( DEFAULT_ITEM_LABEL_FONT ) || getItemLabelColor() != DEFAULT_ITEM_LABEL_COLOR ) {
            ChartPropertyHelper.appendLabel( properties, ident, getItemLabelFont(), getItemLabelColor() );
        }
        if( getItemLabelFormat() != null ) {
            getItemLabelFormat().saveProperties( properties, ident );
        }
        if( getGradientSetting() != null ) {
            ChartPropertyHelper.appendValue( properties, ident, "GradientSetting", gradientSetting.name() );
        }
        return properties;
    }

    /**
     * Can be overwritten in subclasses that need to write some properties.
     *
     * @param writer The writer to save the properties to
     * @param ident The ident to use.
     */
    protected void saveExtraProperties( PrintWriter writer, int ident ) {
        // overwrite me
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties( Element plotNode, Chart2 parent ) {

        NodeList plotSubs = plotNode.getChildNodes();

        // The color formula is read before the loop so that the dataset reference update in
        // setColorFormula runs once, separate from the other nodes.
        FormulaField colorFormula = ChartElementHelper.readFormula( plotSubs, parent, "ColorFormula" );
        if( colorFormula != null ) {
            setColorFormula( colorFormula );
        }
        for( int i = 0; i < plotSubs.getLength(); i++ ) {
            if( plotSubs.item( i ) instanceof Element ) {
                Element childNode = (Element)plotSubs.item( i );
                if( childNode.getNodeName().equals( "Background" ) ) {
                    if( childNode.getAttribute( "color" ).length() > 0 ) {
                        setBackColor( Integer.parseInt( childNode.getAttribute( "color" ) ) );
                    }
                } else if( childNode.getNodeName().equals( "ColorBySeries" ) ) {
                    String colorBySeries = childNode.getAttribute( "value" );
                    if( colorBySeries.length() > 0 ) {
                        setColorBySeries( Boolean.valueOf( colorBySeries ) );
                    }
                } else if( childNode.getNodeName().equals( "ColorSequence" ) ) {
                    String colorSequence = childNode.getAttribute( "value" );
                    IntList values = new IntList();
                    int startPos = 0;
                    // Parses a comma-separated list of int color values, such as "255, 65280" into
                    // two entries. Each part is trimmed, and a non-numeric part throws
                    // NumberFormatException.
                    int endPos = colorSequence.indexOf( ',' );
                    while( endPos >= 0 ) {
                        values.addElement( Integer.parseInt( colorSequence.substring( startPos, endPos ).trim() ) );
                        startPos = endPos + 1;
                        endPos = colorSequence.indexOf( ',', startPos );
                    }
                    // The last value after the final comma, or the only value, is added here, so
                    // the result is never empty. A missing or empty attribute throws when it is
                    // parsed.
                    values.addElement( Integer.parseInt( colorSequence.substring( startPos ).trim() ) );
                    int[] iVals = values.toArray();
                    java.awt.Color[] seriesSequenz = new java.awt.Color[iVals.length];
                    for( int i1 = 0; i1 < iVals.length; i1++ ) {
                        seriesSequenz[i1] = ColorUtils.toJavaColor( iVals[i1] );
                    }
                    setColorSequence( seriesSequenz );
                } else if( childNode.getNodeName().equals( "Alpha" ) ) {
                    String alphaValue = childNode.getAttribute( "value" );
                    if( alphaValue.length() > 0 ) {
                        float alpha = Float.parseFloat( alphaValue );
                        // Negative alpha is ignored, but a value above 1 still reaches the setter,
                        // which throws.
                        if( alpha >= 0 ) {
                            setForegroundAlpha( alpha );
                        }
                    }
                } else if( childNode.getNodeName().equals( "SameColors" ) ) {
                    String sameColorsForSameGroups = childNode.getAttribute( "value" );
                    if( sameColorsForSameGroups.length() > 0 ) {
                        setSameColorsForSameGroups( Boolean.valueOf( sameColorsForSameGroups ) );
                    }
                } else if( childNode.getNodeName().equals( "ShowLabel" ) ) {
                    String showLabel = childNode.getAttribute( "value" );
                    if( showLabel.length() > 0 ) {
                        setShowLabel( Boolean.valueOf( showLabel ) );
                    }
                } else if( childNode.getNodeName().equals( "ShowValue" ) ) {
                    String showValue = childNode.getAttribute( "value" );
                    if( showValue.length() > 0 ) {
                        setShowValue( Boolean.valueOf( showValue ) );
                    }
                } else if( childNode.getNodeName().equals( "Format" ) ) {
                    ChartFormat valueFormat = ChartElementHelper.readFormat( childNode );
                    if( valueFormat != null ) {
                        // Leaves the format null if the node is not recognized; the null is still
                        // stored, which clears any previous format.
                        valueFormat.readProperties( childNode );
                    }
                    setItemLabelFormat( valueFormat );
                } else if( childNode.getNodeName().equals( "ItemShape" ) ) {
                    setItemShape( ItemShape.fromElement( childNode ) );
                } else if( childNode.getNodeName().equals( "DrawOutline" ) ) {
                    String drawOutline = childNode.getAttribute( "value" );
                    if( drawOutline.length() > 0 ) {
                        setDrawOutline( Boolean.valueOf( drawOutline ) );
                    }
                } else if( childNode.getNodeName().equals( "Label" ) ) {
                    NodeList labelsSubs = childNode.getChildNodes();
                    Node fontNode = null;
                    for( int k = 0; k < labelsSubs.getLength() && fontNode == null; k++ ) {
                        if( labelsSubs.item( k ).getNodeType() == Node.ELEMENT_NODE ) {
                            fontNode = labelsSubs.item( k );
                        }
                    }
                    // The nested form takes color and font from the first child element; otherwise
                    // the older attribute form is read.
                    if( fontNode != null ) {
                        setItemLabelColor( ChartElementHelper.readColor( fontNode.getChildNodes() ) );
                        setItemLabelFont( ChartElementHelper.readFont( fontNode.getChildNodes() ) );
                    } else {
                        NamedNodeMap attrs = childNode.getAttributes();
                        for( int y = 0; y < attrs.getLength(); y++ ) {
                            Node attrNode = attrs.item( y );
                            if( attrNode.getNodeName().equals( "font" ) ) {
                                Font font = ChartPropertyHelper.parseFont( attrNode.getNodeValue() );
                                if( font != null ) {
                                    setItemLabelFont( font );
                                }
                            } else if( attrNode.getNodeName().equals( "color" ) ) {
                                int labelColor = Integer.parseInt( attrNode.getNodeValue() );
                                // -1 is skipped because setItemLabelColor would reject it.
                                if( labelColor != -1 ) {
                                    setItemLabelColor( labelColor );
                                }
                            }
                        }
                    }
                } else if( childNode.getNodeName().equals( "Outline" ) ) {
                    NamedNodeMap nodentMap = childNode.getAttributes();
                    for( int attIndex = 0; attIndex < nodentMap.getLength(); attIndex++ ) {
                        Node node = nodentMap.item( attIndex );
                        if( node.getNodeName().equals( "color" ) ) {
                            setOutlineColor( Integer.parseInt( node.getNodeValue() ) );
                        } else if( node.getNodeName().equals( "style" ) ) {
                            int attStyle = Integer.parseInt( node.getNodeValue() );
                            // Only styles 0, 1, 3 and 4 are kept; any other value falls back to
                            // style 1, the default.
                            if( attStyle == 0 || attStyle == 3 || attStyle == 4 || attStyle == 1 ) {
                                setOutlineStyle( attStyle );
                            } else {
                                setOutlineStyle( 1 );
                            }
                        } else if( node.getNodeName().equals( "width" ) ) {
                            int attWidth = Integer.parseInt( node.getNodeValue() );
                            if( attWidth < 1 ) {
                                setOutlineWidth( DEFAULT_OUTLINE_WIDTH );
                            } else {
                                setOutlineWidth( attWidth );
                            }
                        }
                    }
                } else if( childNode.getNodeName().equals( "GradientSetting" ) ) {
                    String gradientSetting = childNode.getAttribute( "value" );
                    if( gradientSetting.length() > 0 ) {
                        // valueOf throws IllegalArgumentException for a name that is not an enum
                        // constant.
                        setGradientSetting( GradientSetting.valueOf( gradientSetting ) );
                    }
                }
            }
        }
    }

    /**
     * Saves the axes of a chart
     *
     * @param writer {@link PrintWriter} The writer used to save the axes.
     * @param ident Number of tabs for indenting.
     * @param data The dataset to save.
     * @param categoryAxis The category axis to save.
     * @param dataAxis The data axis to save.
     */
    static void saveAxes( PrintWriter writer, int ident, BaseDataset data, BaseAxis categoryAxis, BaseAxis dataAxis ) {

        if( data != null ) {
            DatasetHelper.saveDataset( data, writer, ident );
        }
        // Both axes must be non-null; only the dataset may be absent.
        categoryAxis.saveProperties( writer, ident, "CategoryAxis" );
        dataAxis.saveProperties( writer, ident, "DataAxis" );
    }

    /**
     * Appends the positioning of item labels to the property list.
     *
     * @param properties the StringBuilder that contains the properties in xml format.
     * @param ident the number of tabs for indenting.
     * @param alignment the alignment of the item labels.
     * @param position the position of the item labels.
     * @return the new properties.
     */
    static StringBuilder appendItemLabelProperties( StringBuilder properties, int ident, int alignment, int position ) {

        // Alignment 0 and position 10 are treated as defaults and left out of the XML.
        if( alignment != 0 ) {
            ChartPropertyHelper.appendValue( properties, ident, "ItemLabelAlignment", String.valueOf( alignment ) );
        }
        if( position != 10 ) {
            ChartPropertyHelper.appendValue( properties, ident, "ItemLabelPosition", String.valueOf( position ) );
        }
        return properties;
    }
}
