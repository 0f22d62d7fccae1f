package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

/**
 * Dataset for the gantt chart. This dataset has three summary fields. The start field,
 * end field and an optional field that shows the progress in percentage. The data for the
 * summary field will be summarized for each category and for each series in the two groups specified
 * by calling the methods <code>setCategoryGroup(Field)</code> and <code>setSeriesGroup(Field)</code>.
 * 
 */
public class GanttTwoGroupsDataset extends GanttOneGroupDataset {

    /**
     * Null until setSeriesGroup is called and again after removeSeriesGroup.
     */
    private Group seriesGroup;

    /**
     * Constructor
     * 
     * @param chart the chart object
     */
    public GanttTwoGroupsDataset( Chart2 chart ) {
        super( chart );
    }
    
    /**
     * Returns the series group. If there is no group defined, then this method
     * returns null.
     * 
     * @return a group or null
     */
    public Group getSeriesGroup() {
        return seriesGroup;
    }
    
    /**
     * Sets the series group.
     * 
     * @param seriesGroupField the field of the series group
     */
    public void setSeriesGroup(Field seriesGroupField) {
        seriesGroup = ChartUtils.createGroup(seriesGroupField, getChart());
        // The summary fields move to the series group; category group changes are ignored for them
        // in the parent's resetSummaryFields.
        resetSummaryFields(seriesGroup, false);
    }
    
    /**
     * Removes the series group
     */
    public void removeSeriesGroup() {
        seriesGroup = null;
        // Removing the series group leaves the summary fields with no group, even if a category
        // group is still set.
        resetSummaryFields(null, false);
    }

    /**
     * {@inheritDoc}
     */
    public String verify(ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        // The parent's messages come first, so the result lists problems in the order start, end,
        // category, series.
        sb.append(super.verify(style));
        if (seriesGroup == null) {
            sb.append("Series group is null. "); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public List getReferencedObject() {
        List result = super.getReferencedObject();
        if (getSeriesGroup() != null) {
            result.add(getSeriesGroup());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    protected void saveGroups(PrintWriter writer, int level) {
        String indent = BaseUtils.getIndent(level++);
        XMLUtilities.writeExpandedToken(writer, indent, "Groups", null, false);
        
        //save category group
        boolean isCategoryGroup = true;
        // The category group is written before the series group, and both are written even when
        // null; reading is handled by the parent's single Groups pass.
        ChartXMLUtils.saveGroup(writer, level, getCategoryGroup(), isCategoryGroup);
        
        //save series group
        isCategoryGroup = false;
        ChartXMLUtils.saveGroup(writer, level, getSeriesGroup(), isCategoryGroup);
        
        XMLUtilities.writeExpandedToken(writer, indent, "Groups", null, true);
    }

    protected String getName() {
        return "GanttTwoGroupsDataset";
    }
    
}
