package com.inet.report.chart.plot;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import com.inet.lib.list.IntList;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.RDC;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetReader;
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
 * A plot for pie charts.
 */
public class PiePlot extends AbstractPlot {

    /**
     * The default style is <CODE>PieStyle.PIE2D</CODE>.
     */
    public static final PieStyle            DEFAULT_STYLE                     = PieStyle.PIE2D;

    /**
     * The default rotation angle is 90 degrees.
     */
    public static final double              DEFAULT_ROTATION_ANGLE            = 90d;

    /**
     * The default gap between pie items and labels.
     */
    public static final double              DEFAULT_ITEM_LABEL_GAP            = 0.05;

    /**
     * The default color of labels.
     */
    public static final int                 DEFAULT_ITEM_LABEL_BACKGROUND_COLOR = RDC
                                                                                .toCcColor(new Color(255, 255, 192));

    /**
     * The default color of outline.
     */
    public static final int                 DEFAULT_ITEM_LABEL_OUTLINE_COLOR  = 0x00;

    /**
     * The default style of outline.
     */
    public static final int                 DEFAULT_ITEM_LABEL_OUTLINE_STYLE  = 1;

    /**
    * The default width of outline.
    */
    public static final int                 DEFAULT_ITEM_LABEL_OUTLINE_WIDTH  = 20;

    /**
     * The default position the pie when the pie will be exploded.
     */
    public static final double              DEFAULT_EXPAND_PERCENT            = 0.1;

    /**
     * Current {@link PieStyle}. Initialized with {@link #DEFAULT_STYLE}.
     */
    private PieStyle                        style;

    /**
     * Current {@link PieDataset}.
     */
    private PieDataset                      dataset;

    /**
     * If this flag is set to <CODE>true</CODE>, the pie section(s) with <CODE>0</CODE> values will be
     * not drawn in the pie. Initialized with <code>false</code> .
     */
    private boolean                         ignoreZeroValues;

    /**
     * Start rotation angle in pie chart. Initialized with {@link #DEFAULT_ROTATION_ANGLE}.
     */
    private double                          rotationAngle;

    /**
     * The gap between the pie and data labels. Initizalized with {@link #DEFAULT_ITEM_LABEL_GAP}.
     */
    private double                          itemLabelGap;
    /**
     * The item label's background color. Initizalized with {@link #DEFAULT_ITEM_LABEL_BACKGROUND_COLOR}.
     */
    private int                             itemLabelBackColor;
    /**
     * The item label's outline color. Initizalized with {@link #DEFAULT_ITEM_LABEL_OUTLINE_COLOR}.
     */
    private int                             itemLabelOutlineColor;
    /**
     * The item label's outline style. Initizalized with {@link #DEFAULT_ITEM_LABEL_OUTLINE_STYLE}.
     */
    private int                             itemLabelOutlineStyle;
    /**
     * The item label's outline width. Initizalized with {@link #DEFAULT_ITEM_LABEL_OUTLINE_WIDTH}.
     */
    private int                             itemLabelOutlineWidth;
    /**
     * True, if the item label's outline will be visible.
     */
    private boolean                         drawItemLabelOutline;

    /**
     * Current {@link PieLegendLayout}. Initialized with
     * {@link com.inet.report.chart.plot.PieLegendLayout#SHOW_LABEL}.
     */
    private PieLegendLayout                 legendLayout;

    /**
     * The section indexes in the pie chart. The sections with this indexes will be exploded.
     */
    private int[]                           sectionIndexes;

    /**
     * The position of expanded sections from the pie.
     */
    private double                          expandPercent;

    /**
     * Creates a new pie plot.
     */
    public PiePlot() {
        // Delegates so that every default plot goes through the same null check and field defaults
        // as an explicitly styled one.
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a new pie plot with the specified attributes.
     *
     * @param style Style attribute. Can't be <CODE>null</CODE>.
     */
    public PiePlot(PieStyle style) {
        // A null style is rejected here because getStyle and the serialization code never check
        // for it later.
        if (style == null) {
            throw ChartHelper.nullParameterException("style");
        }

        this.style = style;
        // The plot outline starts with the shared default color from the superclass; label outline
        // settings are separate fields set below.
        setOutlineColor(DEFAULT_OUTLINE_COLOR);

        rotationAngle = DEFAULT_ROTATION_ANGLE;
        itemLabelGap = DEFAULT_ITEM_LABEL_GAP;
        itemLabelBackColor = DEFAULT_ITEM_LABEL_BACKGROUND_COLOR;
        itemLabelOutlineColor = DEFAULT_ITEM_LABEL_OUTLINE_COLOR;
        itemLabelOutlineStyle = DEFAULT_ITEM_LABEL_OUTLINE_STYLE;
        itemLabelOutlineWidth = DEFAULT_ITEM_LABEL_OUTLINE_WIDTH;
        drawItemLabelOutline = true;
        ignoreZeroValues = false;
        legendLayout = PieLegendLayout.SHOW_LABEL;

        // Starts with an empty array rather than null, so getSectionIndexes, clone and the length
        // check in buildAttributes always work.
        sectionIndexes = new int[0];
        expandPercent = DEFAULT_EXPAND_PERCENT;
    }

    public BaseDataset getDataset() {
        return dataset;
    }

    /**
     * Sets the dataset for this plot.
     *
     * @param dataset Current dataset. Can't be <CODE>null</CODE>.
     */
    public void setDataset(PieDataset dataset) {
        if (dataset == null) {
            throw ChartHelper.nullParameterException("dataset");
        }

        // The dataset is stored before updateReferences is called, so the dataset is already
        // attached when it updates.
        this.dataset = dataset;
        this.dataset.updateReferences();
    }

    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * Sets the style attribute.
     *
     * @param style Style attribute. Can't be <CODE>null</CODE>.
     */
    public void setStyle(PieStyle style) {
        if (style == null) {
            throw ChartHelper.nullParameterException("style");
        }
        this.style = style;
    }

    /**
     * Gets the "ignore zero values" attribute.
     *
     * @return <code>true</code> if "zero values" should not be
     *  drawn in pie charts.
     */
    public boolean isIgnoreZeroValues() {
        return this.ignoreZeroValues;
    }

    /**
     * Sets the "zero values" attribute. If this flag is set to <CODE>true</CODE>, the pie section(s)
     * with <CODE>0</CODE> values will be not drawn in the pie.
     *
     * @param ignore If this flag is set to <CODE>true</CODE>, the pie section(s) with
     * <CODE>0</CODE> values will be not drawn in the pie.
     */
    public void setIgnoreZeroValues(boolean ignore) {
        this.ignoreZeroValues = ignore;
    }

    /**
     * Gets the rotation angle of the first pie section (parameter for pie charts).
     *
     * @return Rotation angle in degrees.
     */
    public double getRotationAngle() {
        return rotationAngle;
    }

    /**
     * Sets the rotation angle of the first pie section (parameter for pie charts).
     *
     * @param angle Rotation angle in degrees.
     */
    public void setRotationAngle(double angle) {
        this.rotationAngle = angle;
    }

    /**
     * Gets the item label's gap in percent.
     *
     * @return Item label's gap in percent.
     */
    public double getItemLabelGap() {
        return itemLabelGap;
    }

    /**
     * Sets the item label's gap in percent. Values above 0.49 are limited to 0.49.
     *
     * @param gap Item label's gap in percent.
     */
    public void setItemLabelGap(double gap) {
        // Negative gaps are rejected outright; only the upper end is clamped, so 0.7 is stored as
        // 0.49.
        if (gap < 0) {
            throw new IllegalArgumentException("The gap is less than zero.");
        }
        if (gap > 0.49) {
            gap = 0.49;
        }

        this.itemLabelGap = gap;
    }

    /**
     * Return <code>true</code> if item labels should be surrounded by an outline.
     *
     * @return <code>true</code> if item labels will drawn with an outline.
     */
    public boolean isDrawItemLabelOutline() {
        return drawItemLabelOutline;
    }

    /**
     * Sets if item labels should be draw with an outline.
     *
     * @param drawOutline If the item labels should be drawn with an outline.
     */
    public void setDrawItemLabelOutline(boolean drawOutline) {
        drawItemLabelOutline = drawOutline;
    }

    /**
     * Gets the item label's background color.
     *
     * @return Item label's background color in helper color type.
     */
    public int getItemLabelBackColor() {
        return itemLabelBackColor;
    }

    /**
     * Sets the item label's background color.
     *
     * @param color Item label's background color in helper color type.
     */

    public void setItemLabelBackColor(int color) {
        itemLabelBackColor = color;
    }

    /**
     * Returns the outline color of the item labels.
     *
     * @return The outline color in the helper color type.
     */
    public int getItemLabelOutlineColor() {
        return itemLabelOutlineColor;
    }

    /**
     * Sets the outline color of the item labels.
     *
     * @param color The outline color (no-color is not allowed).
     */
    public void setItemLabelOutlineColor(int color) {
        // -1 stands for "no color", which an outline may not use; any other int is accepted
        // unchanged.
        if (color == -1) {
            throw ChartHelper.noColorException("outlineColor");
        }
        itemLabelOutlineColor = color;
    }

    /**
     * Returns the outline style of the item labels.
     *
     * @return The outline style in drawing contstants
     */
    public int getItemLabelOutlineStyle() {
        return itemLabelOutlineStyle;
    }

    /**
     * Sets the outline style.
     *
     * @param style outline style as drawing constant
     */
    public void setItemLabelOutlineStyle(int style) {
        itemLabelOutlineStyle = style;
    }

    /**
     * Returns the outline width
     *
     * @return the width as pixel in 1/20
     */
    public int getItemLabelOutlineWidth() {
        return itemLabelOutlineWidth;
    }

    /**
     * Sets the outline width in pixel
     *
     * @param width the width in pixel 1/20
     */
    public void setItemLabelOutlineWidth(int width) {
        // The width is in 1/20 pixel, so the default 20 means one pixel; zero or negative widths
        // are refused.
        if (width < 1) {
            throw new IllegalArgumentException("The parameter 'itemLabelOutlineWidth' should be greater zero.");
        }
        itemLabelOutlineWidth = width;
    }

    /**
     * Returns current {@link PieLegendLayout}.
     *
     * @return current legend layout. Never <CODE>null</CODE>.
     */
    public PieLegendLayout getLegendLayout() {
        return legendLayout;
    }

    /**
     * Sets the legend layout.
     *
     * @param layout Legend layout. Can't be <CODE>null</CODE>.
     */
    public void setLegendLayout(PieLegendLayout layout) {
        if (layout == null) {
            throw ChartHelper.nullParameterException("legendLayout");
        }
        legendLayout = layout;
    }

    /**
     * Returns a new array with current section indexes (only for pie charts).
     *
     * @return Section indexes in the pie/ring chart (only for pie charts).
     */
    public int[] getSectionIndexes() {
        // A copy is returned so callers cannot change the stored indexes through the array they
        // get back.
        return (int[])sectionIndexes.clone();
    }

    /**
     * Sets new section indexes (only for pie charts).
     *
     * @param indexes New section indexes (only for pie charts). Can't be <CODE>null</CODE>.
     */
    public void setSectionIndexes(int[] indexes) {
        if (indexes == null) {
            throw ChartHelper.nullParameterException("sectionIndexes");
        }
        // The array is copied on the way in as well, so later changes to the caller's array do not
        // reach the plot.
        sectionIndexes = (int[])indexes.clone();
    }

    /**
     * Returns the position of expanded sections of pie and ring charts.
     *
     * @return Current expand percent coefficient.
     */
    public double getExpandPercent() {
        return this.expandPercent;
    }

    /**
     * Sets the position of expanded sections of pie and ring charts.<BR>
     * (only for pie charts)
     *
     * @param expandPercent New expand percent. Can't be less than 0.
     */
    public void setExpandPercent(double expandPercent) {
        // Negative values throw, but values from 0 up to 0.1 are silently raised to 0.1, so 0.05
        // becomes 0.1.
        if (expandPercent < 0) {
            throw new IllegalArgumentException("Parameter 'expandPercent' less than zero.");
        }
        if (expandPercent < 0.1) {
            expandPercent = 0.1;
        }

        this.expandPercent = expandPercent;
    }

    @Override
    public void refreshAutoTitles(Chart2 report) {
        if (getDataset() != null) {
            LabelProvider lp = getDataset().getLabelProvider();
            // Only label 0 is used; a pie has no axes, so unlike StandardPlot there are no axis
            // titles to refresh.
            ChartBuilder.setTitleText(report.getHeaderTitle(), lp.getLabel(0));
        }
    }

    /**
     * Returns a new instance of standard section label generator to generate pie section labels from dataset
     * values.
     *
     * @return A new instance of standard section label generator to generate pie section labels from dataset
     *         values.
     */
    PieSectionLabelGenerator createLabelGenerator(Locale locale) {
        // Falls back to the plain locale number format unless the item label format is itself a
        // NumberFormat, which is then localized and used.
        NumberFormat numFmt = NumberFormat.getInstance(locale);
        if (getItemLabelFormat() instanceof NumberFormat) {
            ChartFormat itemlabelFormat = getItemLabelFormat();
            itemlabelFormat.setLocale(locale);
            numFmt = (NumberFormat)itemlabelFormat;
        }
        StandardPieSectionLabelGenerator res = null;
        // Placeholder {2} is the percentage and {1} the raw value in the standard pie label
        // generator; {0} is the section key.
        final boolean percentStyle = ChartHelper.isPercentFormat(getItemLabelFormat());

        StringBuffer template = new StringBuffer();
        if (percentStyle) {
            template.append("{2}");
        } else {
            template.append("{1}");
        }

        if (isShowValue()) {
            if (isShowLabel()) {
                // With both value and label shown, the key comes first, separated by three spaces,
                // for example "{0}   {2}".
                template = new StringBuffer("{0}   ").append(template);
            }
            res = new StandardPieSectionLabelGenerator(template.toString(), numFmt, numFmt);
        } else if (isShowLabel()) {
            res = new StandardPieSectionLabelGenerator("{0}", numFmt, numFmt);
        }
        // Returns null when neither value nor label is shown, so callers must treat null as "no
        // section labels".
        return res;
    }

    @Override
    protected StringBuffer buildAttributes(int level) {
        StringBuffer buf = super.buildAttributes(level);
        // Only values that differ from the defaults are written, so a plot with all defaults adds
        // nothing here.
        if (getItemLabelBackColor() != DEFAULT_ITEM_LABEL_BACKGROUND_COLOR) {
            // The new parser reads the color from a "value" attribute and the old one from
            // "color"; readProperties accepts either.
            if (RDC.useNewParser()) {
                ChartXmlUtils.appendEmptyElement(buf, level, "ItemLabelBackground", "value",
                        String.valueOf(getItemLabelBackColor()));
            } else {
                ChartXmlUtils.appendEmptyElement(buf, level, "ItemLabelBackground", "color",
                        String.valueOf(getItemLabelBackColor()));
            }
        }
        if (getItemLabelGap() != PiePlot.DEFAULT_ITEM_LABEL_GAP) {
            ChartXmlUtils.appendValueElement(buf, level, "ItemLabelGap", String.valueOf(getItemLabelGap()));
        }

        if (!isDrawItemLabelOutline()) {
            ChartXmlUtils.appendValueElement(buf, level, "DrawItemLabelOutline", String.valueOf(isDrawItemLabelOutline()));
        }

        // These literals repeat the label outline defaults, so they must be changed together with
        // the DEFAULT_ITEM_LABEL_OUTLINE constants.
        if (getItemLabelOutlineColor() != 0 || getItemLabelOutlineStyle() != 1 || getItemLabelOutlineWidth() != 20) {
            ChartXmlUtils.appendOutline(buf, "ItemLabelOutline", level, getItemLabelOutlineColor(), getItemLabelOutlineStyle(), getItemLabelOutlineWidth());
        }

        if (this.isIgnoreZeroValues()) {
            ChartXmlUtils.appendValueElement(buf, level, "IgnoreZeroValues", String.valueOf(this.isIgnoreZeroValues()));
        }
        if (!getLegendLayout().equals(PieLegendLayout.SHOW_LABEL)) {
            buf.append(getLegendLayout().toPropertyString(level));
        }

        if (getRotationAngle() != PiePlot.DEFAULT_ROTATION_ANGLE) {
            ChartXmlUtils.appendValueElement(buf, level, "RotationAngle", String.valueOf(getRotationAngle()));
        }
        // ExpandPercent is written only together with section indexes, so with no exploded
        // sections it is not saved.
        if (getSectionIndexes().length > 0) {
            int[] indexes = getSectionIndexes();
            if (RDC.useNewParser()) {
                ChartXmlUtils.appendTag(buf, level, "SectionIndexes", null, false);
                for (int oneIndex : indexes) {
                    ChartXmlUtils.appendValueElement(buf, level + 1, "SectionIndex", String.valueOf(oneIndex));
                }
                ChartXmlUtils.appendTag(buf, level, "SectionIndexes", null, true);
            } else {
                // Old format: one comma-separated value such as "0,2,5", which the tokenizer
                // branch in readProperties reads back.
                StringBuffer rowBuf = new StringBuffer(indexes.length * 2);
                for (int i = 0; i < indexes.length; i++) {
                    rowBuf.append(indexes[i]);
                    if (i != indexes.length - 1) {
                        rowBuf.append(',');
                    }
                }
                ChartXmlUtils.appendValueElement(buf, level, "SectionIndexes", rowBuf.toString());
            }

            ChartXmlUtils.appendValueElement(buf, level, "ExpandPercent", String.valueOf(getExpandPercent()));
        }
        return buf;
    }

    @Override
    protected void saveExtraProperties(PrintWriter out, int level) {
        super.saveExtraProperties(out, level);
        // Dataset output is nested one level deeper than the superclass properties.
        level++;
        if (getDataset() != null) {
            DatasetReader.write(getDataset(), out, level);
        }
    }

    /**
     * Reads DOM tree into plots elements
     *
     * @param element DOM tree.
     * @param report Report
     */
    @Override
    public void readProperties(Element element, Chart2 report) {
        super.readProperties(element, report);

        NodeList nl = element.getChildNodes();
        for (int j = 0; j < nl.getLength(); j++) {
            if (nl.item(j) instanceof Element) {
                Element elv = (Element)nl.item(j);
                if (elv.getNodeName().equals("ItemLabelBackground")) {
                    String color = elv.getAttribute("color");
                    // Accepts both attribute names, matching the two forms written by
                    // buildAttributes.
                    if (color.length() == 0) {
                        color = elv.getAttribute("value");
                    }
                    if (color.length() > 0) {
                        setItemLabelBackColor(Integer.parseInt(color));
                    }
                } else if (elv.getNodeName().equals("ItemLabelGap")) {
                    String val = elv.getAttribute("value");
                    if (val.length() > 0) {
                        double itemLabelGap = Double.valueOf(val);
                        // Negative gaps are skipped here because setItemLabelGap would throw on
                        // them.
                        if (itemLabelGap >= 0) {
                            setItemLabelGap(itemLabelGap);
                        }
                    }
                } else if (elv.getNodeName().equals("DrawItemLabelOutline")) {
                    String drawItemLabelOutline = elv.getAttribute("value");
                    if (drawItemLabelOutline.length() > 0) {
                        setDrawItemLabelOutline(Boolean.valueOf(drawItemLabelOutline));
                    }
                } else if (elv.getNodeName().equals("ItemLabeOutline") || elv.getNodeName().equals("ItemLabelOutline")) {
                    String color = elv.getAttribute("color");
                    if (color.length() > 0) {
                        setItemLabelOutlineColor(Integer.parseInt(color));
                    }
                    String style = elv.getAttribute("style");
                    if (style.length() > 0) {
                        int s = Integer.parseInt(style);
                        // unknown outline styles fall back to style 1
                        if (s == 0 || s == 3 || s == 4 || s == 1) {
                            setItemLabelOutlineStyle(s);
                        } else {
                            setItemLabelOutlineStyle(1);
                        }
                    }
                    String width = elv.getAttribute("width");
                    if (width.length() > 0) {
                        int w = Integer.parseInt(width);
                        // A width below 1 is replaced by the default 20 because
                        // setItemLabelOutlineWidth would throw on it.
                        if (w < 1) {
                            setItemLabelOutlineWidth(20);
                        } else {
                            setItemLabelOutlineWidth(w);
                        }
                    }
                } else if (elv.getNodeName().equals("IgnoreZeroValues")) {
                    final String val = elv.getAttribute("value");
                    if (val.length() > 0) {
                        this.setIgnoreZeroValues(Boolean.valueOf(val));
                    }
                } else if (elv.getNodeName().equals("LegendLayout")) {
                    setLegendLayout(PieLegendLayout.parse(elv));
                } else if (elv.getNodeName().equals("RotationAngle")) {
                    String val = elv.getAttribute("value");
                    if (val.length() > 0) {
                        setRotationAngle(Double.valueOf(val));
                    }
                } else if (elv.getNodeName().equals("SectionIndexes")) {
                    NodeList nl2 = elv.getChildNodes();
                    // Child nodes mean the new nested form. Every child element is read with its
                    // "value" attribute; whitespace text nodes between them are skipped.
                    if (nl2.getLength() > 0) {
                        IntList indexes = new IntList();
                        for (int i = 0; i < nl2.getLength(); i++) {
                            if (!(nl2.item(i) instanceof Element)) {
                                continue;
                            }
                            indexes.addElement(Integer
                                    .valueOf(nl2.item(i).getAttributes().getNamedItem("value").getNodeValue()).intValue());
                        }
                        setSectionIndexes(indexes.toArray());
                    } else {
                        // No children means the old comma-separated form; an empty value leaves
                        // the current indexes as they are.
                        String val = elv.getAttribute("value");
                        IntList indexes = new IntList();
                        if (val.length() > 0) {
                            StringTokenizer st = new StringTokenizer(val, ",", false);
                            while (st.hasMoreTokens()) {
                                indexes.addElement(Integer.valueOf(st.nextToken()));
                            }
                            setSectionIndexes(indexes.toArray());
                        }
                    }
                } else if (elv.getNodeName().equals("ExpandPercent")) {
                    String val = elv.getAttribute("value");
                    if (val.length() > 0) {
                        setExpandPercent(Double.valueOf(val));
                    }
                } else if (elv.getNodeName().equals("Dataset")) {
                    readDataset(elv, report);
                }
            }
        }
    }

    /**
     * called in {@link #readProperties(Element,Chart2)} to read the dataset from XML
     *
     * @param element the element containing the data
     * @param report the use chart
     */
    protected void readDataset(Element element, Chart2 report) {
        // The cast fails with ClassCastException if the stored dataset is not a PieDataset.
        setDataset((PieDataset)DatasetReader.read(element, report));
    }

}
