/*
 * Defines the area chart styles as a fixed set of constants. Each constant carries a label that
 * toString returns and that toAttributeString writes as style="...". Two styles are equal when
 * their labels match. Each style can build its own default AreaPlot and list the dataset kinds it
 * accepts.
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
 * Enum class for possible area chart styles
 */
public class AreaStyle extends ChartStyle {

    /**
     * area 2d stacked
     */
    public static final AreaStyle AREA2D_STACKED = new AreaStyle("AreaStyle.AREA2D_STACKED");
    /**
     * area 2d percent
     */
    public static final AreaStyle AREA2D_PERCENT = new AreaStyle("AreaStyle.AREA2D_PERCENT");
    /**
     * area 3d stacked
     */
    public static final AreaStyle AREA3D_STACKED = new AreaStyle("AreaStyle.AREA3D_STACKED");
    /**
     * area 3d percent
     */
    public static final AreaStyle AREA3D_PERCENT = new AreaStyle("AreaStyle.AREA3D_PERCENT");

    /**
     * The constructor is private, so the four constants are the only instances this class creates.
     */
    private AreaStyle(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // ChartStyle.equals accepts any ChartStyle, so the class check and the label comparison
        // below make the real decision.
        if (super.equals(obj) == false) {
            return false;
        }
        if (obj instanceof AreaStyle == false) {
            return false;
        }
        AreaStyle rhs = (AreaStyle)obj;
        if (toString().equals(rhs.toString()) == false) {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // Each call builds a new plot that holds this style.
        return new AreaPlot(this);
    }

    @Override
    public List getAllowedDatasets(ChartExtended chart) {
        // Each call returns a fresh list with one dataset of each of the four kinds, each built
        // for the given chart.
        List datasetTypes = new ArrayList(4);
        datasetTypes.add(new ForAllRecordsDataset(chart));
        datasetTypes.add(new ForEachRecordDataset(chart));
        datasetTypes.add(new OneGroupDataset(chart));
        datasetTypes.add(new TwoGroupsDataset(chart));
        return datasetTypes;
    }
}
