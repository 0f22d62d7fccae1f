package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.DChartUtilities;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class with summary fields for the data and one group.
 * 
 */
public class OneGroupDataset extends ForAllRecordsDataset implements StandardDataset, PieDataset {

    /**
     * Declared here but not read anywhere in this class.
     */
    private final static int SHOW_LABELS_BY_COUNT_OF_SUMS = 1;
    
    /**
     * Null until setCategoryGroup is called and again after removeCategoryGroup.
     */
    private Group categoryGroup;
    
    private final LabelProvider provider = new OneGroupLabelProvider();
    
    /**
     * Default constructor
     * 
     * @param chart
     *            the chart whom the dataset belongs to
     */
    public OneGroupDataset( Chart2 chart ) {
        super( chart );
    }
    
    /**
     * Returns the category group. If there is no group defined, then this method
     * returns null.
     * 
     * @return a group or null
     */
    public Group getCategoryGroup() {
        return categoryGroup;
    }
    
    /**
     * Sets the category group.
     * 
     * @param categoryGroupField
     *            the field of the category group
     */
    public void setCategoryGroup(Field categoryGroupField) {
        categoryGroup = ChartUtils.createGroup(categoryGroupField, getChart());
        resetSummaryFields(categoryGroup);
    }
    
    /**
     * Changes the group of the SummaryFields to the specified group.
     * 
     * @param group
     *            the new group for the SummaryFields
     */
    private void resetSummaryFields(final Group group) {
        // Every existing data field is moved into the group; empty slots are skipped. References
        // are updated once, after the loop.
        for (int i = 0; i < getDataFieldsCount(); ++i) {
            SummaryField sf = getDataField(i);
            if (sf != null) {
                sf.setGroup(group);
            }
        }
        updateReferences();
    }
    
    /**
     * Removes the category group
     */
    public void removeCategoryGroup() {
        // Summary fields are ungrouped together with the group, so they do not keep pointing at
        // the removed group.
        categoryGroup = null;
        resetSummaryFields(null);
    }

    /**
     * {@inheritDoc}
     */
    public String verify(ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        // Inherited problems come first; a missing category group is reported as an error for this
        // dataset.
        sb.append(super.verify(style));
        if (categoryGroup == null) {
            sb.append("Category group is null. "); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * Returns the referenced objects, including the category group if one is set.
     * 
     * @return the referenced objects
     */
    public List getReferencedObject() {
        // The category group is appended after the inherited references and only when it is set.
        List result = super.getReferencedObject();
        if (getCategoryGroup() != null) {
            result.add(getCategoryGroup());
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
        ChartXMLUtils.saveGroup(writer, level, getCategoryGroup(), isCategoryGroup);
        
        XMLUtilities.writeExpandedToken(writer, indent, "Groups", null, true);
    }

    /**
     * See {@link AbstractDataset#readProperties(NodeList)}.
     */
    void readProperties(NodeList childNodes) {
        super.readProperties(childNodes);
        
        for (int i=0; i<childNodes.getLength(); ++i) {
            if (!(childNodes.item(i) instanceof Element)) {
                continue;
            }
            Element el = (Element)childNodes.item(i);

            String name = el.getNodeName();

            if (name.equals("Groups")) {
                // Reading stops at the first Groups element.
                ChartXMLUtils.readGroup(el, this, getChart());
                // no more group should follow
                return;
            }
        }
    }

    protected String getName() {
        return "OneGroupDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    public LabelProvider getLabelProvider() {
        return provider;
    }
    
    private class OneGroupLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int type) {
            // With zero or several data fields no single data name fits a title, so every label
            // type falls back to the empty string.
            if (getDataFieldsCount() != 1) {
                // in this case CategoryName, SeriesName and DataName are unused
                return "";
            }
            
            String categoryName = null;
            if (getCategoryGroup() != null) {
                // The category name comes from the group's field; without a group it stays null
                // and becomes an empty string below.
                categoryName = DChartUtilities.getFieldName(getCategoryGroup().getField());
            }
            String dataName = null;
            if (getDataFieldsCount() > 0) {
                dataName = getDataField(0).getName();
            }
            return getLabel(type, categoryName, null, dataName, null);
        }
        
        /**
         * {@inheritDoc}
         */
        public String getLabel( int type, String categoryName, String seriesName, String dataName, String labelField) {
            dataName = ChartUtils.getNonNullString(dataName);
            categoryName = ChartUtils.getNonNullString(categoryName);
            String result = ""; //$NON-NLS-1$
            switch (type) {
                case 0:
                    // Type 0 needs both names, for example "Sales - Region"; if either is empty
                    // the title stays empty.
                    if (categoryName.length() > 0 && dataName.length() > 0) {
                        result = dataName + " " + ChartUtils.getMsg("Title_Separator", getChart().getLocalizationResources()) //$NON-NLS-1$
                        + " " + categoryName; //$NON-NLS-1$
                    }
                    break;
                case 2:
                    result = categoryName;
                    break;
                case 4:
                    result = dataName;
                    break;
                default:
                    break;
            }
            return result;
        }

    }

}
