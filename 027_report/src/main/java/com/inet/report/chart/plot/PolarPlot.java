package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiskretNumberAxis;

import org.w3c.dom.Element;

/**
 * A standard plot that is drawn as a polar chart.
 */
public class PolarPlot extends StandardPlot {

    /**
     * The default style of a polar plot.
     */
    public static final PolarStyle DEFAULT_STYLE = PolarStyle.POLAR;

    private PolarStyle style;

    /**
     * Constructs a new instance of this plot using the default style.
     */
    public PolarPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Constructs a new instance of this plot using the specified style.
     *
     * @param style The chart style to use in this plot.
     */
    public PolarPlot(PolarStyle style) {
        if (style == null) {
            throw ChartUtil.nullArgumentException("style");
        }
        this.style = style;
        // Both axes are created up front, so StandardPlot can save them without null checks.
        super.setCategoryAxis(new BaseAxis());
        super.setDataAxis(new DiskretNumberAxis());

    }

    /**
     * @return The style of this plot.
     */
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * @param style The style to set.
     * @throws IllegalArgumentException if style is null.
     */
    public void setStyle(PolarStyle style) {
        if (style == null) {
            throw ChartUtil.nullArgumentException("style");
        }
        this.style = style;
    }

    /**
     * Refreshes automatically updated titles. The titles are updated only when appropriate
     * properties are set to be automatically updated.
     */
    public void refreshAutoTitles(ChartExtended iConvert) {
        if (getDataset() != null) {
            String[] title = getDataset().getTitleLabels(getDataset().getDataLabels());
            iConvert.getHeaderTitle().setAutoTitle(title[0]);
        }
    }

    /**
     * Empty on purpose: none of the parent's reading runs, so the axes and dataset keep their
     * current values when a polar plot is loaded.
     */
    public void readProperties(Element root, ChartExtended chartConvert) {

    }

}
