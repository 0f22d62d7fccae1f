/*
 * Names the one style that yields multiple pie charts: getDefaultPlot builds a MultiplePiePlot
 * bound to this style, and getAllowedDatasets offers the dataset kinds for a given chart.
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
 * Derived from the base class this class names the style which will result in the creation of
 * {@linkplain MultiplePiePlot multiple pie} charts.
 */
public class MultiplePieStyle extends ChartStyle {
    /**
     * The three-dimensional multiple pie style.
     */
    public static final MultiplePieStyle PIE3D_MULTIPLE = new MultiplePieStyle("PieStyle.PIE3D_MULTIPLE"); //$NON-NLS-1$


    /**
     * Private, so PIE3D_MULTIPLE is the only instance; the key becomes its toString value.
     */
    private MultiplePieStyle(String s) {
        super(s);
    }

    /**
     * A match needs super.equals to succeed first, then the same class and the same key string.
     */
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof MultiplePieStyle)) {
            return false;
        }
        MultiplePieStyle other = (MultiplePieStyle)obj;

        if (!this.toString().equals(other.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Each call builds a fresh plot, so plots never share state.
     */
    public AbstractPlot getDefaultPlot() {
        return new MultiplePiePlot(this);
    }

    /**
     * Unlike PieStyle, this list also offers TwoGroupsDataset; a new list of new datasets per
     * call.
     */
    public List getAllowedDatasets(ChartExtended chart) {
        List al = new ArrayList(4);
        al.add(new ForAllRecordsDataset(chart));
        al.add(new ForEachRecordDataset(chart));
        al.add(new OneGroupDataset(chart));
        al.add(new TwoGroupsDataset(chart));
        return al;
    }

}
