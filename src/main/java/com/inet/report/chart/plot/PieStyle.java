package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances of this class represent pie types of chart.
 */
public class PieStyle extends ChartStyle {

    /**
     * Initial capacity of the list built in getAllowedDatasets; it matches the three datasets
     * added there.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 3;

    /**
     * The style for a 2D pie chart.
     */
    public static final PieStyle PIE2D = new PieStyle("PieStyle.PIE2D");

    /**
     * The style for a 3D pie chart.
     */
    public static final PieStyle PIE3D = new PieStyle("PieStyle.PIE3D");

    /**
     * The style for a 2D ring chart.
     */
    public static final PieStyle RING2D = new PieStyle("PieStyle.RING2D");

    /**
     * The style for a 3D ring chart.
     */
    public static final PieStyle RING3D = new PieStyle("PieStyle.RING3D");

    /**
     * Construct a new <code>PieStyle</code> object.
     *
     * @param name the name for the style
     */
    protected PieStyle(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object object) {
        // The names must match as well as the superclass check, so instances that equal each other
        // also map to the same constant in readResolve.
        if (!super.equals(object))
            return false;
        if (!(object instanceof PieStyle))
            return false;
        PieStyle pStyle = (PieStyle)object;
        if (!toString().equals(pStyle.toString()))
            return false;
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        return new PiePlot(this);
    }

    @Override
    public List getAllowedDatasets(Chart2 chart) {
        // A new list of new dataset instances is built on every call, so callers can change it
        // freely.
        ArrayList allowedDatasets = new ArrayList<>(ALLOWED_DATASETS_NUMBER);
        allowedDatasets.add(new ForAllRecordsDataset(chart));
        allowedDatasets.add(new ForEachRecordDataset(chart));
        allowedDatasets.add(new OneGroupDataset(chart));
        return allowedDatasets;
    }

    /**
     * After deserialization each instance is replaced by the matching shared constant, so identity
     * comparisons with PIE2D and the others keep working. It returns null if the name matches none
     * of them.
     */
    private Object readResolve() throws ObjectStreamException {
        PieStyle object = null;
        if (equals(PieStyle.PIE2D)) {
            object = PieStyle.PIE2D;
        } else if (equals(PieStyle.PIE3D)) {
            object = PieStyle.PIE3D;
        } else if (equals(PieStyle.RING2D)) {
            object = PieStyle.RING2D;
        } else if (equals(PieStyle.RING3D)) {
            object = PieStyle.RING3D;
        }

        return object;
    }

}
