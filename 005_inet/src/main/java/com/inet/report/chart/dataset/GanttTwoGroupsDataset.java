package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.FieldXmlUtils;
import com.inet.report.Group;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

/**
 * GanttDataset with a category group and a series group.
 * 
 */
@PublicApi
public class GanttTwoGroupsDataset extends GanttOneGroupDataset {

    /**
     * Null until set. When set, it is the group carried by the data fields.
     */
    private Group seriesGroup;

    /**
     * Creates a new instance of this class.
     * 
     * @param chart
     *            The chart, which will display the data of this dataset
     */
    public GanttTwoGroupsDataset(Chart2 chart) {
        super(chart);
    }

    /**
     * Gets the series group.
     * 
     * @return An instance of {@link Group}, if a series group was set, otherwise
     *         {@code null}.
     */
    public Group getSeriesGroup() {
        return seriesGroup;
    }

    /**
     * Sets the series group
     * 
     * @param group
     *            The field, which is used as series group.
     */
    public void setSeriesGroup(Field group) {
        seriesGroup = ChartUtils.createGroup(group, getChart());
        // Passing false makes applyGroup set this group on every field, replacing any group they
        // had.
        applyGroup(seriesGroup, false);
    }

    /**
     * Removes the series group.
     */
    public void removeSeriesGroup() {
        seriesGroup = null;
        // Clears the group on every field, including a category group assigned by setField.
        applyGroup(null, false);
    }

    @Override
    public String verify(ChartStyle chartType) {
        StringBuilder error = new StringBuilder();
        error.append(super.verify(chartType));

        // Appended after the start, end and category messages.
        if (this.seriesGroup == null) {
            error.append("Series group is null. ");
        }

        return error.toString();
    }

    @Override
    public List getReferencedObject() {
        // The inherited list already holds the category group, so the series group comes after it.
        List c = super.getReferencedObject();

        if (getSeriesGroup() != null) {
            c.add(getSeriesGroup());
        }

        return c;
    }

    @Override
    protected void saveGroupProperties(PrintWriter w, int level) {
        String indent = BaseUtils.getIndent(level);
        level++;

        ChartXmlUtils.writeElement(w, indent, "Groups", null, false);

        // Category is written before series within Groups. Reading uses the inherited
        // readProperties.
        FieldXmlUtils.writeGroup(w, level, getCategoryGroup(), true);
        FieldXmlUtils.writeGroup(w, level, getSeriesGroup(), false);

        ChartXmlUtils.writeElement(w, indent, "Groups", null, true);
    }

    @Override
    protected String getName() {
        return "GanttTwoGroupsDataset";
    }
}
