package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.DatasetXmlUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.XmlTagWriter;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * OneGroupDataset for XY charts. Create XYDataItem for each record.
 */
@PublicApi
public class XYOneGroupDataset extends XYForEachRecordDataset {

    /**
     * Null until setCategoryGroup is called; verify reports it as missing while null.
     */
    private Group categoryGroup;

    /**
     * Constructor.
     *
     * @param chart - chart with which this dataset is associated
     */
    public XYOneGroupDataset(Chart2 chart) {
        super(chart);
    }

    /**
     * Returns group for categories.
     *
     * @return category group
     */
    @Override
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Sets field for categories.
     *
     * @param field - field object for category
     */
    public void setCategoryGroup(Field field) {
        // Every existing summary is moved onto the new group so X, Y and size stay grouped alike.
        categoryGroup = ChartUtils.createGroup(field, getChart());
        applyGroup(categoryGroup);
    }

    /**
     * Removes category field from dataset.
     */
    public void removeCategoryGroup() {
        categoryGroup = null;
        applyGroup(null);
    }

    /**
     * Sets the group for all summary fields.
     *
     * @param group
     */
    private void applyGroup(Group group) {
        for (int i = 0; i < 3; i++) {
            SummaryField summaryField = getDataField(i);
            if (summaryField != null) {
                summaryField.setGroup(group);
            }
        }
        updateReferences();
    }

    /**
     * Returns xml tag name
     */
    @Override
    protected String getName() {
        return "XYOneGroupDataset"; //$NON-NLS-1$	
    }

    /**
     * @see com.inet.report.chart.dataset.XYForAllRecordsDataset#verify(ChartStyle)
     */
    @Override
    public String verify(ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.verify(style));
        if (categoryGroup == null) {
            sb.append("Category group is null. "); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * List of referenced objects.
     *
     * @see AbstractDataset#getReferencedObject()
     */
    @Override
    public List getReferencedObject() {
        // Adds to the list returned by the parent, which therefore has to be mutable.
        List list = super.getReferencedObject();
        if (this.getCategoryGroup() != null) {
            list.add(this.getCategoryGroup());
        }
        return list;
    }

    /**
     * Writes dataset data.
     *
     * @see com.inet.report.chart.dataset.AbstractDataset#writeGroups(java.io.PrintWriter,
     * int)
     */
    @Override
    protected void writeGroups(PrintWriter out, int tabCount) {
        String tab = BaseUtils.getIndent(tabCount);
        tabCount++;
        XmlTagWriter.writeTag(out, tab, "Groups", null, false); //$NON-NLS-1$
        DatasetXmlUtils.writeGroup(out, tabCount, this.getCategoryGroup(), true);
        XmlTagWriter.writeTag(out, tab, "Groups", null, true); //$NON-NLS-1$
    }

    /**
     * Reads elements, saved in the <code>Dataset</code> tag.
     *
     * @param list - list of XML nodes stored in <b>Dataset</b> tag
     */
    @Override
    void readElements(NodeList list) {
        // Data fields are read before groups so the group reader finds the summaries.
        super.readElements(list);
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                Element el = (Element) list.item(i);
                if (el.getNodeName().equals("Groups")) { //$NON-NLS-1$
                    DatasetXmlUtils.readGroups(el, this, getChart());
                    // Stops at the first Groups element; any later one is ignored.
                    return;
                }
            }
        }
    }
}
