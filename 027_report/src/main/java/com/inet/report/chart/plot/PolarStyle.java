package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * The derived class of the base class, defines the different styles of a polar chart
 * NOTE:
 * - 2-dimensional representation only
 * - restricts the data types which can be plotted
 */
public class PolarStyle extends ChartStyle {

    public static final PolarStyle POLAR =  new PolarStyle("PolarStyle.POLAR");  //$NON-NLS-1$

    public static final PolarStyle POLAR_STACKED = new PolarStyle("PolarStyle.POLAR_STACKED"); //$NON-NLS-1$

    private PolarStyle(String s) {
        super(s);
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof PolarStyle)) {
            return false;
        }
        PolarStyle other = (PolarStyle)obj;

        if (!this.toString().equals(other.toString())) {
            return false;
        }

        return true;
    }

    public AbstractPlot getDefaultPlot() {
        return new PolarPlot(this);
    }

    // Override the allowed datasets for Polar charts.
    // This return all datasets
    public List getAllowedDatasets(ChartExtended chart) {
        // Polar charts accept all four datasets, including TwoGroupsDataset.
        List al = new ArrayList(4);
        al.add(new ForAllRecordsDataset(chart));
        al.add(new ForEachRecordDataset(chart));
        al.add(new OneGroupDataset(chart));
        al.add(new TwoGroupsDataset(chart));
        return al;
    }


}
