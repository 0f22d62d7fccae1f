/*
 * Adds one category group to the Gantt per-record dataset and its three field slots (start, end,
 * progress). Setting or removing the group pushes it into every non-null slot through applyGroup,
 * and then the chart references are refreshed. The group is saved in a Groups element and read
 * back after the data fields. verify adds a message when no category group is set. The two-groups
 * subclass calls applyGroup with categoryOnly false for its series group.
 */
package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.FieldXmlUtils;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GanttDataset, which displays a category and - for each category - one single entry
 * 
 */
@PublicApi
public class GanttOneGroupDataset extends GanttForEachRecordDataset {

    /**
     * Null until setCategoryGroup runs, and again after removeCategoryGroup. verify reports the
     * null state.
     */
    private Group categoryGroup;

    /**
     * Creates a new instance of this class.
     * 
     * @param chart
     *            The chart, which will display the data of this dataset
     */
    public GanttOneGroupDataset(Chart2 chart) {
        super(chart);
    }

    @Override
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Sets the category group
     * 
     * @param group
     *            The field on which the group should be calculated.
     */
    public void setCategoryGroup(Field group) {
        // Each call builds a new Group and replaces any earlier one.
        categoryGroup = ChartUtils.createGroup(group, getChart());
        applyGroup(categoryGroup, true);
    }

    /**
     * Removes the category group from this dataset.
     */
    public void removeCategoryGroup() {
        categoryGroup = null;
        applyGroup(null, true);
    }

    /**
     * applyGroup
     * 
     * @param group
     *            group
     * @param categoryOnly
     *            categoryOnly
     */
    protected void applyGroup(Group group, boolean categoryOnly) {
        // On a GanttTwoGroupsDataset, category changes (categoryOnly true) leave the fields on
        // their series group. Example: on that subclass, setCategoryGroup leaves the fields
        // unchanged, but setSeriesGroup (false) sets all three.
        if (!categoryOnly || !(this instanceof GanttTwoGroupsDataset)) {
            for (int i = 0; i < 3; i++) {
                SummaryField field = getDataField(i);
                if (field != null) {
                    field.setGroup(group);
                }
            }
        }
        // Runs even when no field was changed.
        updateReferences();
    }

    @Override
    public String verify(ChartStyle chartType) {
        StringBuilder error = new StringBuilder();
        // The parent's start and end messages come first, so all the problems are collected in one
        // string.
        error.append(super.verify(chartType));

        if (this.categoryGroup == null) {
            error.append("Category group is null. ");
        }

        return error.toString();
    }

    @Override
    public List getReferencedObject() {
        // The list from the parent is newly built, so adding the group does not change the field
        // slots.
        List c = super.getReferencedObject();
        if (getCategoryGroup() != null) {
            c.add(getCategoryGroup());
        }
        return c;
    }

    @Override
    protected void saveGroupProperties(PrintWriter w, int level) {
        String indent = BaseUtils.getIndent(level);
        level++;

        ChartXmlUtils.writeElement(w, indent, "Groups", null, false);

        FieldXmlUtils.writeGroup(w, level, getCategoryGroup(), true);

        ChartXmlUtils.writeElement(w, indent, "Groups", null, true);
    }

    @Override
    void readProperties(NodeList child) {
        super.readProperties(child);

        for (int i = 0; i < child.getLength(); i++) {

            if (child.item(i) instanceof Element) {
                Element el = (Element)child.item(i);
                if (el.getNodeName().equals("Groups")) {
                    // Only the first Groups element is read.
                    FieldXmlUtils.readGroups(el, this, getChart());
                    break;
                }
            }
        }
    }

    @Override
    protected String getName() {
        return "GanttOneGroupDataset";
    }
}
