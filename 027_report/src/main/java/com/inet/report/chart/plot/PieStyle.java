package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * The derived class of the base class, defines the different styles of a pie chart
 * NOTE:
 * - distinguishes between 2-/3-dimensional or ring shaped representation
 * - may restrict the data types which can be plotted
 */
public class PieStyle extends ChartStyle {

    public static final PieStyle PIE2D = new PieStyle("PieStyle.PIE2D"); //$NON-NLS-1$

    public static final PieStyle PIE3D = new PieStyle("PieStyle.PIE3D"); //$NON-NLS-1$

    public static final PieStyle RING2D = new PieStyle("PieStyle.RING2D"); //$NON-NLS-1$

    public static final PieStyle RING3D = new PieStyle("PieStyle.RING3D"); //$NON-NLS-1$


    /**
     * Protected rather than private, so subclasses can define further pie styles.
     */
    protected PieStyle(String s) {
        super(s);
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof PieStyle)) {
            return false;
        }
        PieStyle other = (PieStyle)obj;

        if (!this.toString().equals(other.toString())) {
            return false;
        }

        return true;
    }

    public AbstractPlot getDefaultPlot() {
        return new PiePlot(this);
    }

    // Override the allowed datasets for Pie charts.
    public List getAllowedDatasets(ChartExtended chart) {
        // Pie charts allow only three datasets; TwoGroupsDataset is left out here, unlike the
        // multiple pie and polar styles.
        List al = new ArrayList(3);
        al.add(new ForAllRecordsDataset(chart));
        al.add(new ForEachRecordDataset(chart));
        al.add(new OneGroupDataset(chart));
        return al;
    }


}
