package com.inet.report.chart.plot;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.lib.list.IntList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.FormulaField;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetUtilities;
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
 * Class which encapsulates all information cross plots and styles of a chart. <br>
 */
public abstract class AbstractPlot implements ChartPlot {

    // the xml tokens of plot
    public static final String TOKEN_PLOT = "Plot";

    /**
     * XML element names written by getSubProperties and matched again in readProperties; renaming
     * one breaks reading of charts saved earlier.
     */
    private static final String TOKEN_COLOR_BY_SERIES = "ColorBySeries";
    private static final String TOKEN_COLOR_SEQUENCE = "ColorSequence";
    private static final String TOKEN_SAME_COLORS = "SameColors";
    private static final String TOKEN_SHOW_VALUE = "ShowValue";
    private static final String TOKEN_SHOW_LABEL = "ShowLabel";
    private static final String TOKEN_GRADIENT_SETTING = "GradientSetting";

    /**
    * default color sequence, which is automatically used for painting items
    */
    public static final Color[] DEFAULT_COLOR_SEQUENCE = ChartUtils.getColorFromPaint(DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE);

    /**
     * The default alpha value of the plot foreground (this is the area inside the axes, if present).
     */
    public static final float DEFAULT_FOREGROUND_ALPHA = 1.0f;

    /**
     * Default font for item label.
     */
    public static final Font DEFAULT_ITEM_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /**
     * Encoded color value 0 is written only when the label color differs from it, so changing this
     * default changes how older saved charts read back.
     */
    public static final int DEFAULT_ITEM_LABEL_COLOR = 0; // black

    /**
     * Outline style, width and color defaults are compared in getSubProperties; an outline
     * matching all three is not written at all.
     */
    public static final int DEFAULT_OUTLINE_STYLE = 1;
    public static final int DEFAULT_OUTLINE_WIDTH = 20;
    public static final int DEFAULT_OUTLINE_COLOR = ColorUtils.toCcColor(java.awt.Color.lightGray);

    /**
     * The encoded background color (-1 = transparent) of this plot style.
     */
    private int backgroundColor = -1;

    /**
     * The item label font.
     */
    private Font itemLabelFont = DEFAULT_ITEM_LABEL_FONT;

    /**
     * The item label color.
     */
    private int itemLabelColor = DEFAULT_ITEM_LABEL_COLOR; //black

    /**
     * True if outline should be drawn at Plots like Line plot, polar plot...
     */
    private boolean drawOutline = true;

    /**
     * Color of the outline.
     */
    private int outlineColor = DEFAULT_OUTLINE_COLOR;

    /**
     * Type of the outline
     */
    private int outlineStyle = DEFAULT_OUTLINE_STYLE;

    /**
     * Width of the outline line.
     */
    private int outlineWidth = DEFAULT_OUTLINE_WIDTH;

    /**
     * Whether item labels are shown.
     */
    private boolean showLabel = false;

    /**
     * Whether item values are shown.
     */
    private boolean showValue = false;

    /**
     * The ChartFormat of the item label values.
     */
    private ChartFormat valueFormat;

    /**
     * Property to save the style of all points of all series (e.g. shape).
     */
    private ItemShape itemShape = new ItemShape();

    /**
     * Sets the color which is used for disabling automatically color assignment.
     */
    private boolean sameColorsForSameGroups = false;

    /**
     * The formula to defines the color with this plots and series styles.
     */
    private FormulaField colorFormula;

    /**
     * The color sequence.
     */
    private Paint[] colorSequence = null;

    /**
     * Defines the using color style use, true if the index for color is calculate by the series, otherwise by the
     * categories.
     */
    private boolean colorBySeries = true;

    /**
     * The alpha value for the foreground.
     */
    private float foregroundAlpha = DEFAULT_FOREGROUND_ALPHA;

    /**
     * Null means no gradient setting; only a non-null value is saved.
     */
    private GradientSetting gradientSetting;

    public static enum GradientSetting {
        GradientHorizontal, GradientVertical
    }

    /**
     * Returns the background color of this plot style. The color is encoded in an integer (-1 = transparent).
     *
     * @return the ARGB color.
     */
    public int getBackColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color of this plot style. The color is encoded in an integer (-1 = transparent).
     *
     * @param backgroundColor the ARGB color, -1 for transparent.
     */
    public void setBackColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gets the current style for the item shape.
     *
     * @return the current settings for the item shape.
     */
    public ItemShape getItemShape() {
        return itemShape;
    }

    /**
     * Sets the item shape. An item shape describes the visual appearance of the corresponding items, like for a line or
     * a filled area. An item shape is basically a filled shape which can be outlined, resized, filled and styled in
     * various way.
     *
     * @param itemShape the item shape to set.
     * @throws IllegalArgumentException if the specified shape is <code>null</code>.
     */
    public void setItemShape(ItemShape itemShape) {
        if (itemShape == null) {
            throw ChartUtils.createNullParameterException("itemShape");
        }
        this.itemShape = itemShape;
    }

    /**
     * Gets the color used for outlining the items.
     *
     * @return the color.
     */
    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * Sets the color used for outlining the items.
     *
     * @param outlineColor the color.
     * @throws IllegalArgumentException if parameter color is -1.
     */
    public void setOutlineColor(int outlineColor) {
        if (outlineColor == -1) {
            throw ChartUtils.createNonPermittedColorException("outlineColor");
        }
        this.outlineColor = outlineColor;
    }

    /**
     * Gets the key of the line style constant. This line style constant is used for stroking the outline of the items.
     *
     * @return the style constant.
     */
    public int getOutlineStyle() {
        return outlineStyle;
    }

    /**
     * Sets the key of the line style constant. This line style constant is used for stroking the outline of the items.
     *
     * @param outlineStyle the style constant.
     * @throws IllegalArgumentException if the style constant represented by <code>style</code> does not exist.
     */
    public void setOutlineStyle(int outlineStyle) {
        ChartUtils.checkLineStyle(outlineStyle);
        this.outlineStyle = outlineStyle;
    }

    /**
     * Gets the width of the outline.
     *
     * @return the width.
     */
    public int getOutlineWidth() {
        return outlineWidth;
    }

    /**
     * Sets the width of the outline.
     *
     * @param outlineWidth the width.
     * @throws IllegalArgumentException If the width is less than 1.
     */
    public void setOutlineWidth(int outlineWidth) {
        if (outlineWidth < 1) {
            throw new IllegalArgumentException("The parameter 'outlineWidth' should be greater zero.");
        }
        this.outlineWidth = outlineWidth;
    }

    /**
     * Sets whether outlines should be drawn.
     *
     * @param draw if true outlines are drawn, otherwise not.
     */
    public void setDrawOutline(boolean draw) {
        drawOutline = draw;
    }

    /**
     * Returns true if outlines are drawn for example line plot and polar plot, or not.
     *
     * @return true if outlines are drawn, otherwise false.
     */
    public boolean isDrawOutline() {
        return drawOutline;
    }

    /**
     * Gets the flag determining whether item label (values) should be displayed or not.
     *
     * @return <code>true</code> the label is shown, otherwise <code>false</code>.
     */
    public boolean isShowLabel() {
        return showLabel;
    }

    /**
     * Sets whether item label (values) should be displayed or not.
     *
     * @param showLabel <code>true</code> if the label should be shown, otherwise <code>false</code>.
     */
    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    /**
     * Returns <code>true</code> if the value are shown, otherwise <code>false</code>. A value is always a simple number.
     *
     * @return <code>true</code> if the value are shown, otherwise <code>false</code>.
     */
    public boolean isShowValue() {
        return showValue;
    }

    /**
     * Shows or hide the value.
     *
     * @param showValue <code>true</code> the value are shown, otherwise <code>false</code>.
     */
    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }

    /**
     * Gets the format of the item label values.
     *
     * @return the label values format, or null.
     */
    public ChartFormat getItemLabelFormat() {
        return valueFormat;
    }

    /**
     * Sets the format of the item label values.
     *
     * @param valueFormat the format for the labels.
     */
    public void setItemLabelFormat(ChartFormat valueFormat) {
        this.valueFormat = valueFormat;
    }

    /**
     * Returns true if all items has the same color at the current series. If the return value is false, then the colors
     * by all items are different.
     *
     * @return true each line of series has the same color.
     */
    public boolean isSameColorsForSameGroups() {
        return sameColorsForSameGroups;
    }

    /**
     * Sets the color which is used for disabling automatically color assignment.If the return value is false, then the
     * colors by all items are different.
     *
     * @param sameColor true if each line of series has the same color.
     */
    public void setSameColorsForSameGroups(boolean sameColor) {
        sameColorsForSameGroups = sameColor;
    }

    public FormulaField getColorFormula() {
        return colorFormula;
    }

    public void setColorFormula(FormulaField colorFormula) {
        // Only formulas of type 3 are accepted as color formulas; null clears the formula.
        if (colorFormula != null && colorFormula.getFormulaType() != 3) {
            throw new IllegalArgumentException("This formula is not from type FormulaField.FORMULA_PROPERTY");
        }
        // The replaced formula drops its references before the new one is stored, and the dataset
        // then recomputes its own, so stale references do not remain.
        if (this.colorFormula != null) {
            this.colorFormula.resetReferences();
        }
        this.colorFormula = colorFormula;
        if (getDataset() != null) {
            getDataset().updateReferences();
        }
    }

    /**
     * Gets an array of line colors. The color sequence is used by plot drawing supplier.
     *
     * @return the line color sequence or <code>null</code>.
     */
    public Color[] getColorSequence() {
        // The cast holds because the only setter stores a Color array.
        return (Color[]) colorSequence;
    }

    /**
     * Sets an array of line colors. Changing this sequence of colors changes the default color which is used for
     * display all series.
     *
     * @param colorSequence An array of line colors or <code>null</code>, to use the default color sequence.
     * @throws IllegalArgumentException if the <code>colorSequence</code> is an empty array.
     */
    public void setColorSequence(Color[] colorSequence) {
        // Null restores the default sequence, but an empty array is refused since a sequence needs
        // at least one color to pick from.
        if (colorSequence != null && colorSequence.length == 0) {
            throw new IllegalArgumentException("Empty color sequence is not supported.");
        }
        this.colorSequence = colorSequence;
    }

    public GradientSetting getGradientSetting() {
        return gradientSetting;
    }

    public void setGradientSetting(GradientSetting gradientSetting) {
        this.gradientSetting = gradientSetting;
    }

    /**
     * Gets the flag for using the index by color. A false value is always true by all other styles then bar, 3d,
     * gantt or stock.
     *
     * @return the index is calculate by the series or by the category.
     */
    public boolean isColorBySeries() {
        return colorBySeries;
    }

    /**
     * Sets the flag for using the index by color. A false value is always true by all other styles then bar, 3d,
     * gantt or stock.
     *
     * @param colorBySeries The index is calculate by the series or by the category.
     */
    public void setColorBySeries(boolean colorBySeries) {
        // Only bar, 3D, Gantt and stock styles may color by category; every other style has the
        // flag forced back to true, whatever is passed in.
        ChartStyle style = getStyle();
        if ((style instanceof BarStyle) || (style instanceof Chart3DStyle) || (style instanceof GanttStyle)
                || (style instanceof StockStyle)) {
            this.colorBySeries = colorBySeries;
        } else {
            this.colorBySeries = true;
        }
    }

    /**
     * Gets the value of the foreground alpha.
     *
     * @return the alpha value, a value between 0 and 1.
     */
    public float getForegroundAlpha() {
        return foregroundAlpha;
    }

    /**
     * Sets the value of the foreground alpha.
     *
     * @param foregroundAlpha the alpha value, a value between 0 and 1.
     */
    public void setForegroundAlpha(float foregroundAlpha) {
        if (foregroundAlpha < 0 || foregroundAlpha > 1) {
            throw new IllegalArgumentException("Parameter 'foregroundAlpha' less than 0 or greater than 1.");
        }
        this.foregroundAlpha = foregroundAlpha;
    }

    /**
     * Returns the font for displaying item label.
     *
     * @return the item label font.
     */
    public Font getItemLabelFont() {
        return itemLabelFont;
    }

    /**
     * Sets the font for displaying item label (values).
     *
     * @param itemLabelFont the item label font to set, not null.
     */
    public void setItemLabelFont(Font itemLabelFont) {
        if (itemLabelFont == null) {
            throw ChartUtils.createNullParameterException("itemLabelFont");
        }
        this.itemLabelFont = itemLabelFont;
    }

    /**
     * Returns the color when displaying item labels.
     *
     * @return The color.
     */
    public int getItemLabelColor() {
        return itemLabelColor;
    }

    /**
     * Sets the color for displaying item labels.
     *
     * @param itemLabelColor The color.
     * @throws IllegalArgumentException if parameter color is -1.
     */
    public void setItemLabelColor(int itemLabelColor) {
        if (itemLabelColor == -1) {
            throw ChartUtils.createNonPermittedColorException("itemLabelColor");
        }
        this.itemLabelColor = itemLabelColor;
    }

    /**
     * Returns the {@link ChartStyle} that belongs to this plot.
     *
     * @return a plot style.
     */
    public abstract ChartStyle getStyle();

    /**
     * Sets the values for titles (like the titles of axis) if they are not set by the user.
     *
     * @param chart a chart of the report.
     */
    @Override
    public abstract void refreshAutoTitles(Chart2 chart);

    /**
     * Collects the color formula, if any, followed by everything the dataset references; the
     * result is empty when neither is set.
     */
    @Override
    public List getReferencedObject() {
        List list = new ArrayList();
        if (getColorFormula() != null) {
            list.add(getColorFormula());
        }
        if (getDataset() != null) {
            list.addAll(getDataset().getReferencedObject());
        }
        return list;
    }

    /**
     * Writes the opening Plot token with the style attributes, then the buffered sub tokens, then
     * subclass output, then the closing token; readProperties expects this nesting.
     */
    @Override
    public void saveProperties(PrintWriter pw, int deepth) {
        StringBuilder subTokens;
        String indent = BaseUtils.getIndent(deepth);
        // Children are written one level deeper than the Plot token itself.
        deepth++;
        subTokens = getSubProperties(deepth);

        XMLUtilities.writeExpandedToken(pw, indent, TOKEN_PLOT, getStyle().getXMLAttributes(), false);

        if (subTokens.length() > 0) {
            pw.print(subTokens.toString());
        }
        saveSubProperties(pw, deepth);
        XMLUtilities.writeExpandedToken(pw, indent, TOKEN_PLOT, null, true);
    }

    /**
     * Most values are written only when they differ from their default, so a plot with all
     * defaults produces little more than Background, the color sequence and the item shape.
     */
    protected StringBuilder getSubProperties(int deepth) {
        StringBuilder subTokens = new StringBuilder();
        XMLUtilities.writeToken(subTokens, deepth, "Background", "color",
                                String.valueOf(getBackColor()));

        // Only false is written, because true is the default.
        if (!isColorBySeries()) {
            XMLUtilities.writeValueToken(subTokens, deepth, TOKEN_COLOR_BY_SERIES, String.valueOf(isColorBySeries()));
        }
        if (getColorFormula() != null) {
            ChartXMLUtils.savePropertyFormula(subTokens, deepth, getColorFormula(), "ColorFormula");
        }

        XMLUtilities.writeColorSequence(subTokens, deepth, TOKEN_COLOR_SEQUENCE, getColorSequence());

        if (!isDrawOutline()) {
            XMLUtilities.writeValueToken(subTokens, deepth, "DrawOutline", String.valueOf(isDrawOutline()));
        }

        if (getOutlineColor() != DEFAULT_OUTLINE_COLOR || getOutlineStyle() != DEFAULT_OUTLINE_STYLE
                || getOutlineWidth() != DEFAULT_OUTLINE_WIDTH) {
            XMLUtilities.writeOutline(subTokens, null, deepth, getOutlineColor(), getOutlineStyle(), getOutlineWidth());
        }

        if (getForegroundAlpha() != DEFAULT_FOREGROUND_ALPHA) {
            XMLUtilities.writeValueToken(subTokens, deepth, "Alpha", String.valueOf(getForegroundAlpha()));
        }

        subTokens.append(getItemShape().getProperties(deepth));

        if (isSameColorsForSameGroups()) {
            XMLUtilities.writeValueToken(subTokens, deepth, TOKEN_SAME_COLORS,
                                         String.valueOf(isSameColorsForSameGroups()));
        }
        if (isShowLabel()) {
            XMLUtilities.writeValueToken(subTokens, deepth, TOKEN_SHOW_LABEL, String.valueOf(isShowLabel()));
        }
        if (isShowValue()) {
            XMLUtilities.writeValueToken(subTokens, deepth, TOKEN_SHOW_VALUE, String.valueOf(isShowValue()));
        }
        if (!getItemLabelFont().equals(DEFAULT_ITEM_LABEL_FONT) || getItemLabelColor() != DEFAULT_ITEM_LABEL_COLOR) {
            XMLUtilities.writeLabel(subTokens, deepth, getItemLabelFont(), getItemLabelColor());
        }
        if (getItemLabelFormat() != null) {
            getItemLabelFormat().saveProperties(subTokens, deepth);
        }
        if (getGradientSetting() != null) {
            // The enum name is written so GradientSetting.valueOf can read it back.
            XMLUtilities.writeValueToken(subTokens, deepth, TOKEN_GRADIENT_SETTING, gradientSetting.name());
        }
        return subTokens;
    }

    /**
     * saves symmetric properties against the readProperties
     *
     * @param pw the PrintWriter
     * @param deepth the deepth
     */
    protected void saveSubProperties(PrintWriter pw, int deepth) {
    }

    /**
     * The color formula is read from the child list before the loop; every other known child
     * element is applied by its name, and unknown elements are ignored.
     */
    @Override
    public void readProperties(Element element, Chart2 chartElement) {
        final NodeList children = element.getChildNodes();
        FormulaField formula = ChartXMLUtils.getPropertyFormula(children, chartElement, "ColorFormula");
        if (formula != null) {
            setColorFormula(formula);
        }
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                final Element child = (Element) children.item(i);
                if (child.getNodeName().equals("Background")) {
                    // An empty color attribute leaves the current background unchanged.
                    if (child.getAttribute("color").length() > 0) {
                        setBackColor(Integer.parseInt(child.getAttribute("color")));
                    }
                } else if (child.getNodeName().equals(TOKEN_COLOR_BY_SERIES)) {
                    String value = child.getAttribute("value");
                    if (value.length() > 0) {
                        setColorBySeries(Boolean.valueOf(value));
                    }
                } else if (child.getNodeName().equals(TOKEN_COLOR_SEQUENCE)) {
                    // The value is a comma separated list of encoded colors, for example "255,
                    // 65280" gives two colors. A missing or empty attribute makes parseInt throw
                    // NumberFormatException.
                    String colorSequence = child.getAttribute("value");
                    IntList colors = new IntList();

                    int comma = 0;
                    int position = colorSequence.indexOf(',');
                    while (position >= 0) {
                        colors.addElement(Integer.parseInt(colorSequence.substring(comma, position).trim()));
                        comma = position + 1;
                        position = colorSequence.indexOf(',', comma);
                    }
                    // The text after the last comma, or the whole string when there is no comma,
                    // is the final entry.
                    colors.addElement(Integer.parseInt(colorSequence.substring(comma).trim()));

                    int[] tmp = colors.toArray();
                    Color[] newColorSequence = new Color[tmp.length];
                    for (int k = 0; k < tmp.length; k++) {
                        newColorSequence[k] = ColorUtils.toJavaColor(tmp[k]);
                    }
                    setColorSequence(newColorSequence);
                } else if (child.getNodeName().equals("Alpha")) {
                    String alphaStr = child.getAttribute("value");
                    if (alphaStr.length() > 0) {
                        float alpha = Float.parseFloat(alphaStr);
                        // Negative alpha values are skipped; values above 1 still reach the setter
                        // and throw.
                        if (alpha >= 0.0f) {
                            setForegroundAlpha(alpha);
                        }
                    }
                } else if (child.getNodeName().equals(TOKEN_SAME_COLORS)) {
                    String value = child.getAttribute("value");
                    if (value.length() > 0) {
                        setSameColorsForSameGroups(Boolean.valueOf(value));
                    }
                } else if (child.getNodeName().equals(TOKEN_SHOW_LABEL)) {
                    String value = child.getAttribute("value");
                    if (value.length() > 0) {
                        setShowLabel(Boolean.valueOf(value));
                    }
                } else if (child.getNodeName().equals(TOKEN_SHOW_VALUE)) {
                    String value = child.getAttribute("value");
                    if (value.length() > 0) {
                        setShowValue(Boolean.valueOf(value));
                    }
                } else if (child.getNodeName().equals("Format")) {
                    ChartFormat format = ChartXMLUtils.getChartFormat(child);
                    if (format != null) {
                        format.readProperties(child);
                    }
                    // The format is set even when it is null, which clears any earlier format.
                    setItemLabelFormat(format);
                } else if (child.getNodeName().equals("ItemShape")) {
                    setItemShape(ItemShape.getItemShape(child));
                } else if (child.getNodeName().equals("DrawOutline")) {
                    String value = child.getAttribute("value");
                    if (value.length() > 0) {
                        setDrawOutline(Boolean.valueOf(value));
                    }
                } else if (child.getNodeName().equals("Label")) {
                    NodeList fontChildren = child.getChildNodes();
                    Node fontNode = null;
                    for (int k = 0; k < fontChildren.getLength() && fontNode == null; k++) {
                        if (fontChildren.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            fontNode = fontChildren.item(k);
                        }
                    }
                    // The nested form reads color and font from the first child element; otherwise
                    // the font and color attributes of the element itself are used.
                    if (fontNode != null) {
                        setItemLabelColor(ChartXMLUtils.readFontColorXML2(fontNode.getChildNodes()));
                        setItemLabelFont(ChartXMLUtils.readFontXML2(fontNode.getChildNodes()));
                    } else {
                        NamedNodeMap atts = child.getAttributes();
                        for (int k = 0; k < atts.getLength(); k++) {
                            Node att = atts.item(k);
                            if (att.getNodeName().equals("font")) {
                                Font font = XMLUtilities.readFont(att.getNodeValue());
                                if (font != null) {
                                    setItemLabelFont(font);
                                }
                            } else if (att.getNodeName().equals("color")) {
                                int col = Integer.parseInt(att.getNodeValue());
                                // Transparent (-1) is skipped here because setItemLabelColor would
                                // reject it.
                                if (col != -1) {
                                    setItemLabelColor(col);
                                }
                            }
                        }
                    }
                } else if (child.getNodeName().equals("Outline")) {
                    NamedNodeMap atts = child.getAttributes();
                    for (int k = 0; k < atts.getLength(); k++) {
                        Node att = atts.item(k);
                        if (att.getNodeName().equals("color")) {
                            setOutlineColor(Integer.parseInt(att.getNodeValue()));
                        } else if (att.getNodeName().equals("style")) {
                            int value = Integer.parseInt(att.getNodeValue());
                            // unknown line styles fall back to the default style
                            if (value == 0 || value == 3 || value == 4 || value == 1) {
                                setOutlineStyle(value);
                            } else {
                                setOutlineStyle(DEFAULT_OUTLINE_STYLE);
                            }
                        } else if (att.getNodeName().equals("width")) {
                            int value = Integer.parseInt(att.getNodeValue());
                            // Widths below 1 become the default, which avoids the exception in
                            // setOutlineWidth.
                            if (value < 1) {
                                setOutlineWidth(DEFAULT_OUTLINE_WIDTH);
                            } else {
                                setOutlineWidth(value);
                            }
                        }
                    }
                } else if (child.getNodeName().equals(TOKEN_GRADIENT_SETTING)) {
                    String value = child.getAttribute("value");
                    if (value.length() > 0) {
                        // An unknown name makes valueOf throw IllegalArgumentException.
                        gradientSetting = GradientSetting.valueOf(value);
                    }
                }
            }
        }
    }

    /**
     * The dataset is optional, but both axes must be non-null. The axes are written after the
     * dataset, under the element names CategoryAxis and DataAxis.
     */
    static void saveSubProperties(PrintWriter pw, int deepth, BaseDataset dataset, BaseAxis categoryAxis,
                                  BaseAxis dataAxis) {
        if (dataset != null) {
            DatasetUtilities.saveProperties(dataset, pw, deepth);
        }
        String tmp = "CategoryAxis";
        categoryAxis.saveProperties(pw, deepth, tmp);
        tmp = "DataAxis";
        dataAxis.saveProperties(pw, deepth, tmp);
    }

    static StringBuilder addSubProperties(StringBuilder subTokens, int deepth, int labelRotationAngle,
                                          int labelAlignment) {
        // The rotation angle is written under the ItemLabelAlignment name; 0 counts as the default
        // and is left out.
        if (labelRotationAngle != 0) {
            XMLUtilities.writeValueToken(subTokens, deepth, "ItemLabelAlignment", String.valueOf(labelRotationAngle));
        }

        // Alignment 10 counts as the default and is not written.
        if (labelAlignment != 10) {
            XMLUtilities.writeValueToken(subTokens, deepth, "ItemLabelPosition", String.valueOf(labelAlignment));
        }
        return subTokens;
    }
}
