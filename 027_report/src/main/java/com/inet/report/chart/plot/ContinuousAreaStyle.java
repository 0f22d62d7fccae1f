/*
 * Defines the two continuous area styles, one for a number category axis and one for a date
 * category axis. ContinuousAreaPlot compares its style against these constants to decide which
 * category axis type it accepts. Equality compares the labels.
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
 * Enum class for possible continuous area styles
 *
 */
public class ContinuousAreaStyle extends ContinuousStyleBase {

    /**
     * area plot with number axis
     */
    public static final ContinuousAreaStyle AREA_NUMBER = new ContinuousAreaStyle("ContinuousAreaStyle.AREA_NUMBER");
    /**
     * area plot with date axis
     */
    public static final ContinuousAreaStyle AREA_DATE = new ContinuousAreaStyle("ContinuousAreaStyle.AREA_DATE");

    /**
     * The label is passed up through ContinuousStyleBase to ChartStyle, where toString returns it.
     */
    private ContinuousAreaStyle(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // ContinuousAreaPlot.setStyle uses this comparison to decide whether to replace its
        // category axis. A label mismatch triggers the replacement.
        if (super.equals(obj) == false) {
            return false;
        }
        if (obj instanceof ContinuousAreaStyle == false) {
            return false;
        }
        ContinuousAreaStyle rhs = (ContinuousAreaStyle)obj;
        if (toString().equals(rhs.toString()) == false) {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // The new plot takes its category axis from this style's getDefaultAxis.
        return new ContinuousAreaPlot(this);
    }

    @Override
    public List getAllowedDatasets(ChartExtended chart) {
        // Each call returns a fresh list of four datasets bound to the given chart.
        List datasetTypes = new ArrayList(4);
        datasetTypes.add(new ForAllRecordsDataset(chart));
        datasetTypes.add(new ForEachRecordDataset(chart));
        datasetTypes.add(new OneGroupDataset(chart));
        datasetTypes.add(new TwoGroupsDataset(chart));
        return datasetTypes;
    }
}
