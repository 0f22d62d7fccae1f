package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Plot that combines several plots into one chart
 */
public class CombinedPlot implements ChartPlot {

    /**
     * The combined type. The selected type of charts is built into one chart
     */
    public static final int COMBINE_MULTIPLE_PLOTS = 0;
    /**
     * All charts belong to one big chart
     */
    public static final int COMBINE_ONE_PLOT = 1;
    /**
     * The group axis will be common for all charts
     */
    public static final int COMMON_GROUP_AXIS = 0;
    /**
     * The data axis will be common for all charts
     */
    public static final int COMMON_DATA_AXIS = 1;

    /**
     * Either all continuous or all non-continuous plots; addPlot enforces this by comparing
     * against the first entry.
     */
    private ArrayList plots;
    private int combineType;
    private int commonAxis;

    /**
     * Creates a CombinedPlot
     */
    public CombinedPlot() {
        plots = new ArrayList();
        combineType = CombinedPlot.COMBINE_ONE_PLOT;
        commonAxis = CombinedPlot.COMMON_DATA_AXIS;
    }

    /**
     * Adds the specified plot to the combined plot. Continuous plots can only be combined with other continuous
     * plots, and non continuous plots only with other non continuous plots.
     *
     * @param plot the plot
     * @throws IllegalArgumentException if the plot cannot be combined with the plots already in the list
     */
    public void addPlot(CombinableCategoryPlot plot) {
        // The first plot added decides which kind of plot the list accepts from then on.
        if (plots.isEmpty()) {
            plots.add(plot);
            return;
        }
        CombinableCategoryPlot cp = (CombinableCategoryPlot)plots.get(0);
        if (cp instanceof CombinableContinuousPlot) {
            if (plot instanceof CombinableContinuousPlot) {
                plots.add(plot);
                return;
            } else {
                throw new IllegalArgumentException("Cannot combine this non continuous chart with the other continuous charts in the list.");
            }
        } else {
            if (plot instanceof CombinableContinuousPlot) {
                throw new IllegalArgumentException("Cannot combine this continuous chart with the other non continuous charts in the list.");
            } else {
                plots.add(plot);
                return;
            }
        }
    }

    /**
     * Removes a plot from the combined plot.
     *
     * @param index the plot index
     * @return the removed plot
     */
    public AbstractPlot removePlot(int index) {
        // Removing the only plot empties the list, after which a plot of either kind can be added
        // again.
        return (AbstractPlot)plots.remove(index);
    }

    /**
     * Returns a specific plot
     *
     * @param index the plot index
     * @return the plot
     */
    public AbstractPlot getPlot(int index) {
        return (AbstractPlot)plots.get(index);
    }

    /**
     * Returns the number of plots
     */
    public int getNumberOfPlots() {
        return plots.size();
    }

    /**
     * Returns the combined type. The selected type of charts is built into one chart
     *
     * @return The combined type.
     */
    public int getCombineType() {
        return combineType;
    }

    /**
     * Sets the combined type.
     *
     * @param combineType COMBINE_MULTIPLE_PLOTS or COMBINE_ONE_PLOT
     */
    public void setCombineType(int combineType) {
        if (combineType == CombinedPlot.COMBINE_MULTIPLE_PLOTS || combineType == CombinedPlot.COMBINE_ONE_PLOT) {
            this.combineType = combineType;
        } else {
            throw new IllegalArgumentException("Unknown value of 'combineType': " + combineType);
        }
    }

    /**
     * Returns the common axis type. This is of the datas axis used for all combined plots
     *
     * @return The common axis type.
     */
    public int getCommonAxis() {
        return commonAxis;
    }

    /**
     * Sets the common axis type.
     *
     * @param commonAxis The common axis type : COMMON_GROUP_AXIS or COMMON_DATA_AXIS
     */
    public void setCommonAxis(int commonAxis) {
        if (commonAxis == CombinedPlot.COMMON_DATA_AXIS || commonAxis == CombinedPlot.COMMON_GROUP_AXIS) {
            this.commonAxis = commonAxis;
        } else {
            throw new IllegalArgumentException("Unknown value of 'commonAxis': " + commonAxis);
        }
    }

    /**
     * Delegates to every plot, in list order.
     */
    public void refreshAutoTitles(ChartExtended chart) {
        for (int i = 0; i < getNumberOfPlots(); i++) {
            getPlot(i).refreshAutoTitles(chart);
        }
    }


    public void saveProperties(PrintWriter pw, int indentLevel) {
    }

    /**
     * Collects the referenced objects of all plots into a new list; duplicates across plots are
     * kept.
     */
    public List getReferencedObject() {
        List result = new ArrayList();
        for (int i = 0; i < getNumberOfPlots(); i++) {
            result.addAll(getPlot(i).getReferencedObject());
        }
        return result;
    }

    public void readProperties(Element ele, ChartExtended chart) {
    }

}
