package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.chart.AutoTitles;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.ChartSerialization;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Use this class to combine a set of chart plots. The plots must have similar
 * axes so that they can be combined.
 *
 */
@PublicApi
public class CombinedPlot implements ChartPlot {
    /** Token for saving this plot. */
    public static final String TOKEN_COMBINED_PLOT = "CombinedPlot"; //$NON-NLS-1$

    /** Combination type value: one plot with a common group axis. */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS = 0;

    /** Combination type value: one plot with a common data axis. */
    public static final int COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS = 1;

    /** Combination type value: multiple plots with a common group axis. */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS = 2;

    /** Combination type value: multiple plots with a common data axis. */
    public static final int COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS = 3;

    // instance variables

    private ArrayList<AbstractPlot> plots;

    /**
     * Always one of the four COMBINE_* constants; the constructor and the setter reject anything
     * else.
     */
    private int combineType;

    // constructors

    /**
     * The constructor sets a default value of {@link #COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS}
     */
    public CombinedPlot() {
        this(COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS);
    }

    /**
     * The constructor.
     *
     * @param combineType The combination type.
     */
    public CombinedPlot(int combineType) {
        // The same four values that setCombineType accepts; anything else fails before any state
        // is set.
        if (combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS
            && combineType != COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS
            && combineType != COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS
            && combineType != COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS) {
            throw new IllegalArgumentException("Unknown combination type."); //$NON-NLS-1$
        }

        // internal structure initialization
        plots = new ArrayList<AbstractPlot>();
        this.combineType = combineType;
    }

    /**
     * Adds a plot to the list.
     *
     * @param plot The plot to add.
     */
    public void addPlot(AbstractPlot plot) {
        // The first plot fixes the family: group styles or continuous styles. Later plots must
        // belong to the same family.
        if (plots.isEmpty()) {
            /* The first plot decides which plots can be combined with it. */
            if (!isGroupCombinable(plot) && !isContinuousCombinable(plot)) {
                throw new IllegalArgumentException("This is a not combinable plot"); //$NON-NLS-1$
            } else {
                plots.add(plot);
            }
        } else {
            // A plot that fits both families is accepted if it shares either one with the first
            // plot.
            AbstractPlot firstPlot = plots.get(0);
            if (isGroupCombinable(firstPlot) && isGroupCombinable(plot)) {
                plots.add(plot);
            } else if (isContinuousCombinable(firstPlot) && isContinuousCombinable(plot)) {
                plots.add(plot);
            } else {
                throw new IllegalArgumentException("Cannot combine this plot with the other plots in the list."); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns if the argument plot can be used together appropriately with this group type.
     *
     * @param plot The plot to test.
     * @return True, if the plot is combinable with another group plot.
     */
    private static boolean isGroupCombinable(AbstractPlot plot) {
        ChartStyle style = plot.getStyle();
        // Only the 2D bar styles and the stacked and percent 2D area styles count as group styles,
        // together with every LineStyle.
        if (style.equals(BarStyle.BAR2D) || style.equals(BarStyle.BAR2D_PERCENT) || style.equals(BarStyle.BAR2D_STACKED)) {
            return true;
        } else if (style instanceof com.inet.report.chart.plot.LineStyle) {
            return true;
        } else if (style.equals(AreaStyle.AREA2D_PERCENT) || style.equals(AreaStyle.AREA2D_STACKED)) {
            return true;
        }
        return false;
    }

    /**
     * Returns if the argument plot can be used together appropriately with this continuous type.
     *
     * @param plot The plot to test.
     * @return True, if the plot is combinable with another continuous plot.
     */
    private static boolean isContinuousCombinable(AbstractPlot plot) {
        ChartStyle style = plot.getStyle();
        // Every continuous line, area and bar style can be combined, with no check of date against
        // number axes.
        if (style instanceof com.inet.report.chart.plot.ContinuousLineStyle) {
            return true;
        } else if (style instanceof com.inet.report.chart.plot.ContinuousAreaStyle) {
            return true;
        } else if (style instanceof com.inet.report.chart.plot.ContinuousBarStyle) {
            return true;
        }
        return false;
    }

    /**
     * Removes and returns a plot from the list.
     *
     * @param index Remove this index.
     * @return The removed plot.
     */
    public AbstractPlot removePlot(int index) {
        // Removing the first plot does not check the remaining ones again, so they may end up led
        // by a plot of another family.
        return plots.remove(index);
    }

    /**
     * Returns a plot.
     *
     * @param index The index of the plot.
     * @return The plot.
     */
    public AbstractPlot getPlot(int index) {
        return plots.get(index);
    }

    /**
     * Returns the size of the plot list.
     *
     * @return The number of plots.
     */
    public int size() {
        return plots.size();
    }

    /**
     * Returns the combination type. This method provides you with the constants
     * you can use:<br>
     * {@link #COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS}<br>
     * {@link #COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS}<br>
     * {@link #COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS}<br>
     * {@link #COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS}<br>
     *
     * @return The combination type.
     */
    public int getCombineType() {
        return combineType;
    }

    /**
     * Sets the combination type. This method provides you with the constants
     * you can use:<br>
     * {@link #COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS}<br>
     * {@link #COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS}<br>
     * {@link #COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS}<br>
     * {@link #COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS}<br>
     *
     * @param combineType The combination type to set.
     * @see #getCombineType()
     */
    public void setCombineType(int combineType) {
        if (combineType == COMBINE_MULTIPLE_PLOTS_WITH_COMMON_DATA_AXIS
            || combineType == COMBINE_MULTIPLE_PLOTS_WITH_COMMON_GROUP_AXIS
            || combineType == COMBINE_ONE_PLOT_WITH_COMMON_DATA_AXIS
            || combineType == COMBINE_ONE_PLOT_WITH_COMMON_GROUP_AXIS) {
            this.combineType = combineType;
        } else {
            throw new IllegalArgumentException("Unknown value of 'combineType': " + combineType);
        }
    }

    /**
     * @param chart The parent chart.
     * @see ChartPlot#refreshAutoTitles(Chart2)
     */
    @Override
    public void refreshAutoTitles(Chart2 chart) {
        // Each sub plot sets its own titles first; the header title is then set to an empty auto
        // title, overriding what the sub plots wrote.
        for (int i = 0; i < size(); i++) {
            getPlot(i).refreshAutoTitles(chart);
        }
        AutoTitles.setAutoTitle(chart.getHeaderTitle(), ""); //$NON-NLS-1$
    }

    /**
     * @return null
     */
    @Override
    public BaseDataset getDataset() {
        // A combined plot has no dataset of its own; callers must look at the individual plots.
        return null;
    }

    /**
     * This method saves the properties of this combined plot to the printwriter
     * argument.
     *
     * @param out The {@link PrintWriter} object to use when constructing the
     *            XML representation of the object.
     * @param indentCount The tab number preceding print statements.
     * @see ChartPlot#saveProperties(PrintWriter, int)
     */
    @Override
    public void saveProperties(final PrintWriter out, final int indentCount) {
        String ws = BaseUtils.getIndent(indentCount);
        int ncount = indentCount + 1;

        // 1. fill the attributes
        StringBuilder attributes = new StringBuilder();
        // the type
        ChartSerialization.appendAttribute(attributes, "type", String.valueOf(getCombineType()));
        // 2. open element
        ChartSerialization.writeElement(out, ws, TOKEN_COMBINED_PLOT, attributes, false);
        // 3. plots
        for (int i = 0; i < plots.size(); i++) {
            AbstractPlot subPlot = plots.get(i);
            // Sub plots are written one level deeper inside the CombinedPlot element, in list
            // order, which readProperties restores through addPlot.
            subPlot.saveProperties(out, ncount);
        }

        // 4. close element.
        ChartSerialization.writeElement(out, ws, TOKEN_COMBINED_PLOT, null, true);

    }

    /** {@inheritDoc} */
    @Override
    public List getReferencedObject() {
        // Sub plots are never null because addPlot calls getStyle on them; the null check is only
        // a guard.
        List list = new ArrayList();
        for (int i = 0; i < size(); i++) {
            if (getPlot(i) != null) {
                list.addAll(getPlot(i).getReferencedObject());
            }
        }
        return list;
    }

    /**
     * @param root see {@link ChartPlot#readProperties(Element, Chart2)}
     * @param chart see {@link ChartPlot#readProperties(Element, Chart2)}
     * @see ChartPlot#readProperties(Element, Chart2)
     */
    @Override
    public void readProperties(final Element root, final Chart2 chart) {

        // combination type
        String sv;
        // An empty type attribute keeps the type the plot already has; an unknown value makes
        // setCombineType throw.
        sv = root.getAttribute("type");
        if (sv.length() > 0) {
            // parse the int value
            setCombineType(Integer.parseInt(sv));
        }

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // each of them is an AbstractPlot
            if (children.item(i) instanceof Element) {
                Element e = (Element)children.item(i);

                // Only IllegalArgumentException is caught, so one bad sub plot is logged and
                // skipped while the others are still read.
                try {
                    if (e.getNodeName().equals("Plot")) {// $NON-NLS-1$
                        // The node name is "Plot"
                        // Get the style from the attribute and make a plot
                        // Then fill the plot by read from element
                        sv = e.getAttribute("style");// $NON-NLS-1$
                        AbstractPlot subPlot = null;
                        if (sv.length() > 0) {
                            // Parse the plot style
                            // Create a default plot of it
                            ChartStyle chartStyle = ChartSerialization.parseChartStyle(sv);
                            // A default plot of the style is built first, and the saved properties
                            // are then applied on top of it.
                            subPlot = chartStyle.getDefaultPlot();
                        } else {
                            throw new IllegalArgumentException("Chart style name missing.");
                        }
                        // The plot is added before its properties are read, so its compatibility
                        // is judged by style alone.
                        addPlot(subPlot);
                        if (subPlot != null) {
                            // Ask the plot to read its own property
                            subPlot.readProperties(e, chart);
                        } else {
                            throw new IllegalArgumentException("Reading sub plot failed.");
                        }
                    }
                } catch (IllegalArgumentException iae) {
                    // Logged instead of thrown, so a partly broken CombinedPlot still loads with
                    // the plots that could be read.
                    BaseUtils.error("Parsing Chart2 failed!");
                    BaseUtils.error(iae);
                }
            }
        }
    }
}
