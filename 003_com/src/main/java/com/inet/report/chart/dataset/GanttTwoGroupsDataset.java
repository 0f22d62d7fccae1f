package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DatasetFieldIo;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.ChartUtils;

import java.io.PrintWriter;
import java.util.List;

/**
 * Gantt dataset with a category group and a series group; the summary fields carry the series
 * group.
 */
public class GanttTwoGroupsDataset extends GanttOneGroupDataset {
  
    private Group seriesGroup;
    
    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this 
     *            {@code GanttTwoGroupsDataset} instance will belong
     */
    public GanttTwoGroupsDataset(Chart2 chart) {
        super(chart);
    }
    
    
    public Group getSeriesGroup() {
        return this.seriesGroup;
    }

    /**
     * Defines the {@link com.inet.report.Group group field} to be used as the series of the 
     * {@link GanttTwoGroupsDataset} instance.
     * 
     * @param groupField
     *            The field to be used by summary fields as a series
     */
    public void setSeriesGroup(Field groupField) {
        this.seriesGroup = ChartUtils.groupForField(groupField, getChart());
        // Passed as non-category, so the group is applied to all filled slots.
        applyGroup(seriesGroup, getSumState(), false);
    }
    
    /**
     * Removes a previously set series group.
     */
    public void removeSeriesGroup() {
        this.seriesGroup = null;
        // Resets fields to no group with sum state 1, even when a category group is still set.
        applyGroup(null, 1, false);
    }
    
    
    @Override
    public String verify(ChartStyle style) {
        StringBuffer retVal = new StringBuffer();
        retVal.append(super.verify(style));
        if (seriesGroup == null) {
            retVal.append("Series group is null. ");
        }
        return retVal.toString();
    }


    @Override
    public List getReferencedObject() {
        List fields = super.getReferencedObject();
        if (getSeriesGroup() != null) {
          fields.add(getSeriesGroup());
        }
        return fields;
    }
    
    
    @Override
    protected void saveGroups(PrintWriter pw, int indentNum2) {
        int indentNum = indentNum2;
        
        String indent = BaseUtils.getSpaces(indentNum);
        
        indentNum++;
        ChartPropertyIo.writeTag(pw, indent, "Groups", null, false);
        // Category is written before series; keep this order for reading back.
        DatasetFieldIo.writeGroup(pw, indentNum, getCategoryGroup(), true);
        DatasetFieldIo.writeGroup(pw, indentNum, getSeriesGroup(), false);
        ChartPropertyIo.writeTag(pw, indent, "Groups", null, true);
    }

    @Override
    protected String getName() {
      return "GanttTwoGroupsDataset";
    }
    
}
