/*
 * Defines the 3D chart styles as a fixed set of twelve constants. These cover bar shapes,
 * surfaces, connected areas and floating cubes. Each constant's label is what toString returns and
 * what toAttributeString writes as the style attribute, and equality compares those labels. Each
 * style builds a Chart3DPlot that holds it and lists the four dataset kinds it accepts.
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
 * Enum class for possible 3D chart styles
 */
public class Chart3DStyle extends ChartStyle {

    /**
     * 3d bar
     */
    public static final Chart3DStyle BAR = new Chart3DStyle("Chart3DStyle.BAR");
    /**
     * 3d pyramid
     */
    public static final Chart3DStyle PYRAMID = new Chart3DStyle("Chart3DStyle.PYRAMID");
    /**
     * 3d cone
     */
    public static final Chart3DStyle CONE = new Chart3DStyle("Chart3DStyle.CONE");
    /**
     * 3d cylinder
     */
    public static final Chart3DStyle CYLINDER = new Chart3DStyle("Chart3DStyle.CYLINDER");
    /**
     * 3d octagon
     */
    public static final Chart3DStyle OCTAGON = new Chart3DStyle("Chart3DStyle.OCTAGON");
    /**
     * 3d cut corner
     */
    public static final Chart3DStyle CUTCORNER = new Chart3DStyle("Chart3DStyle.CUTCORNER");
    /**
     * 3d surface
     */
    public static final Chart3DStyle SURFACE = new Chart3DStyle("Chart3DStyle.SURFACE");
    /**
     * 3d surface solid
     */
    public static final Chart3DStyle SURFACE_SOLID = new Chart3DStyle("Chart3DStyle.SURFACE_SOLID");
    /**
     * 3d surface honeycomb
     */
    public static final Chart3DStyle SURFACE_HONEYCOMB = new Chart3DStyle("Chart3DStyle.SURFACE_HONEYCOMB");
    /**
     * 3d areas, connected by series
     */
    public static final Chart3DStyle AREA_CONNECTED_SERIES = new Chart3DStyle("Chart3DStyle.AREA_CONNECTED_SERIES");
    /**
     * 3d areas, connected by groups
     */
    public static final Chart3DStyle AREA_CONNECTED_GROUPS = new Chart3DStyle("Chart3DStyle.AREA_CONNECTED_GROUPS");
    /**
     * 3d floating cubes
     */
    public static final Chart3DStyle FLOATING_CUBES = new Chart3DStyle("Chart3DStyle.FLOATING_CUBES");

    /**
     * The constructor is private, so only the constants declared above are created by this class.
     */
    private Chart3DStyle(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // The super check passes for every ChartStyle. The instanceof test then rejects other
        // style families. The label comparison separates the 3D styles themselves: BAR against
        // PYRAMID passes the first two checks but fails on the label.
        if (super.equals(obj) == false) {
            return false;
        }
        if (obj instanceof Chart3DStyle == false) {
            return false;
        }
        Chart3DStyle rhs = (Chart3DStyle)obj;
        if (toString().equals(rhs.toString()) == false) {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot() {
        // The Chart3DPlot built here has BaseAxis category and series axes and a DiskretNumberAxis
        // data axis. Its background starts as dark gray, its wall uses DEFAULT_WALL_COLOR, and it
        // gets a new ViewParams.
        return new Chart3DPlot(this);
    }

    @Override
    public List getAllowedDatasets(ChartExtended chart) {
        // Each call returns a new list of four datasets built for the given chart.
        List datasetTypes = new ArrayList(4);
        datasetTypes.add(new ForAllRecordsDataset(chart));
        datasetTypes.add(new ForEachRecordDataset(chart));
        datasetTypes.add(new OneGroupDataset(chart));
        datasetTypes.add(new TwoGroupsDataset(chart));
        return datasetTypes;
    }
}
