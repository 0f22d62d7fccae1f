package com.inet.report.chart.plot;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.dataset.BaseDataset;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Composients used to combine several plots onto the same chart area
 * (overlay). Depending on the combination type the plots will
 * be independent or not.
 */
public class CombinedPlot implements ChartPlot
{
    /** This token marks the beginning of the combine definition. */
    public static final String TOKEN_COMBINED_PLOT = "CombinedPlot";

    // combine possibilities
    /**
     * Defines combining two charts only if they have a same groupAxis.
     * Supported plot styles are bar stacked, bar percent and all line charts
     * in all circumstances.
     */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS = 0;

    /**
     * Defines combining two charts only if they have the same dataAxis.
     * Only continuous plots are supported.
     */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS = 1;

    /**
     * Defines combining two charts only if the first plot has a common with
     * the second plot groupAxis. Only stacked and percent stacked bar charts
     * are supported.
     */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS = 2;

    /**
     * Defines combining two charts only if the first plot has a common with
     * the second plot dataAxis. Only plots of the same axis type are supported.
     * Only continuous plots are supported.
     */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS = 3;

    // plots will be stored at this array
    private ArrayList plots;

    // the type of combination
    private int combineType;

    /**
     * Creates a new CombinedPlot. The default the combine type is
     * {@link #COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS}.
     */
    public CombinedPlot()
    {
        // Defaults to type 0.
        this(COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS);
    }

    /**
     * Creates a new CombinedPlot with the defined combine type.
     *
     * @param combineType the type of combination, must be one of
     * COMBINE_XXX style constants.
     */
    public CombinedPlot(int combineType)
    {
        // Only the values 0 to 3 are accepted.
        if(combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS && combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS
                && combineType != COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS && combineType != COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS)
        {
            throw new IllegalArgumentException("Unknown combination type.");
        }
        plots = new ArrayList();
        this.combineType = combineType;
    }

    /**
     * Adds a plot to the combination of plots. If this plot can not be
     * combined with the plots already in the list, an IllegalArgumentException
     * is thrown.
     *
     * @param p a chart plot, for example BarPlot, LinePlot, etc.
     * @throws IllegalArgumentException If the plot 'p' can not be combined
     * with the other plots.
     */
    public void addPlot(AbstractPlot p)
    {
        // The first plot decides which family, grouped or continuous, every later plot has to
        // match.
        if(plots.isEmpty())
        {
            if(isGroupCombinable(p) || isContinuousCombinable(p))
            {
                plots.add(p);
            }
            else
            {
                throw new IllegalArgumentException("This is a not combinable plot");
            }
        }
        // test if this plot is combinable at the plot list
        else
        {
            AbstractPlot first = (AbstractPlot)plots.get(0);
            // Only the first plot is compared, because all plots in the list already share its
            // family.
            if(isGroupCombinable(first) && isGroupCombinable(p))
            {
                plots.add(p);
            }
            else if(isContinuousCombinable(first) && isContinuousCombinable(p))
            {
                plots.add(p);
            }
            else
            {
                throw new IllegalArgumentException("Cannot combine this plot with the other plots in the list.");
            }
        }
    }

    /**
     * Test if this style is a group combinable style.
     *
     * @param p plot object with style definition
     * @return true if this plot style is a group combinable style
     */
    private static boolean isGroupCombinable(AbstractPlot p)
    {
        // 3D bar styles and 2D areas other than stacked or percent are not group combinable.
        ChartStyle style = p.getStyle();
        if(style.equals(BarStyle.BAR2D) || style.equals(BarStyle.BAR2D_PERCENT) || style.equals(BarStyle.BAR2D_STACKED))
        {
            return true;
        }
        if(style instanceof LineStyle)
        {
            return true;
        }
        if(style.equals(AreaStyle.AREA2D_PERCENT) || style.equals(AreaStyle.AREA2D_STACKED))
        {
            return true;
        }
        return false;
    }

    /**
     * Test if this style is a continuous combinable style.
     *
     * @param p plot object with style definition
     * @return true if this plot style is a continuous combinable style
     */
    private static boolean isContinuousCombinable(AbstractPlot p)
    {
        ChartStyle style = p.getStyle();
        if(style instanceof ContinuousLineStyle)
        {
            return true;
        }
        if(style instanceof ContinuousAreaStyle)
        {
            return true;
        }
        if(style instanceof ContinuousBarStyle)
        {
            return true;
        }
        return false;
    }

    /**
     * Removes the plot at the defined index from the list and returns it.
     *
     * @param index Index of the plot, 0 based
     * @return the plot at the provided index
     * @throws IndexOutOfBoundsException
     */
    public AbstractPlot removePlot(int index)
    {
        // Removing the first plot changes which plot the next addPlot call is checked against.
        return (AbstractPlot)plots.remove(index);
    }

    /**
     * Returns the plot from defined position.
     *
     * @param index Index of the plot, 0 based
     * @return the plot at the provided index
     * @throws IndexOutOfBoundsException
     */
    public AbstractPlot getPlot(int index)
    {
        return (AbstractPlot)plots.get(index);
    }

    /**
     * Returns the count of attached plots in this chart.
     */
    public int size()
    {
        return plots.size();
    }

    /**
     * Returns the type of combination.
     * @return combineType the current combine type
     */
    public int getCombineType()
    {
        return combineType;
    }

    /**
     * Sets the type of combination.
     *
     * @param combineType the type of combination must be one of
     * {@link #COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS},
     * {@link #COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS},
     * {@link #COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS},
     * {@link #COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS}.
     */
    public void setCombineType(int combineType)
    {
        if(combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS && combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS
                && combineType != COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS && combineType != COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS)
        {
            throw new IllegalArgumentException("Unknown value of 'combineType': " + combineType);
        }
        this.combineType = combineType;
    }

    public void refreshAutoTitles(Chart2 chart)
    {
        for(int i = 0; i < size(); i++)
        {
            getPlot(i).refreshAutoTitles(chart);
        }
        // Each sub-plot sets the header title from its own dataset, so it is cleared again after
        // the loop.
        ChartBuilder.setTitleText(chart.getHeaderTitle(), "");
    }

    /**
     * Saves all combinated plots and its properties to the XML output stream.
     */
    public void saveProperties(PrintWriter pw, int spaceCount)
    {
        String space = BaseUtils.getSpaces(spaceCount);
        spaceCount++;

        StringBuffer sb = new StringBuffer();
        // The type is written as its number, so readProperties can parse it with Integer.parseInt.
        ChartXmlUtils.appendAttribute(sb, "type", String.valueOf(getCombineType()));
        ChartXmlUtils.writeTag(pw, space, TOKEN_COMBINED_PLOT, sb, false);
        for(int i = 0; i < plots.size(); i++)
        {
            AbstractPlot plot = (AbstractPlot)plots.get(i);
            // Each sub-plot is written one level deeper than the CombinedPlot tag.
            plot.saveProperties(pw, spaceCount);
        }
        ChartXmlUtils.writeTag(pw, space, TOKEN_COMBINED_PLOT, null, true);
    }

    public List getReferencedObject()
    {
        List referenced = new ArrayList();

        for(int i = 0; i < size(); i++)
        {
            // check for null if something went wrong by chart parsing before
            if(getPlot(i) != null)
            {
                referenced.addAll(getPlot(i).getReferencedObject());
            }
        }
        return referenced;
    }

    /**
     * Parse and read the XML element for all combinated plots.
     *
     * @param element the DOM element object
     * @param chart the Chart2 object for global use
     */
    public void readProperties(Element element, Chart2 chart)
    {
        // first read the combine style of these plot
        String type = element.getAttribute("type");
        // A missing type keeps the current one; a value that is not a number throws
        // NumberFormatException, which the catch below does not handle.
        if(type.length() > 0)
        {
            setCombineType(Integer.parseInt(type));
        }

        // read plot sub elements
        NodeList nodes = element.getChildNodes();
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if(!(node instanceof Element))
            {
                continue;
            }
            Element childElement = (Element)node;

            // create a suitable plot object and add it to the combination.
            try
            {
                if(childElement.getNodeName().equals("Plot"))
                {
                    String styleStr = childElement.getAttribute("style");
                    AbstractPlot plot = null;
                    if(styleStr.length() > 0)
                    {
                        ChartStyle style = ChartXmlUtils.styleByName(styleStr);
                        plot = style.getDefaultPlot();
                    }
                    else
                    {
                        // A plot without a style is logged by the catch below and skipped; the
                        // other plots still load.
                        throw new IllegalArgumentException("Chart style name missing.");
                    }
                    // Added before its properties are read, so combinability is judged by the
                    // default plot's style.
                    addPlot(plot);
                    if(plot != null)
                    {
                        plot.readProperties(childElement, chart);
                    }
                    else
                    {
                        throw new IllegalArgumentException("Reading sub plot failed.");
                    }
                }
            }
            catch(IllegalArgumentException iae)
            {
                // An invalid plot is logged and parsing continues, so the combination can end up
                // with fewer plots.
                BaseUtils.error("Parsing Chart2 failed!");
                BaseUtils.printStackTrace(iae);
            }
        }
    }

    public BaseDataset getDataset()
    {
        // a combined plot has no single dataset
        return null;
    }
}
