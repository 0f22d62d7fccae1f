/*
 * Adds one category group to the list-based grand-totals dataset and keeps every existing summary
 * field in step with it. Setting the group resolves a Group for the given field, stores it, and
 * stamps that group and sum state 2 on all current fields. Removing it clears the group and stamps
 * state 1, and both paths end with a chart reference update. The group also joins the referenced
 * objects, the verify message and a Groups element on save and load. The label provider titles a
 * single-field chart as data name against category field name.
 */
package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.DChartUtilities;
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
 * A OneGroupDataset object uses a {@link com.inet.report.Group 
 * chart-category field} and {@link SummaryField summary fields} provided by a {@link 
 * com.inet.report.Chart2 Chart} to populate a chart dataset.
 */
public class OneGroupDataset extends ForAllRecordsDataset implements PieDataset, StandardDataset {
  
    /**
     * Returned by getSumState, so fields added through the inherited addDataField are initialised
     * with state 2.
     */
    private static final int SUM_STATE = 2;
    
    private static final int SHOW_LABELS_BY_COUNT_OF_SUMS = 1;
  
    private Group categoryGroup;

    /**
     * Shadows the parent's private provider field; the getLabelProvider override exposes this one.
     */
    private final LabelProvider labelProvider = new OneGroupLabelProvider();
    
    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this {@code OneGroupDataset} instance will belong
     */
    public OneGroupDataset(Chart2 chart) {
        super(chart);
    }
    

    @Override
    public Group getCategoryGroup() {
        return this.categoryGroup;
    }

    /**
     * Defines the {@link com.inet.report.Group group field} to be used as the 
     * data points categories of the {@code OneGroupDataset} instance.
     * 
     * @param groupField
     *            The field to be used as the data points categories
     */
    public void setCategoryGroup(Field groupField) {
        // ChartUtils.groupForField resolves the Group for the field within this chart; the stored
        // value is that group, not the field itself.
        this.categoryGroup = ChartUtils.groupForField(groupField, getChart());
        // Only fields present at this moment are updated, each getting the group and sum state 2.
        applyGroupToFields(categoryGroup, getSumState());
    }
    
    private void applyGroupToFields(Group group, int sumState) {
        // Loops over the inherited list and skips null entries; with no fields only the reference
        // update runs.
        for (int idx = 0; idx < getDataFieldsCount(); ++idx) {
            SummaryField f = getDataField(idx);
            if (f != null) {
                f.setGroup(group);
                f.setChartFieldSelect(sumState);
            }
        }
        // Called once after the loop, so the chart updates its references a single time per
        // change.
        updateReferences();
    }
    
    
    /**
     * Removes a previously set category group.
     */
    public void removeCategoryGroup() {
    	this.categoryGroup = null;
        // Passes state 1 rather than this class's state 2, so fields left without a group end with
        // state 1.
        applyGroupToFields(null, 1);
    }

    
    @Override
    protected int getSumState() {
        return SUM_STATE;
    }
    
    @Override
    public String verify(ChartStyle style) {
        StringBuffer retVal = new StringBuffer();
        // The parent's message comes first; for example, no fields and no group give "Data fields
        // list is empty. Category group is null. ".
        retVal.append(super.verify(style));
        if (categoryGroup == null) {
            retVal.append("Category group is null. ");
        }
        return retVal.toString();
    }


    @Override
    public List getReferencedObject() {
        // The category group is appended after the inherited references, only when it is set.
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
        // The Groups element holds only the category group, passed with the flag true, one indent
        // level deeper than its tags.
        ChartPropertyIo.writeTag(pw, indent, "Groups", null, false);
        DatasetFieldIo.writeGroup(pw, indentNum, getCategoryGroup(), true);
        ChartPropertyIo.writeTag(pw, indent, "Groups", null, true);
      }


    @Override
    void loadFromXml(NodeList children) {
        // The parent reads the data fields before the Groups element is looked for.
        super.loadFromXml(children);
        for (int i = 0; i < children.getLength(); i++) {
            if ((children.item(i) instanceof Element)) {
                Element child = (Element) children.item(i);
                if (child.getNodeName().equals("Groups")) {
                	DatasetFieldIo.readGroups(child, this, getChart());
                    // Returning ends the scan, so only the first Groups element is read.
                    return;
                }
            }
        }
    }


    @Override
    protected String getName() {
        return "OneGroupDataset";
    }
    
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }
    
    private class OneGroupLabelProvider implements LabelProvider {
        
        public String getLabel(int labelType) {
            String retVal = "";
            // Labels are built only with exactly one data field; with none or several, every type
            // returns an empty string.
            if (getDataFieldsCount() == SHOW_LABELS_BY_COUNT_OF_SUMS) {
                String categoryName = null;
                if (getCategoryGroup() != null) {
                    // The category name comes from the group's field via DChartUtilities; with no
                    // group it stays null and is passed on as null.
                    categoryName = DChartUtilities.getFieldName(getCategoryGroup().getField());
                }
                String generatedSeries = null;
                if (getDataFieldsCount() > 0) {
                    // The single data field's name acts as the data axis name.
                    generatedSeries = getDataField(0).getName();
                }
                retVal = getLabel(labelType, categoryName, null, generatedSeries, null);
            }
            return retVal;
        }
        
        public String getLabel(int labelType, String categoryAxisName, String dataAxisFormula, String dataAxisName, String graphicRotatedName) {
            String retVal = "";
            String dataAxisName2 = ChartUtils.normalizeName(dataAxisName); 
            String categoryAxisName2 = ChartUtils.normalizeName(categoryAxisName); 
            // The qualified outer reference reaches the owning dataset's chart for its
            // localization resources.
            String sep = ChartUtils.getMsg("Title_Separator", OneGroupDataset.this.getChart().getLocalizationResources());
            switch (labelType) {
            case 0:
                // Type 0 needs both names. For example, data name Sum of Sales and category Region
                // give "Sum of Sales", the localized separator, then "Region", joined by spaces.
                // If either normalized name is empty, the title is empty.
                if (categoryAxisName2.length() > 0 && dataAxisName2.length() > 0) {
                    retVal = dataAxisName2 + " " + sep + " " + categoryAxisName2;
                }
                break;
            // Type 4 yields the data name, type 2 the category name, and all other types an empty
            // string.
            case 4:
                retVal = dataAxisName2;
                break;
            case 2:
                retVal = categoryAxisName2;
                break;
            default:
                break;
            }
            return retVal;
        }
    }
    
}
