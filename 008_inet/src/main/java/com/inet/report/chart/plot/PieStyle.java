package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the style of a pie plot.
 */
public class PieStyle extends ChartStyle {

    /**
     * Constant for 2D pie style.
     */
    public static final PieStyle PIE2D   = new PieStyle("PieStyle.PIE2D");

    /**
     * Constant for 3D pie style.
     */
    public static final PieStyle PIE3D   = new PieStyle("PieStyle.PIE3D");

    /**
     * Constant for 2D ring style.
     */
    public static final PieStyle RING2D  = new PieStyle("PieStyle.RING2D");

    /**
     * Constant for 3D ring style.
     */
    public static final PieStyle RING3D  = new PieStyle("PieStyle.RING3D");

    /**
     * Creates a new pie style with given description.
     *
     * @param descr Style description.
     */
    protected PieStyle(String descr) {
        super(descr);
    }

    @Override
    public boolean equals(Object obj) {
        // Instances are equal only when the superclass agrees, both are PieStyle, and their
        // description strings match.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof PieStyle)) {
            return false;
        }
        PieStyle p = (PieStyle)obj;
        if (!this.toString().equals(p.toString())) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // Each call returns a new plot that uses this style.
        return new PiePlot(this);
    }

    @Override
    public List getAllowedDatasets(Chart2 report) {
        // Pie charts offer one-group datasets only; TwoGroupsDataset is not among them, unlike in
        // PolarStyle.
        final List res = new ArrayList(3);
        res.add(new ForAllRecordsDataset(report));
        res.add(new ForEachRecordDataset(report));
        res.add(new OneGroupDataset(report));
        return res;
    }

    /**
     * Object preparing after deserialization.
     *
     * @return This object after preparing.
     * @throws ObjectStreamException if an object cannot be resolved.
     */
    private Object readResolve() throws ObjectStreamException {
        // Maps a deserialized copy back to its shared constant so that identity comparisons keep
        // working; an unknown description resolves to null.
        PieStyle res = null;
        if (equals(PIE2D)) {
            res = PIE2D;
        } else if (equals(PIE3D)) {
            res = PIE3D;
        } else if (equals(RING2D)) {
            res = RING2D;
        } else if (equals(RING3D)) {
            res = RING3D;
        }
        return res;
    }
}
