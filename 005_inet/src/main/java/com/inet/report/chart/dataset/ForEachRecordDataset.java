/*
 * Extends the all-records dataset with an optional label field. The label field is added to the
 * referenced-object list, saved as a LabelField element after the sums and groups inside the
 * Dataset element, and read back after the inherited data fields. A private label provider builds
 * titles from the name of the single data field and the localized records text. Changing the label
 * field makes the chart recalculate its references.
 */
package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.FieldXmlUtils;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A dataset containing a separate entry for each record.
 * 
 */
@PublicApi
public class ForEachRecordDataset extends ForAllRecordsDataset implements PieDataset, StandardDataset {

    /**
     * Null means no label field: no LabelField element is written and nothing extra is added to
     * the referenced objects.
     */
    private Field labelField;

    /**
     * @see com.inet.report.chart.dataset.LabelProvider
     */
    private final LabelProvider labelProvider;

    /**
     * Creates a new instance of this class taking the given chart as parent.
     * 
     * @param chart
     *            The chart by which the dataset is used.
     */
    public ForEachRecordDataset(Chart2 chart) {
        super(chart);

        // This field is separate from the superclass's private provider, and getLabelProvider
        // below returns this one.
        this.labelProvider = new ForEachRecordLabelProvider();
    }

    /**
     * Gets the field whose values are used as labels.
     * 
     * @return The label field.
     */
    public Field getLabelField() {
        return labelField;
    }

    /**
     * Sets the field whose values are used as labels.
     * 
     * @param labelField
     *            The field which values will be presented as labels.
     */
    public void setLabelField(Field labelField) {
        this.labelField = labelField;
        // Done after the assignment so the chart's references reflect the new label field.
        updateReferences();
    }

    @Override
    public List getReferencedObject() {
        // The superclass returns a newly built list of the non-null summary fields, so adding the
        // label field here leaves the dataset's own field list unchanged.
        List c = super.getReferencedObject();
        if (getLabelField() != null) {
            c.add(getLabelField());
        }
        return c;
    }

    /**
     * Writes Sums, then Groups, then LabelField, in that order, inside one Dataset element.
     */
    @Override
    protected void saveProperties(PrintWriter w, int level) {
        String indent = BaseUtils.getIndent(level);
        // Child elements are indented one level deeper than the Dataset tag.
        level++;

        StringBuilder sb = new StringBuilder();
        ChartXmlUtils.appendAttribute(sb, "type", getName());
        ChartXmlUtils.writeElement(w, indent, BaseDataset.TOKEN_DATASET, sb, false);

        saveSumProperties(w, level);
        saveGroupProperties(w, level);
        saveLabelField(w, level);

        ChartXmlUtils.writeElement(w, indent, BaseDataset.TOKEN_DATASET, null, true);
    }

    private void saveLabelField(PrintWriter w, int level) {
        String indent = BaseUtils.getIndent(level);
        // The field is written one level below its LabelField wrapper.
        level++;

        if (getLabelField() != null) {
            ChartXmlUtils.writeElement(w, indent, "LabelField", null, false);
            FieldXmlUtils.writeField(w, level, getLabelField());
            ChartXmlUtils.writeElement(w, indent, "LabelField", null, true);
        }
    }

    @Override
    void readProperties(NodeList child) {
        // Data fields are read first. Then only the first LabelField element is used. Non-element
        // nodes, such as whitespace text, are skipped by the instanceof check.
        super.readProperties(child);

        for (int i = 0; i < child.getLength(); i++) {
            if (child.item(i) instanceof Element) {
                Element el = (Element)child.item(i);
                if (el.getNodeName().equals("LabelField")) {
                    FieldXmlUtils.readLabelField(el, this, getChart());
                    break;
                }
            }
        }
    }

    @Override
    protected String getName() {
        return "ForEachRecordDataset";
    }

    /**
     * @return the labelProvider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class ForEachRecordLabelProvider implements LabelProvider {

        /**
         * @see LabelProvider#getLabel(int)
         */
        @Override
        public String getLabel(int level) {
            // With zero fields, or with two or more, every level gives an empty label.
            if (getDataFieldsCount() != 1) {
                return "";
            }

            String labelField = null;
            if (getDataFieldsCount() > 0) {
                labelField = getDataField(0).getName();
            }

            // Category, series and cross are passed as null, so only the level and the value name
            // decide the result.
            String format = formatLabel(level, null, null, labelField, null);
            return format;
        }

        /**
         * Builds the label for the given level from the value name and the localized records text.
         */
        public String formatLabel(int level, String category, String series, String value, String cross) {
            String root = ChartUtils.getLocalizedString("Records", getChart().getLocalizationResources());
            // Null becomes empty so the length check below cannot fail.
            value = ChartUtils.nullToEmpty(value);

            // Example for a field named Sales: level 0 gives "Sales", the separator text, then the
            // records text; level 2 gives the records text; level 4 gives "Sales"; other levels
            // give "". Level 0 with an empty value also gives "".
            switch (level) {
                case 0:
                    if (value.length() > 0) {
                        return value + " "
                            + ChartUtils.getLocalizedString("Title_Separator", getChart().getLocalizationResources()) + " " + root;
                    }
                    return "";
                case 2:
                    return root;
                case 4:
                    return value;
                default:
                    break;
            }
            return "";
        }
    }

}
