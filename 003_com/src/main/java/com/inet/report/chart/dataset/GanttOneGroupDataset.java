package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DatasetFieldIo;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.ChartUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A GanttOneGroupDataset object uses a {@link com.inet.report.Group 
 * chart-category field} and {@link SummaryField summary fields} provided by a {@link 
 * com.inet.report.Chart2 Chart} to populate a chart dataset.
 */
public class GanttOneGroupDataset extends GanttForEachRecordDataset {
  
    /**
     * Grouped sum state used when a category group is set. After a group is removed, fields are
     * reset to the literal 1.
     */
    private static final int SUM_STATE = 2;
  
    private Group categoryGroup;
    
    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this {@code GanttOneGroupDataset} instance will belong
     */
    public GanttOneGroupDataset(Chart2 chart) {
        super(chart);
    }
    
    
    @Override
    protected int getSumState() {
        return SUM_STATE;
    }
    
    @Override
    public Group getCategoryGroup() {
        return this.categoryGroup;
    }

    /**
     * Defines the {@link com.inet.report.Field group field} to be used as 
     * the data points categories of the {@code GanttOneGroupDataset} instance.
     * 
     * @param groupField
     *            The field to be used as the data points categories
     */
    public void setCategoryGroup(Field groupField) {
        // The group is resolved from the field through the chart, then pushed to every filled
        // slot.
        this.categoryGroup = ChartUtils.groupForField(groupField, getChart());  
        applyGroup(categoryGroup, getSumState(), true);
    }
    
    /**
     * Removes a previously set category group.
     */
    public void removeCategoryGroup() {
        this.categoryGroup = null;
        applyGroup(null, 1, true);
    }
    
    /**
     * Sets the group and sum state on all data fields, except for a category
     * group of a {@link GanttTwoGroupsDataset}, and updates the references.
     * 
     * @see GanttOneGroupDataset#setCategoryGroup(Field)
     * @see GanttOneGroupDataset#removeCategoryGroup()
     * 
     * @param group the group to set, or {@code null}
     * @param sumState the sum state to set
     * @param isCategory whether the group is the category group
     */
    protected void applyGroup(Group group, int sumState, boolean isCategory) {
        // For a two-groups dataset, category changes leave the fields' group untouched, so fields
        // keep the series group. Series changes always apply. References are refreshed in every
        // case.
        if (!isCategory || !(this instanceof GanttTwoGroupsDataset)) {
            for (int idx = 0; idx < FIELDS_COUNT; ++idx) {
                SummaryField f = getDataField(idx);
                if (f != null) {
                    f.setGroup(group);
                    f.setChartFieldSelect(sumState);
                }
            }
        }
        updateReferences();
    }
    
    
    @Override
    public String verify(ChartStyle style) {
        StringBuffer retVal = new StringBuffer();
        retVal.append(super.verify(style));
        // Appended after the start and end checks, so messages keep that order.
        if (categoryGroup == null) {
            retVal.append("Category group is null. ");
        }
        return retVal.toString();
    }


    @Override
    public List getReferencedObject() {
        List fields = super.getReferencedObject();

        if (getCategoryGroup() != null) {
            fields.add(getCategoryGroup());
        }
        return fields;
    }

    
    @Override
    protected void saveGroups(PrintWriter pw, int indentNum2) {
        int indentNum = indentNum2;
        
        String indent = BaseUtils.getSpaces(indentNum);
        
        indentNum++;
        ChartPropertyIo.writeTag(pw, indent, "Groups", null, false);
        // Always writes the category element, even when the group is null.
        DatasetFieldIo.writeGroup(pw, indentNum, getCategoryGroup(), true);
        ChartPropertyIo.writeTag(pw, indent, "Groups", null, true);
    }
    
    
    @Override
    void loadFromXml(NodeList children) {
        super.loadFromXml(children);
        // Only the first Groups element is read; later ones are ignored.
        for (int i = 0; i < children.getLength(); i++) {
            if ((children.item(i) instanceof Element)) {
                Element child = (Element) children.item(i);
                if (child.getNodeName().equals("Groups")) {
                	DatasetFieldIo.readGroups(child, this, getChart());
                    return;
                }
            }
        }
    }


    @Override
    protected String getName() {
      return "GanttOneGroupDataset";
    }
    
    
}
