package com.inet.report.chart.dataset;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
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
 * Dataset for the gantt chart. This dataset has three summary fields. The start field,
 * end field and an optional field that shows the progress in percentage. The data for the
 * summary field will be summarized for each category in the group specified by calling the
 * method <code>setCategoryGroup(Field)</code>.
 * 
 */
public class GanttOneGroupDataset extends GanttForEachRecordDataset {

    /**
     * Null until setCategoryGroup is called and again after removeCategoryGroup.
     */
    private Group categoryGroup;

    /**
     * Constructor
     * 
     * @param chart the chart object
     */
    public GanttOneGroupDataset( Chart2 chart ) {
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
        // All existing summary fields are moved into the new group; fields set later pick it up
        // through getCategoryGroup.
        categoryGroup = ChartUtils.createGroup(categoryGroupField, getChart());
        resetSummaryFields(categoryGroup, true);
    }
    
    /**
     * Removes the category group
     */
    public void removeCategoryGroup() {
        categoryGroup = null;
        resetSummaryFields(null, true);
    }

    /**
     * Changes the group of the SummaryFields to the specified group.
     * 
     * @param group
     *            the new group for the SummaryFields
     * @param isCategoryGroup flag specifies if <code>group</code> is the category group
     */
    protected void resetSummaryFields(final Group group, boolean isCategoryGroup) {
        // In the two-group subclass a category group change leaves the summary fields' group as it
        // is, so only a series group change regroups them; references are still updated in every
        // case.
        if (!isCategoryGroup || !(this instanceof GanttTwoGroupsDataset)) {
            for (int i = 0; i < FIELDS_COUNT; ++i) {
                SummaryField sf = getDataField(i);
                if (sf != null) {
                    sf.setGroup(group);
                }
            }
        }
        updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    public String verify( ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.verify( style));
        if (categoryGroup == null) {
            sb.append("Category group is null. "); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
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
        // The group is written even when it is null; how saveGroup handles null is decided there.
        ChartXMLUtils.saveGroup(writer, level, getCategoryGroup(), isCategoryGroup);
        
        XMLUtilities.writeExpandedToken(writer, indent, "Groups", null, true);
    }

    /**
     * See {@link AbstractDataset#readProperties(NodeList)}.
     */
    void readProperties(NodeList childNodes) {
        // Only the first Groups element is read, after the base properties.
        super.readProperties(childNodes);
        
        for (int i=0; i<childNodes.getLength(); ++i) {
            if (!(childNodes.item(i) instanceof Element)) {
                continue;
            }
            Element el = (Element)childNodes.item(i);

            String name = el.getNodeName();

            if (name.equals("Groups")) {
                ChartXMLUtils.readGroup(el, this, getChart());
                return;
            }
        }
    }

    protected String getName() {
        return "GanttOneGroupDataset";
    }
    
}
