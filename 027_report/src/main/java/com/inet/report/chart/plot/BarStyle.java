/*
 * Defines the bar chart styles as a fixed set of constants. Each constant is identified by the
 * label that toString returns and toAttributeString writes out. Equality compares the labels. Each
 * style builds its own default BarPlot and lists the dataset kinds it accepts.
 */
package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum class for possible bar chart styles
 */
public class BarStyle extends ChartStyle {

    /**
     * bar 2d
     */
    public static final BarStyle BAR2D = new BarStyle("BarStyle.BAR2D");
    /**
     * bar 2d stacked
     */
    public static final BarStyle BAR2D_STACKED = new BarStyle("BarStyle.BAR2D_STACKED");
    /**
     * bar 2d percent
     */
    public static final BarStyle BAR2D_PERCENT = new BarStyle("BarStyle.BAR2D_PERCENT");
    /**
     * bar 3d
     */
    public static final BarStyle BAR3D = new BarStyle("BarStyle.BAR3D");
    /**
     * bar 3d stacked
     */
    public static final BarStyle BAR3D_STACKED = new BarStyle("BarStyle.BAR3D_STACKED");
    /**
     * bar 3d percent
     */
    public static final BarStyle BAR3D_PERCENT = new BarStyle("BarStyle.BAR3D_PERCENT");

    /**
     * The constructor is private, so the six constants are the only instances this class creates.
     */
    private BarStyle(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // The super check passes for any ChartStyle. A BarStyle then differs only by its label.
        // For example, BAR2D against BAR2D_STACKED fails at the label comparison.
        if (super.equals(obj) == false) {
            return false;
        }
        if (obj instanceof BarStyle == false) {
            return false;
        }
        BarStyle rhs = (BarStyle)obj;
        if (toString().equals(rhs.toString()) == false) {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // The BarPlot built here uses a GroupAxis for categories and a ContinuousNumberAxis for
        // data. Its labels are placed outside the bar maximum with automatic alignment, and the
        // bar margin is 0.2.
        return new BarPlot(this);
    }

    @Override
    public List getAllowedDatasets(ChartExtended chart) {
        // Each call returns a fresh list of four datasets bound to the given chart, always in the
        // same order.
        List datasetTypes = new ArrayList(4);
        datasetTypes.add(new ForAllRecordsDataset(chart));
        datasetTypes.add(new ForEachRecordDataset(chart));
        datasetTypes.add(new OneGroupDataset(chart));
        datasetTypes.add(new TwoGroupsDataset(chart));
        return datasetTypes;
    }
}
