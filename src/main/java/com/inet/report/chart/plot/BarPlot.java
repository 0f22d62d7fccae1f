package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Bar Plot classes are part of the Report 2D chart.
 *
 */
public class BarPlot extends StandardPlot {
    /**
     * These token names are the XML element names written by getSubProperties and matched by
     * readProperties. Renaming one makes saved charts lose that setting when they are read back.
     */
    private final static String TOKEN_MARGIN_PERCENT = "BarMarginPercent";
    private final static String TOKEN_BAR_WIDTH = "BarWidth";
    final static String TOKEN_ITEM_LABEL_ALIGNMENT = "ItemLabelAlignment";
    private final static String TOKEN_SHOW_TOTAL = "ShowTotal";

    /**
     * The default style
     */
    static public final BarStyle DEFAULT_STYLE = BarStyle.BAR2D;
    /**
     * Auto item label alignment
     */
    static public final int ITEM_LABEL_ALIGNMENT_AUTO = 0;
    /**
     * Vertical item label alignment
     */
    static public final int ITEM_LABEL_ALIGNMENT_VERTICAL = 1;
    /**
     * Horizontal item label alignment
     */
    static public final int ITEM_LABEL_ALIGNMENT_HORIZONTAL = 2;
    /**
     * The default gap between the categories
     */
    static public final double DEFAULT_BAR_MARGIN_PERCENT = 0.2;
    /**
     * The default bar width
     */
    static public final double DEFAULT_BAR_WIDTH = 1.0;

    private BarStyle style;

    private int itemLabelAlignment;

    private boolean showTotal;

    private double barMarginPercent;

    private double barWidth;

    /**
     * Construct a Bar Plot with default styles.
     */
    public BarPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Construct a Bar Plot with default properties (General Bar)
     *
     * @param style The bar style.
     */
    public BarPlot(BarStyle style) {
        if (style==null) throw ChartUtils.createNullParameterException("style");
        this.style = style;
        super.setCategoryAxis(new GroupAxis());
        super.setDataAxis(new ContinuousNumberAxis());
        itemLabelAlignment = ITEM_LABEL_ALIGNMENT_AUTO;
        showTotal = false;
        barMarginPercent = DEFAULT_BAR_MARGIN_PERCENT;
        barWidth = DEFAULT_BAR_WIDTH;
    }

    /**
     * Accepts only a GroupAxis, so BarPlot callers cannot install another category axis type. The
     * constructor installs a GroupAxis by default.
     */
    public void setCategoryAxis(GroupAxis categoryAxis) {
        super.setCategoryAxis(categoryAxis);
    }

    /**
     * Accepts only a ContinuousNumberAxis as the data axis. The constructor installs one by
     * default.
     */
    public void setDataAxis(ContinuousNumberAxis dataAxis) {
        super.setDataAxis(dataAxis);
    }

    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Set the bar plot style
     *
     * @param style The bar plot style
     */
    public void setStyle(BarStyle style) {
        if (style==null) throw ChartUtils.createNullParameterException("style");
        this.style = style;
    }

    /**
     * Return the bar plot item label alignment
     *
     * @return The bar plot item label alignment
     */
    public int getItemLabelAlignment() {
        return itemLabelAlignment;
    }

    /**
     * Set the bar plot item label alignment
     *
     * @param itemLabelAlignment The bar plot item label alignment
     */
    public void setItemLabelAlignment(int itemLabelAlignment) {
        ChartUtils.checkItemLabelAlignment(itemLabelAlignment);
        this.itemLabelAlignment = itemLabelAlignment;
    }

    /**
     * Return if the total should be shown.
     *
     * @return showTotal
     */
    public boolean isShowTotal() {
        return showTotal;
    }

    /**
     * Set if the total should be shown.
     *
     * @param showTotal new value
     */
    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    /**
     * Return the gap between the categories, as a percentage of the available space.
     *
     * @return The current bar margin percent.
     */
    public double getBarMarginPercent() {
        return barMarginPercent;
    }

    /**
     * Set the gap between the categories, as a percentage of the available
     * space.
     *
     * @param barMarginPercent The current bar margin percent.
     */
    public void setBarMarginPercent(double barMarginPercent) {
        // No range check here. readProperties skips negative values, but this setter stores
        // whatever it is given.
        this.barMarginPercent = barMarginPercent;
    }

    /**
     * Return the relative bar width
     *
     * @return the width of the bars relative to the space available.
     */
    public double getBarWidth() {
        return barWidth;
    }

    /**
     * Set the relative bar width.
     *
     * @param barWidth the width of the bars relative to the space available.
     */
    public void setBarWidth(double barWidth) {
        // No range check here. readProperties skips negative widths, but this setter stores them.
        this.barWidth = barWidth;
    }

    /**
     * Simple bars use the default generator. Stacked and percent styles share the stacked
     * generator, and the percent flag and the cumulative setting are passed to it.
     */
    CategoryItemLabelGenerator getItemLabelGenerator(Locale locale) {
        // The cast holds because the style field is only ever assigned a BarStyle, through the
        // constructor or setStyle.
        BarStyle style = (BarStyle)getStyle();
        if (style.isSimpleBar()) {
            return ChartUtils.getDefaultItemLabelGenerator(this, locale);
        }
        return ChartUtils.getStackedItemLabelGenerator(this, style.isPercentBar(), isShowCumulativeValues(),
                locale);
    }

    /**
     * Only values that differ from their defaults are written. readProperties keeps the default
     * whenever a token is absent, so the omission still round-trips. The doubles are compared
     * exactly: 0.2 written as "0.2" parses back to the same double.
     */
    protected StringBuilder getSubProperties(int spaces) {
        StringBuilder buffer = super.getSubProperties(spaces);
        if (getBarMarginPercent() != DEFAULT_BAR_MARGIN_PERCENT) {
            XMLUtilities.writeValueToken(buffer, spaces, TOKEN_MARGIN_PERCENT, String
                    .valueOf(getBarMarginPercent()));
        }
        if (getBarWidth() != DEFAULT_BAR_WIDTH) {
            XMLUtilities.writeValueToken(buffer, spaces, TOKEN_BAR_WIDTH, String
                    .valueOf(getBarWidth()));
        }

        // save item label alignment
        if (getItemLabelAlignment() != ITEM_LABEL_ALIGNMENT_AUTO) {
            XMLUtilities.writeValueToken(buffer, spaces, TOKEN_ITEM_LABEL_ALIGNMENT, String
                    .valueOf(getItemLabelAlignment()));
        }
        // Only true is written, because false is the default.
        if (isShowTotal()) {
            XMLUtilities.writeValueToken(buffer, spaces, TOKEN_SHOW_TOTAL, String
                    .valueOf(isShowTotal()));
        }
        return buffer;
    }

    /**
     * Unknown elements are ignored. getAttribute returns "" when "value" is missing, and an empty
     * value keeps the current setting. Text that is not a number makes the parse throw
     * NumberFormatException.
     */
    public void readProperties(Element element, Chart2 chart) {
        super.readProperties(element, chart);
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            // This skips the whitespace, text and comment nodes that lie between the elements.
            if (!(nodeList.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) nodeList.item(i);
            if (child.getNodeName().equals(TOKEN_MARGIN_PERCENT)) {
                String value = child.getAttribute("value");
                if (value.length() > 0) {
                    double margin = Double.parseDouble(value);
                    // A negative margin is ignored silently, and the previous value stays.
                    if (margin >= 0.0) {
                        setBarMarginPercent(margin);
                    }
                }
            } else if (child.getNodeName().equals(TOKEN_BAR_WIDTH)) {
                String value = child.getAttribute("value");
                if (value.length() > 0) {
                    double width = Double.parseDouble(value);
                    if (width >= 0.0) {
                        setBarWidth(width);
                    }
                }
            } else if (child.getNodeName().equals(TOKEN_ITEM_LABEL_ALIGNMENT)) {
                String value = child.getAttribute("value");
                if (value.length() > 0) {
                    int alignment = Integer.parseInt(value);
                    // Only 0, 1 or 2 is accepted; any other number is ignored. This check lets
                    // through only values that setItemLabelAlignment's own check is given.
                    if (alignment == ITEM_LABEL_ALIGNMENT_AUTO
                            || alignment == ITEM_LABEL_ALIGNMENT_HORIZONTAL
                            || alignment == ITEM_LABEL_ALIGNMENT_VERTICAL) {
                        setItemLabelAlignment(alignment);
                    }
                }
            } else if (child.getNodeName().equals(TOKEN_SHOW_TOTAL)) {
                String value = child.getAttribute("value");
                if (value.length() > 0) {
                    // Any text other than "true", in any letter case, gives false.
                    setShowTotal(Boolean.valueOf(value).booleanValue());
                }
            }
        }
    }


}
