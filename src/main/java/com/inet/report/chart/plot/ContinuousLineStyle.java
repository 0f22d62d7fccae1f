/*
 * Defines the two line styles for plots with a continuous X axis and links each one to a
 * ContinuousLinePlot through getDefaultPlot. Only the two constants are ever built, because the
 * constructor is private. readResolve replaces deserialized instances with those constants, so
 * comparisons against LINE_DATE and LINE_NUMBER in the plot code still match.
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
 * Defines the possible line drawings. Both are drawn in a coordinate system with a continuous X-axis (number or date).
 */
public class ContinuousLineStyle extends ContinuousStyle {

    /**
     * Line on number axis
     */
    public static final ContinuousLineStyle LINE_NUMBER =
            new ContinuousLineStyle("ContinuousLineStyle.LINE_NUMBER");

    /**
     * Line on a date axis
     */
    public static final ContinuousLineStyle LINE_DATE =
            new ContinuousLineStyle("ContinuousLineStyle.LINE_DATE");

    /**
     * Initial capacity for the list in getAllowedDatasets, which adds exactly four datasets.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 4;

    private ContinuousLineStyle( String string ) {
        super( string );
    }

    @Override
    public boolean equals(Object o)
    {
        // The base class equality is required first; the type and toString() checks below then
        // decide.
        if (!super.equals(o)) {
            return false;
        }

        if (!(o instanceof ContinuousLineStyle)) {
            return false;
        }

        ContinuousLineStyle cls = (ContinuousLineStyle) o;

        if (!toString().equals(cls.toString())) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // The plot's group axis comes from getDefaultAxis: a date axis for LINE_DATE and a number
        // axis for LINE_NUMBER.
        return new ContinuousLinePlot(this);
    }

    @Override
    public List getAllowedDatasets(Chart2 chart) {
        // Every call returns a new list with new datasets for the given chart.
        List list = new ArrayList(ALLOWED_DATASETS_NUMBER);
        list.add(new ForAllRecordsDataset(chart));
        list.add(new ForEachRecordDataset(chart));
        list.add(new OneGroupDataset(chart));
        list.add(new TwoGroupsDataset(chart));
        return list;
    }

    /**
     * Serialization hook that returns the constant equal to the read object, or null when neither
     * matches.
     */
    private Object readResolve() throws ObjectStreamException {
        ContinuousLineStyle cls = null;
        if (equals(LINE_DATE)) {
            cls = LINE_DATE;
        } else if (equals(LINE_NUMBER)) {
            cls = LINE_NUMBER;
        }
        return cls;
    }

}
