package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.ChartSerialization;
import com.inet.report.ChartSupport;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents the bar plot. It supports simple, stacked and percent bars.
 *
 */
@PublicApi
public class BarPlot extends StandardPlot {

    /** The default bar style. */
    public static final BarStyle DEFAULT_STYLE = BarStyle.BAR2D;

    /** Select the item label orientation automatically, see {@link #setItemLabelAlignment(int)}. */
    public static final int ITEM_LABEL_ALIGNMENT_AUTO = 0;

    /** always align vertical, see {@link #setItemLabelAlignment(int)}. */
    public static final int ITEM_LABEL_ALIGNMENT_VERTICAL = 1;

    /** always align horizontal, see {@link #setItemLabelAlignment(int)}. */
    public static final int ITEM_LABEL_ALIGNMENT_HORIZONTAL = 2;

    /**
     * Default percent reserved for the spaces between the bars, 20 percent.
     *
     * @see #setBarMarginPercent(double)
     */
    public static final double DEFAULT_BAR_MARGIN_PERCENT = 0.2;

    /**
     * Default width factor of the bars, the maximum bars size is used.
     *
     * @see #setBarWidth(double)
     */
    public static final double DEFAULT_BAR_WIDTH = 1.0;

    // instance variables:

    private BarStyle style;

    /**
     * Holds one of the ITEM_LABEL_ALIGNMENT_* values; the setter validates it through
     * ChartSupport.checkItemLabelAlignment.
     */
    private int itemLabelAlignment;

    private boolean showTotal;

    /**
     * Not range checked by its setter, so any double can land here through the API; only
     * readProperties drops negative values.
     */
    private double barMarginPercent;

    /**
     * Factor of the maximum bar width, 1.0 meaning full size; like the margin, only readProperties
     * rejects negatives.
     */
    private double barWidth;

    // constructors

    /**
     * Creates a new bar chart.
     */
    public BarPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a new bar chart.
     *
     * @param style The chart style.
     */
    public BarPlot(final BarStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        this.style = style;
        // Uses the super setters directly, so the typed overloads below are bypassed while the
        // plot is still being built.
        super.setCategoryAxis(new GroupAxis());
        super.setDataAxis(new ContinuousNumberAxis());
        itemLabelAlignment = ITEM_LABEL_ALIGNMENT_AUTO;
        showTotal = false;
        barMarginPercent = DEFAULT_BAR_MARGIN_PERCENT;
        // Every field starts at the value that buildStyleProperties treats as the default, so a
        // fresh plot writes none of these elements.
        barWidth = DEFAULT_BAR_WIDTH;
    }

    /**
     * @param axis must be a {@link GroupAxis}
     */
    public void setCategoryAxis(final GroupAxis axis) {
        super.setCategoryAxis(axis);
    }

    /**
     * @param axis must be a {@link ContinuousNumberAxis}
     */
    public void setDataAxis(final ContinuousNumberAxis axis) {
        super.setDataAxis(axis);
    }

    /**
     * Returns the bar style.
     *
     * @return The chart style.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the chart style.
     *
     * @param style The chart style.
     */
    public void setStyle(final BarStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        this.style = style;
    }

    /**
     * Returns the current item label alignment.
     *
     * @return The item label alignment.
     */
    public int getItemLabelAlignment() {
        return itemLabelAlignment;
    }

    /**
     * Sets the item label alignment. Possible values are
     * {@link #ITEM_LABEL_ALIGNMENT_AUTO},
     * {@link #ITEM_LABEL_ALIGNMENT_VERTICAL} and
     * {@link #ITEM_LABEL_ALIGNMENT_HORIZONTAL}.
     *
     * @param align The item label alignment.
     */
    public void setItemLabelAlignment(final int align) {
        // Validation runs before the assignment, so a rejected value leaves the previous alignment
        // in place.
        ChartSupport.checkItemLabelAlignment(align);
        itemLabelAlignment = align;
    }

    /**
     * Returns true, if the total sum should be shown.
     *
     * @return True if the total will be shown.
     */
    public boolean isShowTotal() {
        return showTotal;
    }

    /**
     * Sets if the total value should be shown on top of the bars.
     *
     * @param showTotal True, if the total should be shown.
     */
    public void setShowTotal(final boolean showTotal) {
        this.showTotal = showTotal;
    }

    /**
     * Returns the percent which is reserved for the spaces between the bars.
     *
     * @return The bar margin percent.
     * @see #setBarMarginPercent(double)
     */
    public double getBarMarginPercent() {
        return barMarginPercent;
    }

    /**
     * Sets the percent which is to be reserved for the spaces between the bars.
     *
     * @param percent The bar margin percent to set.
     */
    public void setBarMarginPercent(final double percent) {
        // No range check here; a negative percent set through the API is written out but skipped
        // again on reading.
        barMarginPercent = percent;
    }

    /**
     * Returns a factor of the maximum bar width. Defaults to 1.0 meaning the full size.
     *
     * @return The bar width factor.
     * @see #setBarWidth(double)
     */
    public double getBarWidth() {
        return barWidth;
    }

    /**
     * Sets the factor of the maximum bar width. Defaults to 1.0 meaning the full size
     *
     * @param width The bar width factor.
     */
    public void setBarWidth(final double width) {
        barWidth = width;
    }

    CategoryItemLabelGenerator createItemLabelGenerator(Locale locale) {
        // The cast holds because the style field is only ever assigned a non-null BarStyle.
        BarStyle style = (BarStyle)getStyle();
        if (style.isSimpleBar()) {
            // Simple bars get the plain label generator; stacked and percent bars need the variant
            // that knows about percent and cumulative values.
            return ChartSupport.createBarLabelGenerator(this, locale);
        }
        return ChartSupport.createStackedBarLabelGenerator(this, style.isPercentBar(), isShowCumulativeValues(), locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder buildStyleProperties(int indentCount) {
        StringBuilder buffer = super.buildStyleProperties(indentCount);
        // Only values that differ from the defaults are written, so the reader must leave
        // untouched fields at their constructor defaults.
        if (getBarMarginPercent() != DEFAULT_BAR_MARGIN_PERCENT) {
            ChartSerialization.appendValueElement(buffer, indentCount, "BarMarginPercent", String.valueOf(getBarMarginPercent()));
        }
        // Exact double comparison: any value other than exactly 1.0 is serialized.
        if (getBarWidth() != DEFAULT_BAR_WIDTH) {
            ChartSerialization.appendValueElement(buffer, indentCount, "BarWidth", String.valueOf(getBarWidth()));
        }
        if (getItemLabelAlignment() != ITEM_LABEL_ALIGNMENT_AUTO) {
            ChartSerialization.appendValueElement(buffer, indentCount, "ItemLabelAlignment", String.valueOf(getItemLabelAlignment()));
        }
        // ShowTotal is written only when true, since false is the default.
        if (isShowTotal()) {
            ChartSerialization.appendValueElement(buffer, indentCount, "ShowTotal", String.valueOf(isShowTotal()));
        }
        return buffer;
    }

    /**
     * {@inheritDoc}
     * Reads:<br>
     * - BarMarginPercent<br>
     * - BarWidth<br>
     * - ItemLabelAlignment<br>
     * - ShowTotal<br>
     */
    @Override
    public void readProperties(final Element root, final Chart2 chart) {
        super.readProperties(root, chart);
        NodeList children = root.getChildNodes();
        // Unknown child elements are ignored, so properties of the super class in the same element
        // do no harm here.
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element e = (Element)children.item(i);

                if (e.getNodeName().equals("BarMarginPercent")) {
                    String value = e.getAttribute("value");
                    // An empty or absent value attribute yields "", which keeps the current value;
                    // a non-numeric value throws NumberFormatException out of this method.
                    if (value.length() > 0) {
                        double dvalue = Double.parseDouble(value);
                        // Negative margins are silently ignored; zero is accepted.
                        if (dvalue >= 0) {
                            setBarMarginPercent(dvalue);
                        }
                    }
                } else if (e.getNodeName().equals("BarWidth")) {
                    String value = e.getAttribute("value");
                    if (value.length() > 0) {
                        double dvalue = Double.parseDouble(value);
                        if (dvalue >= 0) {
                            setBarWidth(dvalue);
                        }
                    }
                } else if (e.getNodeName().equals("ItemLabelAlignment")) {
                    String value = e.getAttribute("value");
                    if (value.length() > 0) {
                        int ivalue = Integer.parseInt(value);
                        // Unknown alignment codes are skipped here instead of reaching
                        // setItemLabelAlignment and its check.
                        if ((ivalue == ITEM_LABEL_ALIGNMENT_AUTO) || (ivalue == ITEM_LABEL_ALIGNMENT_HORIZONTAL)
                            || (ivalue == ITEM_LABEL_ALIGNMENT_VERTICAL)) {
                            setItemLabelAlignment(ivalue);
                        }
                    }
                } else if (e.getNodeName().equals("ShowTotal")) {
                    String value = e.getAttribute("value");
                    if (value.length() > 0) {
                        // Boolean.valueOf maps anything other than "true", ignoring case, to
                        // false.
                        setShowTotal(Boolean.valueOf(value).booleanValue());
                    }
                }
            }
        }
    }

}
