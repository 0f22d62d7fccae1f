package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartLabelUtils;
import com.inet.report.ChartUtils;
import com.inet.report.DatasetXmlUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.XmlTagWriter;
import com.inet.report.chart.plot.ChartStyle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dataset with two groups and one summary field.
 */
@PublicApi
public class TwoGroupsDataset extends AbstractDataset implements StandardDataset {

    /**
     * Created once per dataset; unlike the stock and XY datasets there is one summary and two
     * groups.
     */
    private Chart2 chart;
    private Group categoryGroup;
    private Group seriesGroup;
    private SummaryField dataField;
    private LabelProvider labelProvider;

    /**
     * Constructor.
     *
     * @param chart - report chart for which this dataset is used
     */
    public TwoGroupsDataset(Chart2 chart) {
        this.labelProvider = new TwoGroupsLabelProvider();
        if (chart == null) {
            throw ChartUtils.createNullArgumentException("chart"); //$NON-NLS-1$
        }
        this.chart = chart;
    }

    /**
     * Returns the chart associated with this dataset.
     *
     * @return chart
     */
    @Override
    public Chart2 getChart() {
        return chart;
    }

    /**
     * Returns group for categories.
     *
     * @return category group
     */
    public Group getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Sets field for categories.
     *
     * @param field - field object for category
     */
    public void setCategoryGroup(Field field) {
        // Only the category group changes; the data field stays grouped by the series group.
        categoryGroup = ChartUtils.createGroup(field, chart);
        updateReferences();
    }

    /**
     * Removes category field from dataset.
     */
    public void removeCategoryGroup() {
        categoryGroup = null;
        updateReferences();
    }

    /**
     * Returns group for series.
     *
     * @return series group
     */
    public Group getSeriesGroup() {
        return seriesGroup;
    }

    /**
     * Sets field for series.
     *
     * @param field - field object, used for group data
     */
    public void setSeriesGroup(Field field) {
        // The data field is regrouped by the series group, not the category group.
        seriesGroup = ChartUtils.createGroup(field, chart);
        if (dataField != null) {
            dataField.setGroup(seriesGroup);
        }
        updateReferences();
    }

    /**
     * Removes field for series from dataset.
     */
    public void removeSeriesGroup() {
        seriesGroup = null;
        if (dataField != null) {
            // Without a series group the summary becomes ungrouped.
            dataField.setGroup(null);
        }
        updateReferences();
    }

    public SummaryField getDataField() {
        return dataField;
    }

    /**
     * Returns the data field with the specified <code>name</code> used in the
     * current combination.
     *
     * @param name - String value with data field name
     * @return data field object
     */
    @Override
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ChartUtils.createNullArgumentException("name"); //$NON-NLS-1$
        }
        if ((getDataField() != null) && (getDataField().getName() != null)) {
            if (getDataField().getName().equals(name)) {
                return getDataField();
            }
        }
        return null;
    }

    @Override
    public List getDataFields() {
        // Always a one-element list, whose only entry is null when no data field is set.
        SummaryField[] fields = new SummaryField[1];
        fields[0] = dataField;
        return Arrays.asList(fields);
    }

    /**
     * Sets summary field for data.
     *
     * @param summaryOperation - operation for summary calculation
     * @param firstField - primary field
     * @param secondField - secondary field
     * @param percentile - parameter for percentile calculation
     */
    public void setDataField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        SummaryField summaryField = ChartUtils.createSummaryField(this, summaryOperation, firstField, secondField, percentile, false);
        ChartUtils.registerSummaryField(this, summaryField);
        // The new summary takes the current series group, which may be null.
        summaryField.setGroup(getSeriesGroup());
        dataField = summaryField;
        updateReferences();
    }

    /**
     * Removes data field from dataset.
     */
    public void removeDataField() {
        dataField = null;
        updateReferences();
    }

    /**
     * Verifies the data field and groups and returns possible errors.
     */
    @Override
    public String verify(ChartStyle style) {
        StringBuilder sb = new StringBuilder();
        if (dataField == null) {
            sb.append("Data field is null. "); //$NON-NLS-1$
        }
        if (categoryGroup == null) {
            // The extra space gives a double gap after a preceding message and a leading space
            // when this is the first one.
            sb.append(' ');
            sb.append("Fist group is null. "); //$NON-NLS-1$
        }
        if (seriesGroup == null) {
            sb.append(' ');
            sb.append("Second group is null. "); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * List of referenced objects.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List getReferencedObject() {
        // Order is category group, series group, data field; absent items are left out, never
        // added as null.
        List list = new ArrayList();
        if (this.getCategoryGroup() != null) {
            list.add(this.getCategoryGroup());
        }
        if (this.getSeriesGroup() != null) {
            list.add(this.getSeriesGroup());
        }
        if (this.getDataField() != null) {
            list.add(this.getDataField());
        }
        return list;
    }

    /**
     * Updates the references of the associated chart.
     */
    @Override
    public void updateReferences() {
        chart.updateReferences();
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
        // Category group is flagged true and the series group false, marking which one is which.
        DatasetXmlUtils.writeGroup(out, tabCount, this.getSeriesGroup(), false);
        XmlTagWriter.writeTag(out, tab, "Groups", null, true); //$NON-NLS-1$
    }

    /**
     * Reads elements, saved in the <code>Dataset</code> tag.
     *
     * @param list - list of XML nodes stored in <b>Dataset</b> tag
     */
    @Override
    void readElements(NodeList list) {
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) {
                Element el = (Element) list.item(i);
                // Sums and Groups may appear in any order; each matching element is handed to its
                // reader.
                if (el.getNodeName().equals("Sums")) { //$NON-NLS-1$
                    DatasetXmlUtils.readSummaryFields(el, this, chart);
                } else if (el.getNodeName().equals("Groups")) { //$NON-NLS-1$
                    DatasetXmlUtils.readGroups(el, this, chart);
                }
            }
        }
    }

    /**
     * Returns xml tag name
     */
    @Override
    protected String getName() {
        return "TwoGroupsDataset"; //$NON-NLS-1$
    }

    /**
     * Returns label provider that can generate dataset description.
     *
     * @return label provider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class TwoGroupsLabelProvider implements LabelProvider {

        /**
         * Generates dataset description default text.
         *
         * @see LabelProvider#getLabel
         */
        @Override
        public String getLabel(int lang) {
            String categoryName = null;
            if (getCategoryGroup() != null) {
                categoryName = ChartLabelUtils.getFieldDisplayName(getCategoryGroup().getField());
            }
            String seriesName = null;
            if (getSeriesGroup() != null) {
                seriesName = ChartLabelUtils.getFieldDisplayName(getSeriesGroup().getField());
            }
            String dataFieldName = null;
            if (getDataField() != null) {
                dataFieldName = getDataField().getName();
            }
            return formatLabel(lang, categoryName, seriesName, dataFieldName, null);
        }

        /**
         * Null names become empty strings, so the result is never null. Example for kind 0 with
         * data "Sum", category "Year" and series "Region": "Sum <Title_Separator> Year
         * <Group_Separator> Region".
         */
        public String formatLabel(int lang, String categoryName, String seriesName, String dataFieldName, String sizeField) {
            categoryName = ChartUtils.nullToEmpty(categoryName);
            seriesName = ChartUtils.nullToEmpty(seriesName);
            dataFieldName = ChartUtils.nullToEmpty(dataFieldName);
            switch (lang) {
                case 0:
                    // Kind 0 gives the full title only when all three names are present; otherwise
                    // it falls back to the series name alone.
                    if (categoryName.length() > 0 && seriesName.length() > 0 && dataFieldName.length() > 0) {
                        return dataFieldName + " " + ChartUtils.getLocalizedText("Title_Separator", getChart().getLocalizationResources()) + " " + categoryName + " " + ChartUtils.getLocalizedText("Group_Separator", getChart().getLocalizationResources()) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                + seriesName;
                    }
                    return seriesName;
                case 2:
                    return categoryName;
                case 3:
                    return seriesName;
                case 4:
                    return dataFieldName;
                default:
                    // Kind 1 and any unknown kind return an empty string; the size argument is not
                    // used here.
                    return ""; //$NON-NLS-1$
            }
        }
    }
}
