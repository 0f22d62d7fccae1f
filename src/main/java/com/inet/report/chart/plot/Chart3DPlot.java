/*
 * Holds the settings of a 3D chart plot: a Chart3DStyle, a series axis beside the category and
 * data axes inherited from StandardPlot, a wall background color and ViewParams. The constructor
 * installs a default for each of these, and the setters for style, series axis and view parameters
 * reject null. Saving writes only values that differ from their defaults. readProperties runs on
 * an already constructed plot and overwrites the existing axis and view objects in place, so a
 * value missing from the XML keeps its constructor default.
 */
package com.inet.report.chart.plot;

import com.inet.chart3d.geom.ViewParams;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.LabelProvider;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Chart3DPlot extends StandardPlot {

    /**
     * Element name of the wall color entry; getSubProperties writes it with a "color" attribute,
     * and readProperties looks for the same name and attribute.
     */
    private final static String TOKEN_WALL_BACKGROUND = "WallBackground";

    /**
     * The default style
     */
    static public final Chart3DStyle DEFAULT_STYLE = Chart3DStyle.BAR;
    /**
     * The default wall color
     */
    static public final int DEFAULT_WALL_COLOR = ColorUtils.toCcColor(new Color(230, 230, 230));
    /**
     * The default base color.
     */
    static public final int DEFAULT_BASE_COLOR = ColorUtils.toCcColor(new Color(180, 180, 180));

    private Chart3DStyle style;

    /**
     * Third axis beside the inherited category and data axes; it is saved as a child named
     * "SeriesAxis" and read back into this same object.
     */
    private BaseAxis seriesAxis;

    private int wallBackgroundColor;

    private ViewParams viewParams;


    /**
     * Construct a 3D Plot with default properties.
     */
    public Chart3DPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Construct a 3D Plot with default properties.
     *
     * @param style the 3D Style
     */
    public Chart3DPlot(Chart3DStyle style) {
        if (style == null)
            throw ChartUtils.createNullParameterException("style");
        this.style = style;
        // Both category and series axes start as plain BaseAxis instances and the data axis as a
        // DiscreteNumberAxis; going through the setters gives the series axis the same null check
        // as later calls.
        setCategoryAxis(new BaseAxis());
        setSeriesAxis(new BaseAxis());
        setDataAxis(new DiscreteNumberAxis());
        setBackColor(DEFAULT_BASE_COLOR);
        setWallBackColor(DEFAULT_WALL_COLOR);
        viewParams = ViewParams.createDefault();
    }

    /**
     * Return the back color of the chart walls.
     *
     * @return The paint.
     */
    public int getWallBackColor() {
        return this.wallBackgroundColor;
    }

    /**
     * Set the back color of the chart walls.
     *
     * @param wallBackgroundColor The paint.
     */
    public void setWallBackColor(int wallBackgroundColor) {
        this.wallBackgroundColor = wallBackgroundColor;
    }

    /**
     * Return the series axis.
     *
     * @return The axis.
     */
    public BaseAxis getSeriesAxis() {
        return seriesAxis;
    }

    /**
     * Set the series axis.
     *
     * @param seriesAxis The axis.
     */
    public void setSeriesAxis(BaseAxis seriesAxis) {
        if (seriesAxis == null)
            throw ChartUtils.createNullParameterException("seriesAxis");
        this.seriesAxis = seriesAxis;
    }

    /**
     * Return the 3D plot style
     *
     * @return The 3D plot style
     */
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Set the 3D plot style
     *
     * @param style The 3D plot style
     */
    public void setStyle(Chart3DStyle style) {
        if (style == null)
            throw ChartUtils.createNullParameterException("style");
        this.style = style;
    }

    public ViewParams getViewParams() {
        return viewParams;
    }

    public void setViewParams(ViewParams viewParams) {
        if (viewParams == null)
            throw ChartUtils.createNullParameterException("viewParams");
        this.viewParams = viewParams;
    }

    public void refreshAutoTitles(Chart2 chart) {
        if (getDataset() != null) {
            LabelProvider labelProvider = getDataset().getLabelProvider();
            // Label slots 0, 2, 3 and 4 of the dataset's LabelProvider feed the header, category
            // axis, series axis and data axis titles; without a dataset no title is touched.
            ChartRenderer.setAutoTitle(chart.getHeaderTitle(), labelProvider.getLabel(0));
            ChartRenderer.setAutoTitle(getCategoryAxis().getTitle(), labelProvider.getLabel(2));
            ChartRenderer.setAutoTitle(getSeriesAxis().getTitle(), labelProvider.getLabel(3));
            ChartRenderer.setAutoTitle(getDataAxis().getTitle(), labelProvider.getLabel(4));
        }
    }

    protected StringBuilder getSubProperties(int spaces) {
        StringBuilder buffer = super.getSubProperties(spaces);
        // save wall background
        if (getWallBackColor() != DEFAULT_WALL_COLOR) {
            XMLUtilities.writeToken(buffer, spaces, TOKEN_WALL_BACKGROUND, "color",
                                    String.valueOf(getWallBackColor()));
        }
        // Compared against a freshly built default, so an unchanged view writes nothing and
        // reading leaves the constructor's default.
        if (!getViewParams().equals(ViewParams.createDefault())) {
            getViewParams().saveProperties(buffer, spaces);
        }
        return buffer;
    }

    protected void saveSubProperties(PrintWriter writer, int spaces) {
        super.saveSubProperties(writer, spaces);
        // The series axis is written one indentation level deeper than the level passed in, after
        // everything the superclass writes.
        ++spaces;
        seriesAxis.saveProperties(writer, spaces, "SeriesAxis");
    }

    public void readProperties(Element element, Chart2 chart) {
        super.readProperties(element, chart);
        NodeList nodeList = element.getChildNodes();
        // Only element children are examined; text nodes such as whitespace are skipped, and names
        // not handled here are left alone after super.readProperties has seen the element.
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (!(nodeList.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) nodeList.item(i);
            if (child.getNodeName().equals("SeriesAxis")) {
                seriesAxis.readProperties(child, chart);
            } else if (child.getNodeName().equals(TOKEN_WALL_BACKGROUND)) {
                String value = child.getAttribute("color");
                if (value.length() > 0) {
                    // Parsed as a decimal int, the form String.valueOf wrote; an empty attribute
                    // keeps the current color, while a non-numeric one makes Integer.parseInt
                    // throw NumberFormatException.
                    setWallBackColor(Integer.parseInt(value));
                }
            } else if (child.getNodeName().equals("ViewParam")) {
                getViewParams().readProperties(child);
            }
        }
    }

}
