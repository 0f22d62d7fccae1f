package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.chart3d.geom.ViewParams;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.AutoTitles;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.ChartSerialization;
import com.inet.report.ChartSupport;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a 3D plot with a category, a series and a data axis.
 *
 */
@PublicApi
public class Chart3DPlot extends StandardPlot {

    /** The default 3D style. */
    public static final Chart3DStyle DEFAULT_STYLE = Chart3DStyle.BAR;

    /** The default wall background color. */
    public static final int DEFAULT_WALL_COLOR = ColorUtils.toCcColor(new Color(230, 230, 230));

    /** The default floor background color of the plot. */
    public static final int DEFAULT_BASE_COLOR = ColorUtils.toCcColor(new Color(180, 180, 180));

    // instance variables:

    private Chart3DStyle style;

    /**
     * Never null after construction; setSeriesAxis rejects null.
     */
    private BaseAxis seriesAxis;

    /**
     * Colors are int values made by ColorUtils.toCcColor, matching the constants above.
     */
    private int wallBackColor;

    private ViewParams viewParams;

    // constructors

    /**
     * Creates a new plot.
     */
    public Chart3DPlot() {
        // Delegates so both constructors share the null check and the axis setup.
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a new plot.
     *
     * @param style The chart style.
     */
    public Chart3DPlot(final Chart3DStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        this.style = style;
        // Axes go through the normal setters, which may be overridden; the style field is set
        // first so it is in place for them.
        setCategoryAxis(new BaseAxis());
        setSeriesAxis(new BaseAxis());
        setDataAxis(new DiscreteNumberAxis());
        // The plot back color is the floor color here, so the 3D default replaces the one set by
        // the super class.
        setBackColor(DEFAULT_BASE_COLOR);
        setWallBackColor(DEFAULT_WALL_COLOR);
        // A fresh default instance per plot, so a change to one plot's view parameters cannot
        // affect another plot.
        viewParams = ViewParams.createDefault();
    }

    /**
     * Returns the wall background color.
     *
     * @return The current wall background color.
     * @see #setWallBackColor(int)
     */
    public int getWallBackColor() {
        return wallBackColor;
    }

    /**
     * Sets the wall background color.
     *
     * @param wallBackgroundColor The wall background color to set.
     * @see #getWallBackColor()
     */
    public void setWallBackColor(final int wallBackgroundColor) {
        this.wallBackColor = wallBackgroundColor;
    }

    /**
     * Returns the series axis.
     *
     * @return The axis.
     * @see #setSeriesAxis(BaseAxis)
     */
    public BaseAxis getSeriesAxis() {
        return seriesAxis;
    }

    /**
     * Sets the series axis.
     *
     * @param seriesAxis The axis to set.
     * @see #getSeriesAxis()
     */
    public void setSeriesAxis(final BaseAxis seriesAxis) {
        if (seriesAxis == null) {
            throw ChartSupport.nullArgument("seriesAxis");
        }
        this.seriesAxis = seriesAxis;
    }

    /**
     * Returns the 3D style.
     *
     * @return The current chart style.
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
    public void setStyle(final Chart3DStyle style) {
        if (style == null) {
            throw ChartSupport.nullArgument("style");
        }
        this.style = style;
    }

    /**
     * Returns the parameters of the 3D view.
     *
     * @return The view parameters.
     */
    public ViewParams getViewParams() {
        return viewParams;
    }

    /**
     * Sets the parameters of the 3D view.
     *
     * @param viewParams The view parameters, must not be null.
     */
    public void setViewParams(final ViewParams viewParams) {
        if (viewParams == null) {
            throw ChartSupport.nullArgument("viewParams");
        }
        this.viewParams = viewParams;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles(final Chart2 chart) {
        // Without a dataset there is no label provider, so all titles are left as they are.
        if (getDataset() == null) {
            return;
        }
        LabelProvider lprov = getDataset().getLabelProvider();
        // Label index 1 is not used for this plot; indexes 0, 2, 3 and 4 feed the header,
        // category, series and data axis titles.
        AutoTitles.setAutoTitle(chart.getHeaderTitle(), lprov.getLabel(0));
        AutoTitles.setAutoTitle(getCategoryAxis().getTitle(), lprov.getLabel(2));
        AutoTitles.setAutoTitle(getSeriesAxis().getTitle(), lprov.getLabel(3));
        AutoTitles.setAutoTitle(getDataAxis().getTitle(), lprov.getLabel(4));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder buildStyleProperties(int indentCount) {
        StringBuilder buffer = super.buildStyleProperties(indentCount);
        // Written only when it differs from the default, mirroring how readProperties leaves the
        // constructor value in place.
        if (getWallBackColor() != DEFAULT_WALL_COLOR) {
            ChartSerialization.appendAttributeElement(buffer, indentCount, "WallBackground", "color", String.valueOf(getWallBackColor()));
        }
        // Compared against a fresh default instance, so this relies on ViewParams.equals comparing
        // by value.
        if (!getViewParams().equals(ViewParams.createDefault())) {
            getViewParams().saveProperties(buffer, indentCount);
        }
        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveExtraProperties(final PrintWriter out, final int indentCount) {
        super.saveExtraProperties(out, indentCount);
        // The series axis is written as its own element one level deeper; readProperties matches
        // it by the name "SeriesAxis".
        seriesAxis.saveProperties(out, indentCount + 1, "SeriesAxis");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties(final Element root, final Chart2 chart) {
        super.readProperties(root, chart);
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element e = (Element)children.item(i);

                if (e.getNodeName().equals("SeriesAxis")) {// $NON-NLS-1$
                    // Reads into the existing axis instead of replacing it, so settings not in the
                    // element stay as they were.
                    seriesAxis.readProperties(e, chart);
                } else if (e.getNodeName().equals("WallBackground")) {
                    String sv = e.getAttribute("color");
                    if (sv.length() > 0) {
                        // A non-numeric color throws NumberFormatException out of this method.
                        setWallBackColor(Integer.parseInt(sv));
                    }
                } else if (e.getNodeName().equals("ViewParam")) {
                    // Updates the current view parameters in place; a ViewParam element is only
                    // present when they differed from the default.
                    getViewParams().readProperties(e);
                }
            }
        }
    }

}
