package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartLabelUtils;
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
 * Standard dataset that displays for each summary field one entry for each group. Use this kind of data when
 * summarizing a large amount of database records and presenting the summaries for each category.
 * 
 */
@PublicApi
public class OneGroupDataset extends ForAllRecordsDataset implements PieDataset, StandardDataset {

    /**
     * Null until set or after removeCategoryGroup; verify reports null as an error.
     */
    private Group categoryGroup;

    /**
     * Used instead of the parent's provider through the getLabelProvider override.
     */
    private final LabelProvider labelProvider;

    /**
     * Creates a new instance of this class.
     * 
     * @param chart
     *            The chart, which will display the data of this dataset
     */
    public OneGroupDataset(Chart2 chart) {
        super(chart);
        this.labelProvider = new OneGroupLabelProvider();
    }

    /**
     * Gets the category group of this dataset.
     * 
     * @return the category group or {@code null}
     */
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
        this.categoryGroup = ChartUtils.createGroup(group, getChart());
        // Only fields present now get the group. Setting again replaces the group on all of them.
        applyGroup(categoryGroup);
    }

    private void applyGroup(Group group) {
        for (int i = 0; i < getDataFieldsCount(); i++) {
            SummaryField field = getDataField(i);
            if (field != null) {
                field.setGroup(group);
            }
        }
        // References are refreshed even when there are no fields.
        updateReferences();
    }

    /**
     * Removes the category group from this dataset.
     * 
     */
    public void removeCategoryGroup() {
        this.categoryGroup = null;
        applyGroup(null);
    }

    /**
     * @see BaseDataset#verify(ChartStyle)
     */
    @Override
    public String verify(ChartStyle chartType) {
        StringBuilder error = new StringBuilder();
        // The parent's empty-list message comes first.
        error.append(super.verify(chartType));

        if (this.categoryGroup == null) {
            error.append("Category group is null. ");
        }

        return error.toString();
    }

    /**
     * @see BaseDataset#getReferencedObject()
     */
    @Override
    public List getReferencedObject() {
        // The base list is a fresh copy, so adding the group does not alter the dataset.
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

        // A Groups element is written even while the category group is null.
        FieldXmlUtils.writeGroup(w, level, getCategoryGroup(), true);

        ChartXmlUtils.writeElement(w, indent, "Groups", null, true);
    }

    @Override
    void readProperties(NodeList child) {
        // Data fields are read first; afterwards only the first Groups child is read.
        super.readProperties(child);

        for (int i = 0; i < child.getLength(); i++) {

            if (child.item(i) instanceof Element) {
                Element el = (Element)child.item(i);
                if (el.getNodeName().equals("Groups")) {
                    FieldXmlUtils.readGroups(el, this, getChart());
                    break;
                }
            }
        }
    }
    
    @Override
    protected String getName() {
        return "OneGroupDataset";
    }

    /**
     * @see BaseDataset#getLabelProvider()
     */
    @Override
    public LabelProvider getLabelProvider() {
        return this.labelProvider;
    }

    private class OneGroupLabelProvider implements LabelProvider {

        /**
         * @see LabelProvider#getLabel(int)
         */
        @Override
        public String getLabel(int level) {
            // A label is produced only for exactly one data field; with zero or several fields
            // every level is empty.
            if (getDataFieldsCount() != 1) {
                return "";
            }

            String category = null;
            if (getCategoryGroup() != null) {
                // The category text is the display name of the group's field; without a group it
                // stays null.
                category = ChartLabelUtils.getFieldDisplayName(getCategoryGroup().getField());
            }

            String value = null;
            if (getDataFieldsCount() > 0) {
                value = getDataField(0).getName();
            }

            String format = formatLabel(level, category, null, value, null);
            return format;
        }

        /**
         * Builds the label for the given level from the value name and the category name.
         */
        public String formatLabel(int level, String category, String series, String value, String cross) {
            value = ChartUtils.nullToEmpty(value);
            category = ChartUtils.nullToEmpty(category);
            switch (level) {
            case 0:
                // Level 0 needs both parts; for example, value "Amount" and category "Region" give
                // "Amount", the localized separator and "Region", joined by spaces.
                if (category.length() > 0 && value.length() > 0) {
                    return value
                        + " "
                        + ChartUtils.getLocalizedString("Title_Separator", getChart().getLocalizationResources())
                        + " "
                        + category;
                }
                return "";
            // Level 2 is the category name, level 4 the value name, and any other level is empty.
            case 2:
                return category;
            case 4:
                return value;
            default:
                break;
            }
            return "";
        }

    }
}
