package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.StockStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Dataset for stock plots. This dataset type produce only one StockDataItem,
 * which summarize all records in a group or in the report.
 */
@PublicApi
public class StockForAllRecordsDataset extends AbstractDataset implements StockDataset {

    /**
     * Slots hold the low, high, open and close summaries at indexes 0 to 3; an unset slot stays
     * null.
     */
    private final SummaryField[] dataFields;
    private Chart2 chart;
    private LabelProvider labelProvider;

    /**
     * Constructor.
     *
     * @param chart - chart object with which this dataset is associated
     */
    public StockForAllRecordsDataset(Chart2 chart) {
        // Created before the null check, so a null chart still fails with the argument exception
        // rather than later.
        this.labelProvider = new GrandTotalsLabelProvider();
        if (chart == null) {
            throw ChartUtils.createNullArgumentException("chart"); //$NON-NLS-1$
        }
        this.chart = chart;
        this.dataFields = new SummaryField[4];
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
        // Scans all four slots in index order, so if two summaries share a name the lower slot
        // (low before high) wins.
        for (int i = 0; i < 4; i++) {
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
        // The list is a fixed-size view backed by the array: it always has four entries, may
        // contain nulls, and later setter calls show through it.
        List list = Arrays.asList(dataFields);
        return list;
    }

    /**
     * @return group for categories or null for stock because it don't use
     * grouping
     */
    protected Group getCategoryGroup() {
        return null;
    }

    @Override
    public SummaryField getLowField() {
        return getDataField(0);
    }

    @Override
    public void setLowField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        setSummaryField(0, summaryOperation, firstField, secondField, percentile);
    }

    @Override
    public SummaryField getHighField() {
        return getDataField(1);
    }

    @Override
    public void setHighField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        setSummaryField(1, summaryOperation, firstField, secondField, percentile);
    }

    @Override
    public SummaryField getOpenField() {
        return getDataField(2);
    }

    @Override
    public void setOpenField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        setSummaryField(2, summaryOperation, firstField, secondField, percentile);
    }

    @Override
    public SummaryField getCloseField() {
        return getDataField(3);
    }

    @Override
    public void setCloseField(int summaryOperation, Field firstField, Field secondField, int percentile) {
        setSummaryField(3, summaryOperation, firstField, secondField, percentile);
    }

    /**
     * Replaces whatever summary sat in slot n; the new field takes the current category group so
     * it is grouped like the others.
     */
    private void setSummaryField(int n, int summaryOperation, Field firstField, Field secondField, int percentile) {
        SummaryField summaryField = ChartUtils.createSummaryField(this, summaryOperation, firstField, secondField, percentile, false);
        ChartUtils.registerSummaryField(this, summaryField);
        summaryField.setGroup(this.getCategoryGroup());
        dataFields[n] = summaryField;
        // The chart rebuilds its reference list after every change, so the new summary is seen as
        // referenced.
        updateReferences();
    }

    /**
     * No range check: an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    protected SummaryField getDataField(int index) {
        return dataFields[index];
    }

    /**
     * @see StockDataset#verify
     */
    @Override
    public String verify(ChartStyle style) {
        // Returns an empty string when nothing is missing; each message ends with a space so they
        // can be concatenated.
        StringBuilder sb = new StringBuilder();
        if (getDataField(0) == null) {
            sb.append("Start field is null. "); //$NON-NLS-1$
        }
        if (getDataField(1) == null) {
            sb.append("End field is null. "); //$NON-NLS-1$
        }
        // Open and close are only required for the high-low-open-close style; other styles need
        // just low and high.
        if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
            if (getDataField(2) == null) {
                sb.append("Open field is null. "); //$NON-NLS-1$
            }
            if (getDataField(3) == null) {
                sb.append("Close field is null. "); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    /**
     * @see StockDataset#updateReferences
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
        return "StockForAllRecordsDataset"; //$NON-NLS-1$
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

    /**
     * Inner class so each call reads the chart's current localization resources.
     */
    private class GrandTotalsLabelProvider implements LabelProvider {

        /**
         * Generates dataset description default text.
         *
         * @see LabelProvider#getLabel
         */
        @Override
        public String getLabel(int lang) {
            // Only label kind 0 has text; every other kind yields an empty string.
            switch (lang) {
                case 0:
                    return ChartUtils.getLocalizedText("ShowingGrandTotals", getChart().getLocalizationResources()); //$NON-NLS-1$
                default:
                    return ""; //$NON-NLS-1$
            }
        }
    }
}
