package com.inet.report.chart.plot;

import com.inet.chart3d.geom.ViewParams;
import com.inet.report.ChartExtended;
import com.inet.report.RDC;
import com.inet.report.chart.XmlProperties;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiskretNumberAxis;
import com.inet.report.ChartUtil;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for all 3D charts
 */
public class Chart3DPlot extends StandardPlot {

    /**
     * default 3D style
     */
    public static final Chart3DStyle DEFAULT_STYLE = Chart3DStyle.BAR;
    /**
     * default wall color
     */
    public static final int DEFAULT_WALL_COLOR = 8421504;
    /**
     * default base color
     */
    public static final int DEFAULT_BASE_COLOR = RDC.toCcColor(Color.darkGray);
    /**
     * default view params
     */
    public static final ViewParams DEFAULT_VIEW_PARAMS = new ViewParams();

    // style
    /**
     * chart style
     */
    private Chart3DStyle style;
    /**
     * Never null after construction; the setter rejects null.
     */
    private BaseAxis seriesAxis;
    private int wallBackgroundColor;
    private ViewParams viewParams;

    /**
     * creates a Chart3DPlot with default style
     *
     * @see #DEFAULT_STYLE
     */
    public Chart3DPlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Chart3DPlot style
     *
     * @param style chart style, must not be <code>null</code>
     * @see #DEFAULT_STYLE
     */
    public Chart3DPlot(Chart3DStyle style) {
        if (style == null) {
            throw ChartUtil.createNullArgumentException("style");
        }
        this.style = style;
        // Base and wall colors are set through setters after the axes, and the defaults match the
        // comparisons in toPropertyString so defaults are not written out.
        setCategoryAxis(new BaseAxis());
        setSeriesAxis(new BaseAxis());
        setDataAxis(new DiskretNumberAxis());
        // default base color
        setBackgroundColor(DEFAULT_BASE_COLOR);
        // wall color
        setWallBackgroundColor(DEFAULT_WALL_COLOR);
        // view param
        setViewParams(new ViewParams());
    }

    /**
     * getColor for the wall
     * @return int, the color value
     */
    public int getWallBackgroundColor() {
        return this.wallBackgroundColor;
    }

    /**
     * sets a color for the wall
     * @param wallBackgroundColor int,  the color value
     */
    public void setWallBackgroundColor(int wallBackgroundColor) {
        this.wallBackgroundColor = wallBackgroundColor;
    }

    /**
     * returns the series axis
     * @return BaseAxis,
     */
    public BaseAxis getSeriesAxis() {
        return this.seriesAxis;
    }

    /**
     * sets the series axis
     *
     * @param seriesAxis BaseAxis, must not be <code>null</code>
     */
    public void setSeriesAxis(BaseAxis seriesAxis) {
        if (seriesAxis == null) {
            throw ChartUtil.createNullArgumentException("seriesAxis");
        }
        this.seriesAxis = seriesAxis;
    }

    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * sets the style of this plot
     *
     * @param style must not be <code>null</code>
     */
    public void setStyle(Chart3DStyle style) {
        if (style == null) {
            throw ChartUtil.createNullArgumentException("style");
        }
        this.style = style;
    }

    /**
     * return the view params of the 3d rendering
     */
    public ViewParams getViewParams() {
        return this.viewParams;
    }

    /**
     * sets the view params
     *
     * @param viewParams the view params, must not be <code>null</code>
     */
    public void setViewParams(ViewParams viewParams) {
        if ( viewParams == null ) {
            throw ChartUtil.createNullArgumentException( "viewParams" );
        }
        this.viewParams = viewParams;
    }

    /**
     * Nothing is refreshed while no dataset is set. The series title is taken from index 3 of the
     * title labels, so getTitleLabels must return at least four entries.
     */
    @Override
    public void refreshAutoTitles(ChartExtended chart) {
        if (getDataset() != null) {
            // get the autotitles from dataset
            String[] titles = getDataset().getTitleLabels(getDataset().getDataLabels());
            super.refreshAutoTitles(chart);
            // set the series title label
            getSeriesAxis().getTitle().setAutoTitle(titles[3]);
        }
    }

    /**
     * WallBackground is only written when it differs from the default; view params only when they
     * are not equal to the shared default.
     */
    @Override
    final protected StringBuffer toPropertyString(int indentLevel) {
        StringBuffer sb = super.toPropertyString(indentLevel);
        // wall background color
        if (getWallBackgroundColor() != DEFAULT_WALL_COLOR) {
            XmlProperties.appendAttributeElement(sb, indentLevel, "WallBackground", "color", String.valueOf(getWallBackgroundColor()));
        }
        // view params
        if (getViewParams().equals(DEFAULT_VIEW_PARAMS) == false) {
            getViewParams().appendProperties(sb, indentLevel);
        }
        return sb;
    }

    /**
     * The series axis is written one level deeper than this plot's own element, under the name
     * SeriesAxis that readProperties looks for.
     */
    @Override
    final protected void saveChildElements(PrintWriter pw, int indentLevel) {
        super.saveChildElements(pw, indentLevel);
        // one indent level deeper
        indentLevel++;
        // series axis
        seriesAxis.saveProperties(pw, indentLevel, "SeriesAxis");
    }

    @Override
    public void readProperties(Element ele, ChartExtended chart) {
        super.readProperties(ele, chart);

        NodeList nl = ele.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                Element e2 = (Element)nl.item(i);
                if (e2.getNodeName().equals("SeriesAxis")) { // series axis
                    seriesAxis.readProperties(e2);
                } else if (e2.getNodeName().equals("WallBackground")) { // wall color
                    String color = e2.getAttribute("color");
                    if (color.length() > 0) {
                        // A non-numeric color value throws NumberFormatException; an empty value
                        // is skipped.
                        setWallBackgroundColor(Integer.parseInt(color));
                    }
                } else if (e2.getNodeName().equals("ViewParam")) {
                    getViewParams().readProperties(e2);
                }
            }
        }

    }
}
