package com.inet.report.chart.plot;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import com.inet.lib.list.IntList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetUtilities;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.format.ChartFormat;

import java.awt.Color;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class <code>PiePlot</code> contains properties for source and visualization of a chart with pie plot type.
 */
public class PiePlot extends AbstractPlot {

    /**
     * XML token name for the item label background color; read from either a "color" or a "value"
     * attribute, written with "value".
     */
    private static final String TOKEN_ITEM_LABEL_BACKGROUND = "ItemLabelBackground";

    /**
     * XML token name for the gap between a pie section and its label.
     */
    private static final String TOKEN_ITEM_LABEL_GAP = "ItemLabelGap";

    /**
     * The token for the item label outline (misspelled variant, only read).
     */
    private static final String TOKEN_ITEM_LABEL_OUTLINE = "ItemLabeOutline";

    /**
     * The token for the item label outline.
     */
    private static final String TOKEN_ITEM_LABEL_OUTLINE_XML2 = "ItemLabelOutline";

    /**
     * XML token name for the flag that turns the item label outline on or off; it is written only
     * when the flag is false.
     */
    private static final String TOKEN_DRAW_ITEM_LABEL_OUTLINE = "DrawItemLabelOutline";

    /**
     * The token for ignoring zero values.
     */
    private static final String TOKEN_IGNORE_ZERO_VALUES = "IgnoreZeroValues";

    /**
     * The token for the rotation angle.
     */
    private static final String TOKEN_ROTATION_ANGLE = "RotationAngle";

    /**
     * The token for the section index.
     */
    private static final String TOKEN_SECTION_INDEX = "SectionIndex";

    /**
     * The token for the section indexes.
     */
    private static final String TOKEN_SECTION_INDEXES = "SectionIndexes";

    /**
     * The token for the expand slice percent.
     */
    private static final String TOKEN_EXPAND_PERCENT = "ExpandPercent";

    /**
     * The default style.
     */
    public static final PieStyle DEFAULT_STYLE = PieStyle.PIE2D;

    /**
     * The default rotation angle.
     */
    public static final double DEFAULT_ROTATION_ANGLE = 90.0;

    /**
     * The default item labels gap.
     */
    public static final double DEFAULT_ITEM_LABEL_GAP = 0.05;

    /**
     * The default item labels background color.
     */
    public static final int DEFAULT_ITEM_LABEL_BACKGROUND_COLOR = ColorUtils.toCcColor(new Color(255, 255, 192));

    /**
     *
     * The default color for the outline of the item labels.
     *
     */
    public static final int DEFAULT_ITEM_LABEL_OUTLINE_COLOR = 0;

    /**
     *
     * The default style for the outline of the item labels.
     *
     */
    public static final int DEFAULT_ITEM_LABEL_OUTLINE_STYLE = 1;

    /**
     *
     * The default width for the outline of the item labels.
     *
     */
    public static final int DEFAULT_ITEM_LABEL_OUTLINE_WIDTH = 20;

    /**
     * The default expand percent.
     */
    public static final double DEFAULT_EXPAND_PERCENT = 0.1;

    /**
     * Never null; both constructors and setStyle reject null.
     */
    private PieStyle style;

    /**
     * Null until setDataset or readDataset is called, so getDataset and the save and title methods
     * must handle null.
     */
    private PieDataset dataset;

    private boolean ignoreZeroValues;

    /**
     * Starts at DEFAULT_ROTATION_ANGLE; setRotationAngle accepts any value without range checks.
     */
    private double rotationAngle;

    /**
     * Kept in the range 0 to 0.49 by setItemLabelGap, so a value of 0.8 is stored as 0.49.
     */
    private double itemLabelGap;

    private int itemLabelBackgroundColor;

    /**
     * Never -1 when set through setItemLabelOutlineColor, which rejects that value.
     */
    private int itemLabelOutlineColor;

    private int itemLabelOutlineStyle;

    /**
     * At least 1 when set through setItemLabelOutlineWidth.
     */
    private int itemLabelOutlineWidth;

    private boolean drawItemLabelOutline;

    private PieLegendLayout legendLayout;

    /**
     * Never null; held as a private copy so callers cannot change it through the array they passed
     * or received.
     */
    private int[] sectionIndexes;

    /**
     * At least 0.10 when set through setExpandPercent, so 0.05 is stored as 0.10.
     */
    private double expandPercent;

    /**
     * Construct a new <code>PiePlot</code> object with default <code>PieStyle</code>.
     */
    public PiePlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Construct a new <code>PiePlot</code> object.
     *
     * @param style the style for the plot
     */
    public PiePlot(PieStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }

        this.style = style;
        // The outline color is reset explicitly, so the plot does not keep whatever value the
        // superclass chose.
        setOutlineColor(DEFAULT_OUTLINE_COLOR);

        rotationAngle = DEFAULT_ROTATION_ANGLE;

        this.itemLabelGap = DEFAULT_ITEM_LABEL_GAP;

        this.itemLabelBackgroundColor = DEFAULT_ITEM_LABEL_BACKGROUND_COLOR;

        this.itemLabelOutlineColor = DEFAULT_ITEM_LABEL_OUTLINE_COLOR;
        this.itemLabelOutlineStyle = DEFAULT_ITEM_LABEL_OUTLINE_STYLE;
        this.itemLabelOutlineWidth = DEFAULT_ITEM_LABEL_OUTLINE_WIDTH;

        drawItemLabelOutline = true;

        ignoreZeroValues = false; // do not ignore zero values
        legendLayout = PieLegendLayout.SHOW_LABEL;
        sectionIndexes = new int[0];
        expandPercent = DEFAULT_EXPAND_PERCENT;
    }

    @Override
    public BaseDataset getDataset() {
        return dataset;
    }

    /**
     * Sets new dataset for pie plot.
     *
     * @param dataset the dataset for pie plot
     */
    public void setDataset(PieDataset dataset) {
        if (dataset == null) {
            throw ChartUtils.createNullParameterException("dataset");
        }

        this.dataset = dataset;
        // References are refreshed right after assignment, so the new dataset is consistent before
        // anything reads it.
        this.dataset.updateReferences();
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style for pie plot.
     *
     * @param style the style for pie plot
     */
    public void setStyle(PieStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
    }

    /**
     * Determines whether to ignore zero (0) values.
     *
     * @return whether to ignore zero (0) values
     */
    public boolean isIgnoreZeroValues() {
        return ignoreZeroValues;
    }

    /**
     * Sets whether to ignore zero (0) values.
     *
     * @param ignoreZeroValues whether to ignore zero (0) values
     */
    public void setIgnoreZeroValues(boolean ignoreZeroValues) {
        this.ignoreZeroValues = ignoreZeroValues;
    }

    /**
     * Returns the rotation angle for pie plot.
     *
     * @return the rotation angle for pie plot
     */
    public double getRotationAngle() {
        return rotationAngle;
    }

    /**
     * Sets the rotation angle for pie plot.
     *
     * @param rotationAngle the rotation angle
     */
    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    /**
     * Returns the gap from section to labels.
     *
     * @return the gap from section to labels
     */
    public double getItemLabelGap() {
        return itemLabelGap;
    }

    /**
     * Sets the gap from section to labels. Values above 0.49 are reduced to 0.49.
     *
     * @param labelGap the gap from section to labels
     */
    public void setItemLabelGap(double labelGap) {
        if (labelGap < 0) {
            throw new IllegalArgumentException("The gap is less than zero.");
        }
        if (labelGap > 0.49) {
            // Gaps above 0.49 are clamped rather than rejected, so a gap of 0.7 silently becomes
            // 0.49.
            labelGap = 0.49;
        }
        this.itemLabelGap = labelGap;
    }

    /**
     * Returns a boolean indicating whether or not the outline for item labels will be drawn.
     *
     * @return A boolean indicating whether or not the outline for item labels will be drawn.
     */
    public boolean isDrawItemLabelOutline() {
        return drawItemLabelOutline;
    }

    /**
     * Sets whether or not the outline for item labels will be drawn.
     *
     * @param drawItemLabelOutline  A boolean indicating whether or not the outline for item labels will be drawn.
     */
    public void setDrawItemLabelOutline(boolean drawItemLabelOutline) {
        this.drawItemLabelOutline = drawItemLabelOutline;
    }

    /**
     * Returns the background color of the item labels.
     *
     * @return the background color
     */
    public int getItemLabelBackColor() {
        return itemLabelBackgroundColor;
    }

    /**
     * Sets the background color of the item labels.
     *
     * @param backgroundColor the background color
     */
    public void setItemLabelBackColor(int backgroundColor) {
        this.itemLabelBackgroundColor = backgroundColor;
    }

    /**
     *
     * Returns the outline color of the item labels.
     *
     * @return The outline color of the item labels.
     */
    public int getItemLabelOutlineColor() {
        return itemLabelOutlineColor;
    }

    /**
     *
     * Sets the outline color of the item labels.
     * If the value is -1 an exception will be triggered.
     *
     * @param outlineColor  The outline color of the item labels.
     */
    public void setItemLabelOutlineColor(int outlineColor) {
        if (outlineColor == -1) {
            throw ChartUtils.createNonPermittedColorException("outlineColor");
        }

        this.itemLabelOutlineColor = outlineColor;
    }

    /**
     *
     * Returns the outline style of the item labels.
     *
     * @return The outline style of the item labels.
     */
    public int getItemLabelOutlineStyle() {
        return itemLabelOutlineStyle;
    }

    /**
     *
     * Sets the outline style of the item labels.
     *
     * @param outlineStyle  The outline style of the item labels.
     */
    public void setItemLabelOutlineStyle(int outlineStyle) {
        this.itemLabelOutlineStyle = outlineStyle;
    }

    /**
     *
     * Returns the outline width of the item labels.
     *
     * @return The outline width of the item labels.
     */
    public int getItemLabelOutlineWidth() {
        return itemLabelOutlineWidth;
    }

    /**
     * Sets the outline width of the item labels.
     *
     * @param outlineWidth  The outline width of the item labels.
     */
    public void setItemLabelOutlineWidth(int outlineWidth) {
        if (outlineWidth < 1) {
            throw new IllegalArgumentException("The parameter 'itemLabelOutlineWidth' should be greater zero.");
        }
        this.itemLabelOutlineWidth = outlineWidth;
    }

    /**
     * Returns the layout of the legend.
     *
     * @return the layout of the legend
     */
    public PieLegendLayout getLegendLayout() {
        return legendLayout;
    }

    /**
     * Sets the layout of the legend.
     *
     * @param legendLayout the layout of the legend
     */
    public void setLegendLayout(PieLegendLayout legendLayout) {
        if (legendLayout == null) {
            throw ChartUtils.createNullParameterException("legendLayout");
        }

        this.legendLayout = legendLayout;
    }

    /**
     * Returns the indexes of expanded sections.
     *
     * @return the indexes array
     */
    public int[] getSectionIndexes() {
        // A copy is returned, so changing the result does not change the plot.
        return sectionIndexes.clone();
    }

    /**
     * Sets the indexes of expanded sections.
     *
     * @param sectionIndexes the indexes array
     */
    public void setSectionIndexes(int[] sectionIndexes) {
        if (sectionIndexes == null) {
            throw ChartUtils.createNullParameterException("sectionIndexes");
        }

        // The array is copied, so later changes by the caller do not reach the plot.
        this.sectionIndexes = sectionIndexes.clone();
    }

    /**
     * Returns the percent of expand.
     *
     * @return the percent of expand
     */
    public double getExpandPercent() {
        return expandPercent;
    }

    /**
     * Sets the percent of expand. Values below 0.1 are raised to 0.1.
     *
     * @param expandPercent the percent of expand
     */
    public void setExpandPercent(double expandPercent) {
        if (expandPercent < 0) {
            throw new IllegalArgumentException("Parameter 'expandPercent' less than zero.");
        }
        if (expandPercent < 0.10) {
            // Values from 0 up to 0.10 are raised rather than rejected, so 0.05 becomes 0.10.
            expandPercent = 0.10;
        }
        this.expandPercent = expandPercent;
    }

    @Override
    public void refreshAutoTitles(Chart2 chart) {

        if (getDataset() != null) {
            LabelProvider labels = getDataset().getLabelProvider();
            ChartRenderer.setAutoTitle(chart.getHeaderTitle(), labels.getLabel(0));
        }
    }

    /**
     * Builds the section label generator. It returns null when neither value nor label is shown,
     * so callers must handle null.
     */
    PieSectionLabelGenerator createLabelGenerator(Locale locale) {

        // Falls back to the locale's plain number format unless the plot's item label format is
        // itself a NumberFormat.
        NumberFormat format = NumberFormat.getInstance(locale);
        if (getItemLabelFormat() instanceof NumberFormat) {
            ChartFormat chartFormat = getItemLabelFormat();
            // This sets the locale on the plot's own format object, so the change stays after the
            // call.
            chartFormat.setLocale(locale);

            format = (NumberFormat) chartFormat;
        }

        PieSectionLabelGenerator generator = null;
        boolean isItemLabelPercentFormat = ChartUtils.isPercentFormat(getItemLabelFormat());

        // {0} = section label, {1} = value, {2} = percentage
        StringBuilder sectionLabelFormat = new StringBuilder();
        if (isItemLabelPercentFormat) {
            // With a percent format the percentage placeholder is used, so a section that is 25%
            // of the total shows as 25% instead of its raw value.
            sectionLabelFormat.append("{2}");
        } else {
            sectionLabelFormat.append("{1}");
        }
        if (isShowValue()) {
            if (isShowLabel()) {
                // The label is put in front of the value with three spaces, for example "{0}
                // {1}".
                sectionLabelFormat =
                    new StringBuilder("{0}   ").append(sectionLabelFormat);
            }
            generator = new StandardPieSectionLabelGenerator(sectionLabelFormat.toString(), format, format);
        } else {
            if (isShowLabel()) {
                generator = new StandardPieSectionLabelGenerator("{0}", format, format);
            }
        }
        return generator;
    }

    @Override
    protected StringBuilder getSubProperties(int indent) {
        // Only properties that differ from their defaults are written, so a plot with all defaults
        // adds nothing here.
        StringBuilder buf = super.getSubProperties(indent);

        if (getItemLabelBackColor() != DEFAULT_ITEM_LABEL_BACKGROUND_COLOR) {
            XMLUtilities.writeToken(buf, indent, TOKEN_ITEM_LABEL_BACKGROUND, "value", String.valueOf(getItemLabelBackColor()));
        }

        if (getItemLabelGap() != DEFAULT_ITEM_LABEL_GAP) {
            XMLUtilities.writeValueToken(buf, indent, TOKEN_ITEM_LABEL_GAP, String.valueOf(getItemLabelGap()));
        }

        if (!isDrawItemLabelOutline()) {
            XMLUtilities.writeValueToken(buf, indent, TOKEN_DRAW_ITEM_LABEL_OUTLINE, String.valueOf(isDrawItemLabelOutline()));
        }

        // One outline token is written when any of color, style or width differs from its default,
        // and it uses the correctly spelled token name.
        if (getItemLabelOutlineColor() != DEFAULT_ITEM_LABEL_OUTLINE_COLOR
            || getItemLabelOutlineStyle() != DEFAULT_ITEM_LABEL_OUTLINE_STYLE
            || getItemLabelOutlineWidth() != DEFAULT_ITEM_LABEL_OUTLINE_WIDTH) {
            XMLUtilities.writeOutline(
                buf,
                TOKEN_ITEM_LABEL_OUTLINE_XML2,
                indent,
                getItemLabelOutlineColor(),
                getItemLabelOutlineStyle(),
                getItemLabelOutlineWidth());
        }

        if (isIgnoreZeroValues()) {
            XMLUtilities.writeValueToken(buf, indent, TOKEN_IGNORE_ZERO_VALUES, String.valueOf(isIgnoreZeroValues()));
        }
        if (!getLegendLayout().equals(PieLegendLayout.SHOW_LABEL)) {
            StringBuilder layoutToken = getLegendLayout().getProperties(indent);
            buf.append(layoutToken);
        }

        if (getRotationAngle() != DEFAULT_ROTATION_ANGLE) {
            XMLUtilities.writeValueToken(buf, indent, TOKEN_ROTATION_ANGLE, String.valueOf(getRotationAngle()));
        }

        // The expand percent is written only together with section indexes, so without expanded
        // sections it is not saved.
        if (getSectionIndexes().length > 0) {
            // getSectionIndexes returns a copy each time; this local copy is reused for the loop.
            int[] sectionIndex = getSectionIndexes();
            XMLUtilities.writeExpandedToken(buf, indent, TOKEN_SECTION_INDEXES, null, false);
            for (int element : sectionIndex) {
                XMLUtilities.writeValueToken(buf, indent + 1, TOKEN_SECTION_INDEX, String.valueOf(element));
            }
            XMLUtilities.writeExpandedToken(buf, indent, TOKEN_SECTION_INDEXES, null, true);

            XMLUtilities.writeValueToken(buf, indent, TOKEN_EXPAND_PERCENT, String.valueOf(getExpandPercent()));
        }

        return buf;
    }

    @Override
    protected void saveSubProperties(PrintWriter pw, int indent) {
        super.saveSubProperties(pw, indent);
        // The dataset is saved one level deeper than this plot's own properties.
        indent++;
        if (getDataset() != null) {
            DatasetUtilities.saveProperties(getDataset(), pw, indent);
        }
    }

    @Override
    public void readProperties(Element parent, Chart2 chart) {
        super.readProperties(parent, chart);
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {

            if (list.item(i) instanceof Element) {
                Element childElement = (Element)list.item(i);
                if (childElement.getNodeName().equals(TOKEN_ITEM_LABEL_BACKGROUND)) {
                    String val = childElement.getAttribute("color");
                    if (val.length() == 0) {
                        val = childElement.getAttribute("value");
                    }
                    if (val.length() > 0)
                        setItemLabelBackColor(Integer.parseInt(val));
                } else if (childElement.getNodeName().equals(TOKEN_ITEM_LABEL_GAP)) {
                    String val = childElement.getAttribute("value");
                    if (val.length() > 0) {
                        double valDouble = Double.valueOf(val);
                        // Negative gaps are skipped here because setItemLabelGap would throw on
                        // them.
                        if (valDouble >= 0)
                            setItemLabelGap(valDouble);
                    }
                } else if (childElement.getNodeName().equals(TOKEN_DRAW_ITEM_LABEL_OUTLINE)) {
                    String val = childElement.getAttribute("value");
                    if (val.length() > 0)
                        setDrawItemLabelOutline(Boolean.valueOf(val));
                } else if (childElement.getNodeName().equals(TOKEN_ITEM_LABEL_OUTLINE)
                    || childElement.getNodeName().equals(TOKEN_ITEM_LABEL_OUTLINE_XML2)) {
                    String val = childElement.getAttribute("color");
                    if (val.length() > 0)
                        setItemLabelOutlineColor(Integer.parseInt(val));
                    val = childElement.getAttribute("style");
                    if (val.length() > 0) {
                        int styleInt = Integer.parseInt(val);
                        // only the styles 0, 3, 4 and 1 are accepted, anything else falls back to 1
                        if (styleInt == 0
                            || styleInt == 3
                            || styleInt == 4
                            || styleInt == 1) {
                            setItemLabelOutlineStyle(styleInt);
                        } else {
                            // Unknown style codes are replaced with 1 instead of failing the load.
                            setItemLabelOutlineStyle(1);
                        }
                    }
                    val = childElement.getAttribute("width");
                    if (val.length() > 0) {
                        int width = Integer.parseInt(val);
                        if (width < 1) {
                            // Widths below 1 are replaced with the default because
                            // setItemLabelOutlineWidth would throw on them.
                            setItemLabelOutlineWidth(DEFAULT_ITEM_LABEL_OUTLINE_WIDTH);
                        } else {
                            setItemLabelOutlineWidth(width);
                        }
                    }
                } else if (childElement.getNodeName().equals(TOKEN_IGNORE_ZERO_VALUES)) {
                    String val = childElement.getAttribute("value");
                    if (val.length() > 0)
                        setIgnoreZeroValues(Boolean.valueOf(val));
                } else if (childElement.getNodeName().equals("LegendLayout")) {
                    setLegendLayout(PieLegendLayout.getPieLegendLayout(childElement));
                } else if (childElement.getNodeName().equals(TOKEN_ROTATION_ANGLE)) {
                    String val = childElement.getAttribute("value");
                    if (val.length() > 0) {
                        setRotationAngle(Double.valueOf(val));
                    }
                } else if (childElement.getNodeName().equals(TOKEN_SECTION_INDEXES)) {
                    NodeList indexList = childElement.getChildNodes();
                    // The current format stores one child element per index; each child must have
                    // a "value" attribute.
                    if (indexList.getLength() > 0) {
                        IntList valInt = new IntList();
                        for (int indx = 0; indx < indexList.getLength(); indx++) {
                            if (!(indexList.item(indx) instanceof Element)) {
                                continue;
                            }
                            // Every child element must have a "value" attribute, otherwise
                            // getNamedItem returns null and the load fails.
                            valInt.addElement(Integer.valueOf(indexList.item(indx).getAttributes().getNamedItem("value").getNodeValue()).intValue());
                        }
                        setSectionIndexes(valInt.toArray());
                    } else {
                        // older format: comma separated list in the value attribute
                        String val = childElement.getAttribute("value");
                        IntList valInt = new IntList();
                        // An empty "value" attribute leaves the section indexes unchanged.
                        if (val.length() > 0) {
                            StringTokenizer tokenizer = new StringTokenizer(val, ",", false);
                            while (tokenizer.hasMoreTokens()) {
                                String token = tokenizer.nextToken();
                                valInt.addElement(Integer.valueOf(token));
                            }
                            setSectionIndexes(valInt.toArray());
                        }
                    }
                } else if (childElement.getNodeName().equals(TOKEN_EXPAND_PERCENT)) {
                    String val = childElement.getAttribute("value");
                    if (val.length() > 0) {
                        // Values below 0.10 are raised to 0.10 by the setter; negative values
                        // throw.
                        setExpandPercent(Double.valueOf(val));
                    }
                } else if (childElement.getNodeName().equals("Dataset")) {
                    readDataset(childElement, chart);
                }
            }
        }
    }

    /**
     * Reads the dataset from XML.
     *
     * @param datasetElement the element with dataset properties
     * @param chart the chart the dataset belongs to
     */
    protected void readDataset(Element datasetElement, Chart2 chart) {
        // The dataset that is read must be a PieDataset, otherwise the cast fails.
        setDataset((PieDataset)DatasetUtilities.readDataset(datasetElement, chart));
    }
}
