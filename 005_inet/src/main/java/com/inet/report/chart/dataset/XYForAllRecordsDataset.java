package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.XYStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for xy-plots. This dataset type produce only one XYSeries which
 * summarize all records in a group or in the report.
 */
@PublicApi
public class XYForAllRecordsDataset extends AbstractDataset implements XYDataset {

    /**
     * Slots hold X, Y and size summaries at indexes 0, 1 and 2; unset slots are null.
     */
    private final SummaryField[] dataFields;
    private Chart2 chart;
    private LabelProvider labelProvider;

    /**
     * Constructor.
     *
     * @param chart - chart with which this dataset is associated
     */
    public XYForAllRecordsDataset(Chart2 chart) {
        // Created before the null check, so a null chart fails with the argument exception.
        this.labelProvider = new XYGrandTotalsLabelProvider();
        if (chart == null) {
            throw ChartUtils.createNullArgumentException("chart"); //$NON-NLS-1$
        }
        this.chart = chart;

        this.dataFields = new SummaryField[3];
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
     * Returns the data field with the specified name used in dataset
     *
     * @param name - String value with data field name
     * @return data field object
     */
    @Override
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ChartUtils.createNullArgumentException("name"); //$NON-NLS-1$
        }
        // Checks X, then Y, then size; the first summary with an equal name wins.
        for (int i = 0; i < 3; i++) {
            if (getDataField(i) != null) {
                if (getDataField(i).getName() != null) {
                    if (getDataField(i).getName().equals(name)) {
                        return this.getDataField(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns all data fields of this dataset.
     */
    @Override
    public List getDataFields() {
        // A fixed-size view over the array: always three entries, nulls for unset slots, and later
        // changes show through.
        List list = Arrays.asList(dataFields);
        return list;
    }

    /**
     * @return group for categories, null if this dataset is not grouped
     */
    protected Group getCategoryGroup() {
        return null;
    }

    @Override
    public SummaryField getSizeField() {
        return getDataField(2);
    }

    @Override
    public void setSizeField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        setSummaryField(2, summaryOperation, firstField, secondField, percentile);
    }

    @Override
    public SummaryField getXField() {
        return getDataField(0);
    }

    @Override
    public void setXField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        setSummaryField(0, summaryOperation, firstField, secondField, percentile);
    }

    @Override
    public SummaryField getYField() {
        return getDataField(1);
    }

    @Override
    public void setYField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        setSummaryField(1, summaryOperation, firstField, secondField, percentile);
    }

    /**
     * Replaces the summary in slot n and gives it the current category group before the chart
     * references are updated.
     */
    private void setSummaryField(int n, int summaryOperation, Field firstField, Field secondField, int percentile) {
        SummaryField summaryField = ChartUtils.createSummaryField(this, summaryOperation, firstField, secondField, percentile, false);
        ChartUtils.registerSummaryField(this, summaryField);
        summaryField.setGroup(this.getCategoryGroup());
        dataFields[n] = summaryField;
        updateReferences();
    }

    /**
     * Valid indexes are 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
     */
    protected SummaryField getDataField(int index) {
        return dataFields[index];
    }

    /**
     * Verifies data fields and returns possible errors.
     *
     * @param style current xy style
     * @return error string, if some fields are lost
     */
    @Override
    public String verify(ChartStyle style) {
        // An empty result means nothing is missing; each message ends with a space for
        // concatenation.
        StringBuilder sb = new StringBuilder();
        if (getDataField(0) == null) {
            sb.append("X field is null. "); //$NON-NLS-1$
        }
        if (getDataField(1) == null) {
            sb.append("Y field is null. "); //$NON-NLS-1$
        }
        // The size field is required only for the bubble style.
        if (style.equals(XYStyle.BUBBLE)) {
            if (getDataField(2) == null) {
                sb.append("Size field is null. "); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    /**
     * @see XYDataset#updateReferences
     */
    @Override
    public void updateReferences() {
        chart.updateReferences();
    }

    /**
     * Reads elements, saved in the <code>Dataset</code> tag. Method is
     * implemented in subclasses for different dataset types.
     *
     * @param list - list of XML nodes stored in <b>Dataset</b> tag
     */
    @Override
    void readElements(NodeList list) {
        DatasetXmlReader.readDataFields(list, this, chart);
    }

    /**
     * Returns xml tag name
     */
    @Override
    protected String getName() {
        return "XYForAllRecordsDataset"; //$NON-NLS-1$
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

    private class XYGrandTotalsLabelProvider implements LabelProvider {

        /**
         * Generates dataset description default text.
         *
         * @see LabelProvider#getLabel
         */
        @Override
        public String getLabel(int lang) {
            // Only label kind 0 has text; other kinds return an empty string.
            switch (lang) {
                case 0:
                    return ChartUtils.getLocalizedText("ShowingGrandTotals", getChart().getLocalizationResources()); //$NON-NLS-1$
                default:
                    return ""; //$NON-NLS-1$
            }
        }
    }
}
