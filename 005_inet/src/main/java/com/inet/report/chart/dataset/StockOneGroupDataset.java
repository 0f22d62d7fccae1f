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
 * OneGroupDataset for stock charts. Create StockDataItem for each record.
 */
@PublicApi
public class StockOneGroupDataset extends StockForEachRecordDataset {

    /**
     * Null until setCategoryGroup is called; verify reports it as missing while null.
     */
    private Group categoryGroup;

    /**
     * Constructor.
     *
     * @param chart - chart with which this dataset is associated
     */
    public StockOneGroupDataset(Chart2 chart) {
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
     * Sets groups for all summary fields.
     *
     * @param group
     */
    protected void applyGroup(Group group) {
        for (int i = 0; i < 4; i++) {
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
        return "StockOneGroupDataset"; //$NON-NLS-1$	
    }

    /**
     * @see StockForAllRecordsDataset#verify(ChartStyle)
     */
    @Override
    public String verify(ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        // Parent messages come first, then the category message.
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
        // Adds the category group to the parent's list, so that list must be mutable.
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
        // Only a category group is written, flagged true; there is no series group here.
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
        // Data fields are read first so readGroups finds the summaries to regroup.
        super.readElements(list);
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                Element el = (Element) list.item(i);
                if (el.getNodeName().equals("Groups")) { //$NON-NLS-1$
                    DatasetXmlUtils.readGroups(el, this, getChart());
                    // Only the first Groups element is read; later ones are ignored.
                    return;
                }
            }
        }
    }
}
