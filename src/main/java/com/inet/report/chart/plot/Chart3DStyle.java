/*
 * Defines twelve shared Chart3DStyle constants in a type-safe enumeration pattern, told apart only
 * by their name strings. The private constructor keeps the set closed, equals compares names, and
 * readResolve maps a deserialized copy back to the matching constant so identity comparisons keep
 * working. Each style creates its default Chart3DPlot and lists the four dataset kinds a chart may
 * use. isSurface separates the surface and area styles from the bar shapes and the floating cubes.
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

public class Chart3DStyle extends ChartStyle {
    /**
     * Initial capacity for the list built in getAllowedDatasets, which adds exactly this many
     * entries.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 4;
    /**
     * General Bar style
     */
    public static final Chart3DStyle BAR = new Chart3DStyle("Chart3DStyle.BAR");
    /**
     * Pyramide Bar style
     */
    public static final Chart3DStyle PYRAMID = new Chart3DStyle("Chart3DStyle.PYRAMID");
    /**
     * Cone Bar style
     */
    public static final Chart3DStyle CONE = new Chart3DStyle("Chart3DStyle.CONE");
    /**
     * Cylinder Bar style
     */
    public static final Chart3DStyle CYLINDER = new Chart3DStyle("Chart3DStyle.CYLINDER");
    /**
     * Octagon Bar style
     */
    public static final Chart3DStyle OCTAGON = new Chart3DStyle("Chart3DStyle.OCTAGON");
    /**
     * Cutcorner Bar style
     */
    public static final Chart3DStyle CUTCORNER = new Chart3DStyle("Chart3DStyle.CUTCORNER");
    /**
     * Smooth Surface style
     */
    public static final Chart3DStyle SURFACE = new Chart3DStyle("Chart3DStyle.SURFACE");
    /**
     * Smooth Solid Surface style
     */
    public static final Chart3DStyle SURFACE_SOLID = new Chart3DStyle("Chart3DStyle.SURFACE_SOLID");
    /**
     * Smooth Honeycomb Surface style
     */
    public static final Chart3DStyle SURFACE_HONEYCOMB = new Chart3DStyle("Chart3DStyle.SURFACE_HONEYCOMB");
    /**
     * Smooth Area connected Series Surface style
     */
    public static final Chart3DStyle AREA_CONNECTED_SERIES = new Chart3DStyle("Chart3DStyle.AREA_CONNECTED_SERIES");
    /**
     * Smooth Area connected Groups Surface style
     */
    public static final Chart3DStyle AREA_CONNECTED_GROUPS = new Chart3DStyle("Chart3DStyle.AREA_CONNECTED_GROUPS");
    /**
     * Floating Cube style
     */
    public static final Chart3DStyle FLOATING_CUBES = new Chart3DStyle("Chart3DStyle.FLOATING_CUBES");


    private Chart3DStyle(String name) {
        super(name);
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        // The superclass only checks that obj is some ChartStyle, so the decision rests on the
        // type test and the name; a deserialized copy of BAR equals BAR because both carry
        // "Chart3DStyle.BAR".
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof Chart3DStyle)) {
            return false;
        }
        Chart3DStyle other = (Chart3DStyle) obj;
        if (!this.toString().equals(other.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Builds a new plot on each call, with this style and all other Chart3DPlot defaults.
     */
    public AbstractPlot getDefaultPlot() {
        return new Chart3DPlot(this);
    }


    public List getAllowedDatasets(Chart2 chart) {
        // A new list and new dataset objects are built on each call, each bound to the given
        // chart.
        List plots = new ArrayList(ALLOWED_DATASETS_NUMBER);
        plots.add(new ForAllRecordsDataset(chart));
        plots.add(new ForEachRecordDataset(chart));
        plots.add(new OneGroupDataset(chart));
        plots.add(new TwoGroupsDataset(chart));
        return plots;
    }

    public boolean isSurface() {
        // Five styles count as surfaces; BAR, PYRAMID, CONE, CYLINDER, OCTAGON, CUTCORNER and
        // FLOATING_CUBES return false.
        if (this.equals(SURFACE) || this.equals(SURFACE_SOLID) || this.equals(SURFACE_HONEYCOMB)
                || this.equals(AREA_CONNECTED_SERIES) || this.equals(AREA_CONNECTED_GROUPS)) {
            return true;
        }
        return false;
    }

    /**
     * This method is guaranteeing the integrity of the objects after deserialization.
     *
     * @return restored ChartStyle.
     * @throws ObjectStreamException If deserialization is not possible.
     */
    private Object readResolve() throws ObjectStreamException {
        // Compares by name against each constant in turn, so a stream holding "Chart3DStyle.CONE"
        // resolves to CONE; a name matching none of the twelve constants leaves style null, and
        // null is returned.
        Chart3DStyle style = null;
        if (equals(BAR)) {
            style = BAR;
        } else if (equals(PYRAMID)) {
            style = PYRAMID;
        } else if (equals(CONE)) {
            style = CONE;
        } else if (equals(CYLINDER)) {
            style = CYLINDER;
        } else if (equals(OCTAGON)) {
            style = OCTAGON;
        } else if (equals(CUTCORNER)) {
            style = CUTCORNER;
        } else if (equals(SURFACE)) {
            style = SURFACE;
        } else if (equals(SURFACE_SOLID)) {
            style = SURFACE_SOLID;
        } else if (equals(SURFACE_HONEYCOMB)) {
            style = SURFACE_HONEYCOMB;
        } else if (equals(AREA_CONNECTED_SERIES)) {
            style = AREA_CONNECTED_SERIES;
        } else if (equals(AREA_CONNECTED_GROUPS)) {
            style = AREA_CONNECTED_GROUPS;
        } else if (equals(FLOATING_CUBES)) {
            style = FLOATING_CUBES;
        }
        return style;
    }
}
