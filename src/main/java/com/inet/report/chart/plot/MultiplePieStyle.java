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
 * Class to hold all available multiple pie chart styles.
 *
 */
public class MultiplePieStyle extends ChartStyle {

    /**
     * Number of allowed datasets for all Multiple Pie chart styles.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 4;

    /**
     * The only instance; readResolve maps every deserialized copy back onto it.
     */
    public static final MultiplePieStyle PIE3D_MULTIPLE     = new MultiplePieStyle("PieStyle.PIE3D_MULTIPLE");

    private MultiplePieStyle(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object other) {
        if (super.equals(other) == false) {
            return false;
        }
        if (!(other instanceof MultiplePieStyle)) {
            return false;
        }
        MultiplePieStyle pieStyle = (MultiplePieStyle) other;
        if (!toString().equals(pieStyle.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Gets the default {@link MultiplePiePlot} for this {@link MultiplePieStyle}
     *
     * @return The default {@link MultiplePiePlot} for this {@link ChartStyle}.
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        return new MultiplePiePlot(this);
    }

    /**
     * Gets all allowed datasets for this {@link ChartStyle}
     *
     * @param chart For which the datasets were needed.
     * @return All datasets that are allowed for this plot.
     */
    @Override
    public List getAllowedDatasets(Chart2 chart) {
        List result = new ArrayList(ALLOWED_DATASETS_NUMBER);
        result.add(new ForAllRecordsDataset(chart));
        result.add(new ForEachRecordDataset(chart));
        result.add(new OneGroupDataset(chart));
        result.add(new TwoGroupsDataset(chart));
        return result;
    }

    private Object readResolve() throws ObjectStreamException {
        Object result = null;
        // Returns null for any other name, because this style has no other constant to resolve to.
        if (equals(PIE3D_MULTIPLE)) {
            result = PIE3D_MULTIPLE;
        }
        return result;
    }
}
