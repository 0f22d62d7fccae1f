/*
 * Defines the two fixed polar chart styles, each told apart by its name. A style supplies a new
 * PolarPlot bound to itself as its default plot and offers four kinds of dataset for a chart. On
 * deserialization an instance is swapped back for the matching constant, so the constants stay the
 * only live instances.
 */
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
 * Instances of this class represent polar types of chart.
 */
public class PolarStyle extends ChartStyle {

    /**
     * Capacity hint matching the four datasets that getAllowedDatasets adds.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 4;

    /**
     * The style for a polar chart.
     */
    public static final PolarStyle POLAR = new PolarStyle("PolarStyle.POLAR");

    /**
     * The style for a stacked polar chart.
     */
    public static final PolarStyle POLAR_STACKED = new PolarStyle("PolarStyle.POLAR_STACKED");

    /**
     * Construct a new <code>PolarStyle</code> object.
     *
     * @param name the name for the style
     */
    private PolarStyle(String name) {
        // Private, so within this class only POLAR and POLAR_STACKED are created through this
        // constructor.
        super(name);
    }

    /**
     * Two styles are equal only if the superclass check passes and both are PolarStyle instances
     * with equal toString results.
     */
    @Override
    public boolean equals(Object object) {
        if (!super.equals(object))
            return false;
        if (!(object instanceof PolarStyle))
            return false;
        PolarStyle polStyle = (PolarStyle)object;
        if (!toString().equals(polStyle.toString()))
            return false;
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new PolarPlot(this);
    }

    @Override
    public List getAllowedDatasets(Chart2 chart) {
        // Each call builds a new list with fresh dataset objects bound to the given chart.
        ArrayList allowedDatasets = new ArrayList<>(ALLOWED_DATASETS_NUMBER);
        allowedDatasets.add(new ForAllRecordsDataset(chart));
        allowedDatasets.add(new ForEachRecordDataset(chart));
        allowedDatasets.add(new OneGroupDataset(chart));
        allowedDatasets.add(new TwoGroupsDataset(chart));
        return allowedDatasets;
    }

    /**
     * A deserialized copy equal to POLAR resolves to the POLAR constant itself, and likewise for
     * POLAR_STACKED.
     */
    private Object readResolve() throws ObjectStreamException {
        PolarStyle object = null;
        if (equals(PolarStyle.POLAR)) {
            object = PolarStyle.POLAR;
        } else if (equals(PolarStyle.POLAR_STACKED)) {
            object = PolarStyle.POLAR_STACKED;
        }

        return object;
    }

}
