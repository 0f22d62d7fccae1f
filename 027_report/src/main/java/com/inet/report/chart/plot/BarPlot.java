package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.XmlProperties;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.ChartUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for all bars 2D and 3D charts
 */
public class BarPlot extends StandardPlot implements CombinableCategoryPlot {

    /**
     * default bar style
     */
    public static final BarStyle DEFAULT_STYLE = BarStyle.BAR2D;
    /**
     * this option specifies that the data point labels should be placed depending on the plot orientation. In
     * horizontal plots data point labels are placed horizontally, in other case data point labels are placed vertical.
     */
    public static final int DATA_POINTS_ALIGMENT_AUTO = 0;
    /**
     * this option specifies that the data point labels should be placed vertical
     */
    public static final int DATA_POINTS_ALIGMENT_VERTICAL = 1;
    /**
     * this option specifies that the data point labels should be placed horizontal
     */
    public static final int DATA_POINTS_ALIGMENT_HORIZONTAL = 2;
    /**
     * data point labels or values are placed outside of the maximum of the bar
     */
    public static final int DATA_POINTS_POSITION_OUTSIDE_OF_MAX = 10;
    /**
     * data point labels or values are placed inside of the maximum of the bar
     */
    public static final int DATA_POINTS_POSITION_INSIDE_OF_MAX = 11;
    /**
     * bar value labels are centered for both positive and negative values.
     */
    public static final int DATA_POINTS_POSITION_CENTER = 12;
    /**
     * data point labels or values are aligned to the basis of the bar
     */
    public static final int DATA_POINTS_POSITION_BASIS = 13;

    /**
     * default margin
     */
    public static final double DEFAULT_BAR_MARGIN_PERCENT = 0.2;
    // style
    private BarStyle style;
    // show values and labels
    private int dataPointsAlignment;
    /**
     * Holds one of the DATA_POINTS_POSITION_* values, 10 to 13.
     */
    private int dataPointsPosition;
    private boolean showCumulativeValues;
    private boolean showTotal;

    /**
     * Fraction of the bar slot left empty, default 0.2; readProperties only accepts values of zero
     * or more.
     */
    private double barMarginPercent;

    /**
     * creates a BarPlot with default style
     * @see #DEFAULT_STYLE
     */
    public BarPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Bar plot
     *
     * @param style bar style, must not be <code>null</code>
     * @see #DEFAULT_STYLE
     */
    public BarPlot(BarStyle style) {
        if (style == null) {
            throw ChartUtil.createNullArgumentException("style");
        }
        this.style = style;
        // Calls super directly so the default axes are installed even if the typed overloads below
        // change.
        super.setCategoryAxis(new GroupAxis());
        super.setDataAxis(new ContinuousNumberAxis());
        this.dataPointsAlignment = DATA_POINTS_ALIGMENT_AUTO;
        this.dataPointsPosition = DATA_POINTS_POSITION_OUTSIDE_OF_MAX;
        this.showCumulativeValues = false;
        this.showTotal = false;
        this.barMarginPercent = DEFAULT_BAR_MARGIN_PERCENT;
    }

    /**
     * Narrows the accepted category axis to GroupAxis for bar charts.
     */
    public void setCategoryAxis(GroupAxis axis) {
        super.setCategoryAxis(axis);
    }

    public void setDataAxis(ContinuousNumberAxis axis) {
        super.setDataAxis(axis);
    }

    /**
     * returns the plot style of this plot
     *
     * @return style
     */
    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * sets the style of this plot
     *
     * @param style must not be <code>null</code>
     */
    public void setStyle(BarStyle style) {
        if (style == null) {
            throw ChartUtil.createNullArgumentException("style");
        }
        this.style = style;
    }

    /**
     * return the data points labels alignment. Example for the specified alignment values the data points labels
     * orientation (horizontal or vectical) is dependent at the plot orientation.
     * <ul>
     * <li>DATA_POINTS_ALIGMENT_AUTO</li>
     * <li>DATA_POINTS_ALIGMENT_VERTICAL</li>
     * <li>DATA_POINTS_ALIGMENT_HORIZONTAL</li>
     * </ul>
     *
     * @return dataPointsAlignment int
     */
    public int getDataPointsAlignment() {
        return this.dataPointsAlignment;
    }

    /**
     * sets the data points labels alignment
     *
     * @param dataPointsAlignment int
     */
    public void setDataPointsAlignment(int dataPointsAlignment) {
        // Validated by ChartUtil before it is stored, so an invalid value leaves the field
        // unchanged.
        ChartUtil.checkDataPointsAlignment(dataPointsAlignment);
        this.dataPointsAlignment = dataPointsAlignment;
    }

    /**
     * returns the data points labels position
     * <ul>
     * <li>DATA_POINTS_POSITION_OUTSIDE_OF_MAX</li>
     * <li>DATA_POINTS_POSITION_INSIDE_OF_MAX</li>
     * <li>DATA_POINTS_POSITION_CENTER</li>
     * <li>DATA_POINTS_POSITION_BASIS</li>
     * </ul>
     *
     * @return dataPointsPosition int
     */
    public int getDataPointsPosition() {
        return this.dataPointsPosition;
    }

    /**
     * sets the data points labels position
     *
     * @param dataPointsPosition int
     */
    public void setDataPointsPosition(int dataPointsPosition) {
        // Validated by ChartUtil before it is stored.
        ChartUtil.checkDataPointsPosition(dataPointsPosition);
        this.dataPointsPosition = dataPointsPosition;
    }

    /**
     * return true if cumulative values are showing
     */
    public boolean isShowCumulativeValues() {
        return this.showCumulativeValues;
    }

    /**
     * set true if show the cumulative values
     *
     * @param showCumulativeValues boolean
     */
    public void setShowCumulativeValues(boolean showCumulativeValues) {
        this.showCumulativeValues = showCumulativeValues;
    }

    /**
     * return true if the total values are showing
     */
    public boolean isShowTotal() {
        return this.showTotal;
    }

    /**
     * set true if show the total values
     *
     * @param showTotal boolean
     */
    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    /**
     * return the bar margin percent
     */
    public double getBarMarginPercent() {
        return this.barMarginPercent;
    }

    /**
     * set the bar margin percent
     *
     * @param barMarginPercent double
     */
    public void setBarMarginPercent(double barMarginPercent) {
        // Not range checked here; only readProperties drops negative values.
        this.barMarginPercent = barMarginPercent;
    }

    /**
     * Only values that differ from the constructor defaults are written, so a missing element on
     * read means the default applies.
     */
    @Override
    final protected StringBuffer toPropertyString(int indentLevel) {
        StringBuffer sb = super.toPropertyString(indentLevel);

        // bar margin percent
        if (getBarMarginPercent() != DEFAULT_BAR_MARGIN_PERCENT) {
            XmlProperties.appendValueElement(sb, indentLevel, "BarMarginPercent", String.valueOf(getBarMarginPercent()));
        }
        // data points alignment
        if (getDataPointsAlignment() != DATA_POINTS_ALIGMENT_AUTO) {
            XmlProperties.appendValueElement(sb, indentLevel, "DataPointsAlignment", String.valueOf(getDataPointsAlignment()));
        }
        // data points labels position
        if (getDataPointsPosition() != DATA_POINTS_POSITION_OUTSIDE_OF_MAX) {
            XmlProperties.appendValueElement(sb, indentLevel, "DataPointsPosition", String.valueOf(getDataPointsPosition()));
        }
        // cumulative values
        if (isShowCumulativeValues()) {
            // The element name carries a trailing space, which the parser drops, so
            // readProperties matches the name without it.
            XmlProperties.appendValueElement(sb, indentLevel, "ShowCumulativeValues ", String.valueOf(isShowCumulativeValues()));
        }
        // total value
        if (isShowTotal()) {
            XmlProperties.appendValueElement(sb, indentLevel, "ShowTotal", String.valueOf(isShowTotal()));
        }

        return sb;
    }

    @Override
    public void readProperties(Element ele, ChartExtended chart) {
        super.readProperties(ele, chart);
        // Unknown child elements are ignored; values out of range or empty are skipped and the
        // current setting stays.
        NodeList nl = ele.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                Element e2 = (Element)nl.item(i);
                if (e2.getNodeName().equals("BarMarginPercent")) { // bar margin
                    String value = e2.getAttribute("value");
                    if (value.length() > 0) {
                        double amt = Double.parseDouble(value);
                        // A negative margin is ignored rather than rejected.
                        if (amt >= 0) {
                            setBarMarginPercent(amt);
                        }
                    }
                } else if (e2.getNodeName().equals("DataPointsPosition")) { // label position
                    String value = e2.getAttribute("value");
                    if (value.length() > 0) {
                        int position = Integer.parseInt(value);
                        // Only the four known positions are accepted, so an unknown number in
                        // saved XML is dropped instead of throwing.
                        if (position == BarPlot.DATA_POINTS_POSITION_BASIS || position == BarPlot.DATA_POINTS_POSITION_CENTER
                                || position == BarPlot.DATA_POINTS_POSITION_INSIDE_OF_MAX
                                || position == BarPlot.DATA_POINTS_POSITION_OUTSIDE_OF_MAX) {
                            setDataPointsPosition(position);
                        }
                    }
                } else if (e2.getNodeName().equals("DataPointsAlignment")) { // label alignment
                    String value = e2.getAttribute("value");
                    if (value.length() > 0) {
                        int alligment = Integer.parseInt(value);
                        // Only the three known alignments are accepted from saved XML.
                        if (alligment == BarPlot.DATA_POINTS_ALIGMENT_AUTO || alligment == BarPlot.DATA_POINTS_ALIGMENT_HORIZONTAL
                                || alligment == BarPlot.DATA_POINTS_ALIGMENT_VERTICAL) {
                            setDataPointsAlignment(alligment);
                        }
                    }
                } else if (e2.getNodeName().equals("ShowCumulativeValues")) { // cumulative values
                    String value = e2.getAttribute("value");
                    if (value.length() > 0) {
                        setShowCumulativeValues(Boolean.valueOf(value).booleanValue());
                    }
                } else if (e2.getNodeName().equals("ShowTotal")) { // total value
                    String value = e2.getAttribute("value");
                    if (value.length() > 0) {
                        setShowTotal(Boolean.valueOf(value).booleanValue());
                    }
                }
            }
        }
    }
}
