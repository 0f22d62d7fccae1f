/*
 * Holds the state of a three-dimensional plot: its style, a series axis added to the category and
 * data axes, a wall color and the view parameters. The constructor fills every field with a
 * default. refreshAutoTitles copies dataset labels into the chart and axis titles. buildProperties
 * and writeProperties serialize the wall color, the view parameters and the series axis.
 * readProperties restores them from child elements of the same names.
 */
package com.inet.report.chart.plot;

import com.inet.chart3d.geom.ViewParams;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.RDC;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.LabelProvider;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plot for all three-dimensional charts.
 */
public class Chart3DPlot extends StandardPlot
{
    /** The default style */
    public static final Chart3DStyle DEFAULT_STYLE = Chart3DStyle.BAR;

    /** The default color of the wall. */
    public static final int DEFAULT_WALL_COLOR = RDC.toCcColor(new Color(230, 230, 230));

    /** The default 3D floor color. */
    public static final int DEFAULT_BASE_COLOR = RDC.toCcColor(new Color(180, 180, 180));

    /**
     * Never null: the constructor and setStyle both reject null.
     */
    private Chart3DStyle style;
    private BaseAxis seriesAxis;
    private int wallBackColor;
    // three dimensional parameters
    private ViewParams viewParams;

    /**
     * Creates a new Chart3DPlot Object with default style.
     */
    public Chart3DPlot()
    {
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a new Chart3DPlot Object with specified style.
     */
    public Chart3DPlot(Chart3DStyle style)
    {
        if(style == null)
        {
            throw ChartHelper.nullParameterException("style");
        }
        this.style = style;
        // Each plot gets its own fresh axes, and the data axis is a DiscreteNumberAxis.
        setCategoryAxis(new BaseAxis());
        setSeriesAxis(new BaseAxis());
        setDataAxis(new DiscreteNumberAxis());
        // The plot background takes the floor default, while the wall color is kept separately in
        // wallBackColor.
        setBackColor(DEFAULT_BASE_COLOR);
        setWallBackColor(DEFAULT_WALL_COLOR);

        // buildProperties compares this object against a fresh ViewParams.createDefault(), so
        // parameters left at their defaults are not written out.
        viewParams = ViewParams.createDefault();
    }

    /**
     * Get the wall back color
     *
     * @return wall background color
     */
    public int getWallBackColor()
    {
        return wallBackColor;
    }

    /**
     * Set the new color as background for the wall.
     *
     * @param wallBackColor the new wall color
     */
    public void setWallBackColor(int wallBackColor)
    {
        this.wallBackColor = wallBackColor;
    }

    /**
     * Get the series axis of the three-dimensional chart.
     */
    public BaseAxis getSeriesAxis()
    {
        return seriesAxis;
    }

    /**
     * Rejecting null keeps seriesAxis non-null, which writeProperties and readProperties rely on
     * because they dereference it without a check.
     */
    public void setSeriesAxis(BaseAxis axis)
    {
        if(axis == null)
        {
            throw ChartHelper.nullParameterException("seriesAxis"); //$NON-NLS-1$
        }
        seriesAxis = axis;
    }

    /**
     * Returns the Chart3DStyle field under the general ChartStyle type.
     */
    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    public void setStyle(Chart3DStyle style)
    {
        if(style == null)
        {
            throw ChartHelper.nullParameterException("style");
        }
        this.style = style;
    }

    public ViewParams getViewParams()
    {
        return viewParams;
    }

    /**
     * Set this viewparams
     */
    public void setViewParams(ViewParams viewParams)
    {
        if(viewParams == null)
        {
            throw ChartHelper.nullParameterException("viewParams");
        }

        this.viewParams = viewParams;
    }

    /**
     * Does nothing when no dataset is set. Label indices 0, 2, 3 and 4 go to the header, category,
     * series and data titles; index 1 is not used here.
     */
    @Override
    public void refreshAutoTitles(Chart2 chart)
    {
        if(getDataset() != null)
        {
            final LabelProvider labelProvider = getDataset().getLabelProvider();
            // label indices of the chart, category, series and data titles
            ChartBuilder.setTitleText(chart.getHeaderTitle(), labelProvider.getLabel(0));
            ChartBuilder.setTitleText(getCategoryAxis().getTitle(), labelProvider.getLabel(2));
            ChartBuilder.setTitleText(getSeriesAxis().getTitle(), labelProvider.getLabel(3));
            ChartBuilder.setTitleText(getDataAxis().getTitle(), labelProvider.getLabel(4));
        }

    }

    /**
     * The wall element is appended only when the color differs from DEFAULT_WALL_COLOR. When it is
     * missing on reading, the constructor default stays in place, so a default wall round-trips
     * unchanged.
     */
    @Override
    protected StringBuffer buildProperties(int spaceCount)
    {
        StringBuffer sb = super.buildProperties(spaceCount);

        // wall properties
        if(getWallBackColor() != DEFAULT_WALL_COLOR)
        {
            ChartXmlUtils.appendEmptyElement(sb, spaceCount, "WallBackground", "color", String.valueOf(getWallBackColor()));
        }
        // 3d stuff
        if(!getViewParams().equals(ViewParams.createDefault()))
        {
            getViewParams().saveProperties(sb, spaceCount);
        }
        return sb;
    }

    /**
     * The increment makes the SeriesAxis element one indentation level deeper than the properties
     * written by the superclass.
     */
    @Override
    protected void writeProperties(PrintWriter pw, int spaceCount)
    {
        super.writeProperties(pw, spaceCount);

        // write sub properties
        spaceCount++;

        // write series axis
        seriesAxis.saveProperties(pw, spaceCount, "SeriesAxis");

    }

    /**
     * The superclass reads its part first. Then each child element is matched by name, and unknown
     * names and non-element nodes, such as whitespace text, are skipped.
     */
    @Override
    public void readProperties(Element element, Chart2 chart)
    {
        super.readProperties(element, chart);

        // Read Chart3D Properties
        NodeList nodes = element.getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if(!(node instanceof Element))
            {
                continue;
            }
            Element childElement = (Element)node;

            if(childElement.getNodeName().equals("SeriesAxis"))
            {
                seriesAxis.readProperties(childElement);
            }
            else if(childElement.getNodeName().equals("WallBackground"))
            {
                String color = childElement.getAttribute("color");
                // Per DOM, getAttribute returns an empty string for a missing attribute, which
                // leaves the current color unchanged. A non-numeric value makes Integer.parseInt
                // throw NumberFormatException.
                if(color.length() > 0)
                {
                    setWallBackColor(Integer.parseInt(color));
                }
            }
            else if(childElement.getNodeName().equals("ViewParam"))
            {
                // The element is read into the existing ViewParams object, so any values it does
                // not carry keep their earlier settings.
                getViewParams().readProperties(childElement);
            }
        }
    }
}
