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
 * AreaStyle has 4 predefined styles :
 * <ul>
 * <li>{@link #AREA2D_STACKED} (stacked at first dimension)
 * <li>{@link #AREA2D_PERCENT} (percent stacked at first dimension)
 * <li>{@link #AREA3D_STACKED} (stacked at second dimension)
 * <li>{@link #AREA3D_PERCENT} (percent stacked at second dimension)
 * </ul>
 */
public class AreaStyle extends ChartStyle {

    /**
     * Initial capacity, matching the four datasets added in getAllowedDatasets.
     */
    private final static int ALLOWED_DATASETS_NUMBER = 4;

    /**
     * Area chart with items stacked on top of one another.
     */
    public static final AreaStyle AREA2D_STACKED = new AreaStyle("AreaStyle.AREA2D_STACKED"); //$NON-NLS-1$

    /**
     * Area chart with items stacked on top of one another, but the data values normalized to create a 100 percent chart.
     */
    public static final AreaStyle AREA2D_PERCENT = new AreaStyle("AreaStyle.AREA2D_PERCENT"); //$NON-NLS-1$

    /**
     * Three dimensional area chart with items stacked on top of one another.
     */
    public static final AreaStyle AREA3D_STACKED = new AreaStyle("AreaStyle.AREA3D_STACKED"); //$NON-NLS-1$

    /**
     * Three dimensional area chart with items stacked on top of one another, but the data values normalized to create a
     * 100 percent chart.
     */
    public static final AreaStyle AREA3D_PERCENT = new AreaStyle("AreaStyle.AREA3D_PERCENT"); //$NON-NLS-1$

    /**
     * Constructs an AreaStyle object using the given string
     */
    private AreaStyle(String id) {
        super(id);
    }

    /**
     * Tests this <AreaStyle> object for equality with an arbitrary object.
     */
    @Override
    public boolean equals(Object other) {
        // Equality needs superclass equality, the same class family, and equal string forms.
        if (!super.equals(other)) {
            return false;
        }
        if (!(other instanceof AreaStyle)) {
            return false;
        }
        AreaStyle style = (AreaStyle) other;
        if (!toString().equals(style.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Returns a default area plot.
     *
     * @return Returns AreaPlot.
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        return new AreaPlot(this);
    }

    /**
     * Returns a array of all allowed Datasets.
     *
     * @return List of ForAllRecordsDataset, ForEachRecordDataset, OneGroupDataset and TwoGroupsDataset
     */
    @Override
    public List getAllowedDatasets(Chart2 chartElement) {
        // A new list with new dataset instances bound to the given chart is built on each call.
        List allowedDatasets = new ArrayList(ALLOWED_DATASETS_NUMBER);
        allowedDatasets.add(new ForAllRecordsDataset(chartElement));
        allowedDatasets.add(new ForEachRecordDataset(chartElement));
        allowedDatasets.add(new OneGroupDataset(chartElement));
        allowedDatasets.add(new TwoGroupsDataset(chartElement));
        return allowedDatasets;

    }

    /**
     * Returns true if the style is an area percent style.
     *
     * @return boolean
     */
    public boolean isPercentArea() {
        // Both 2D and 3D percent styles count as percent; every other style counts as stacked.
        return this.equals(AREA2D_PERCENT) || this.equals(AREA3D_PERCENT);
    }

    /**
     * Returns true if is stacked (no percent) style.
     *
     * @return boolean
     */
    public boolean isStackedArea() {
        return !isPercentArea();
    }

    /**
     * Returns the correct static instance.
     *
     * @return Object
     */
    private Object readResolve() throws ObjectStreamException {
        // Swaps a deserialized copy for the matching shared constant so that identity stays
        // consistent; if nothing matches, null is returned.
        AreaStyle res = null;
        if (this.equals(AREA2D_PERCENT)) {
            res = AREA2D_PERCENT;
        } else if (this.equals(AREA2D_STACKED)) {
            res = AREA2D_STACKED;
        } else if (this.equals(AREA3D_PERCENT)) {
            res = AREA3D_PERCENT;
        } else if (this.equals(AREA3D_STACKED)) {
            res = AREA3D_STACKED;
        }
        return res;
    }

}
