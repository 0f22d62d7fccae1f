package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the style of a polar plot.
 */
public class PolarStyle extends ChartStyle {

    /**
     * Constant for normal polar style.
     */
    public static final PolarStyle POLAR          = new PolarStyle("PolarStyle.POLAR");

    /**
     * Constant for stacked polar style.
     */
    public static final PolarStyle POLAR_STACKED  = new PolarStyle("PolarStyle.POLAR_STACKED");

    /**
     * Creates a new polar style with given description.
     *
     * @param descr Style description.
     */
    private PolarStyle(String descr) {
        super(descr);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the superclass agrees, the other object is a PolarStyle, and the
        // description strings match.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof PolarStyle)) {
            return false;
        }
        PolarStyle p = (PolarStyle)obj;
        if (!this.toString().equals(p.toString())) {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new PolarPlot(this);
    }

    @Override
    public List getAllowedDatasets(Chart2 report) {
        // Polar charts also allow two-group datasets, which pie charts do not.
        final List res = new ArrayList(4);
        res.add(new ForAllRecordsDataset(report));
        res.add(new ForEachRecordDataset(report));
        res.add(new OneGroupDataset(report));
        res.add(new TwoGroupsDataset(report));
        return res;
    }

    /**
     * Object preparing after deserialization.
     *
     * @return This object after preparing.
     * @throws ObjectStreamException if an object cannot be resolved.
     */
    private Object readResolve() throws ObjectStreamException {
        // Maps a deserialized instance back to its constant; any other description resolves to
        // null.
        PolarStyle res = null;
        if (equals(POLAR)) {
            res = POLAR;
        } else if (equals(POLAR_STACKED)) {
            res = POLAR_STACKED;
        }
        return res;
    }
}
