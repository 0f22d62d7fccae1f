package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * This standard dataset displays for each summary field exactly one value - for the whole data. You could use it in
 * pie charts or histograms for displaying the grand totals.
 * 
 */
@PublicApi
public class ForAllRecordsDataset extends AbstractDataset implements PieDataset, StandardDataset {

    /**
     * Never null; the constructor rejects a null chart.
     */
    private final Chart2 chart;

    /**
     * The list order is the index order used by getDataField(int) and removeDataField(int).
     */
    private ArrayList<SummaryField> dataFields;

    private LabelProvider labelProvider;

    /**
     * Creates a new instance of this class.
     * 
     * @param chart
     *            The chart which will use this dataset.
     */
    public ForAllRecordsDataset(Chart2 chart) {
        super();

        if (chart == null) {
            throw ChartUtils.nullArgumentException("chart");
        }

        // Subclasses keep their own provider and override getLabelProvider, so this one is only
        // used by this class.
        this.labelProvider = new AllRecordsLabelProvider();
        this.chart = chart;
        this.dataFields = new ArrayList<SummaryField>();
    }

    @Override
    public Chart2 getChart() {
        return chart;
    }

    /**
     * Adds a new {@link SummaryField summary field} to the internal list.
     * 
     * @param kind
     *            The type of the summary.
     * @param field
     *            The field which should get summarized.
     * @param on
     *            The second field of the summary.
     * @param tier
     *            The tier index of the summary.
     * @return {@code true}, if the field got added successfully to the internal list, otherwise {@code false}.
     * @see #getDataField(int)
     * @see #getDataFields()
     * @see #removeAllDataFields()
     * @see #removeDataField(int)
     */
    public boolean addDataField(int kind, Field field, Field on, int tier) {
        // Created with the final flag false; Gantt start and end fields pass true.
        SummaryField sumField = ChartUtils.createSummaryField(this, kind, field, on, tier, false);
        ChartUtils.initSummaryField(this, sumField);

        // ArrayList.add always returns true, so this method always reports success.
        boolean res = this.dataFields.add(sumField);
        // Every change to the field list refreshes the chart's references.
        updateReferences();
        return res;
    }

    /**
     * Gets the field with the given index.
     * 
     * @param index
     *            The index of the field.
     * @return field with the given index
     * @see #addDataField(int,Field,Field,int)
     * @see #removeAllDataFields()
     * @see #removeDataField(int)
     * @see #getDataFields()
     */
    public SummaryField getDataField(int index) {
        // An index outside 0..count-1 throws IndexOutOfBoundsException.
        return this.dataFields.get(index);
    }

    @Override
    public SummaryField getDataField(String name) {
        // Fields without a name are skipped. For duplicate names, the first match wins.
        if (name == null) {
            throw ChartUtils.nullArgumentException("name");
        }

        for (int i = 0; i < getDataFieldsCount(); i++) {
            if (getDataField(i).getName() != null && getDataField(i).getName().equals(name)) {
                return getDataField(i);
            }
        }

        return null;
    }

    @Override
    public List getDataFields() {
        // Returns the live list; changes made through it do not trigger updateReferences.
        return this.dataFields;
    }

    /**
     * Removes the field with the given index from the internal list of summary data fields.
     * 
     * @param index
     *            The index of the field to remove.
     * @see #addDataField(int,Field,Field,int)
     * @see #removeAllDataFields()
     * @see #getDataFields()
     * @see #getDataField(int)
     */
    public void removeDataField(int index) {
        // Later fields shift down by one index.
        this.dataFields.remove(index);
        updateReferences();
    }

    /**
     * Removes all data fields at once.
     * 
     * @see #addDataField(int,Field,Field,int)
     * @see #removeDataField(int)
     * @see #getDataFields()
     * @see #getDataField(int)
     */
    public void removeAllDataFields() {
        // remove from the end so that the indices of the remaining fields stay valid
        for (int i = getDataFieldsCount() - 1; i >= 0; i--) {
            removeDataField(i);
        }
    }

    /**
     * Gets the count of data all fields.
     * 
     * @return count of data fields
     */
    public int getDataFieldsCount() {
        return this.dataFields.size();
    }

    /**
     * Gets the category group of this dataset.
     * 
     * @return the group, which acts as category. The standard-dataset needs no categories, so the base-implementation for
     *         {@code StandardDataset} returns {@code null}. You may override this method in custom dataset implementations.
     */
    protected Group getCategoryGroup() {
        // Returns null, so a standard dataset without a category has no group.
        return null;
    }

    /**
     * Verifies the dataset according to the set chart type. For more information and possible return values see
     * {@link BaseDataset#verify(ChartStyle)}.
     * 
     * @param chartType
     *            The chart type that this dataset is verified for
     * @return The error string
     */
    @Override
    public String verify(ChartStyle chartType) {
        StringBuilder error = new StringBuilder();

        // An empty result string means no problem was found. Each message ends with a space so
        // subclasses can append theirs directly.
        if (dataFields.isEmpty()) {
            error.append("Data fields list is empty. ");
        }

        return error.toString();
    }

    /**
     * Re-calculates all references to Field objects in this dataset.
     */
    @Override
    public void updateReferences() {
        this.chart.updateReferences();
    }

    @Override
    void readProperties(NodeList child) {
        DatasetXmlReader.readDataFields(child, this, this.chart);
    }

    @Override
    protected String getName() {
        return "ForAllRecordsDataset";
    }

    /**
     * @return the labelProvider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class AllRecordsLabelProvider implements LabelProvider {

        /**
         * @see LabelProvider#getLabel(int)
         */
        @Override
        public String getLabel(int level) {
            // Only level 0 has a label; every other level gives an empty string.
            switch (level) {
            case 0:
                return ChartUtils.getLocalizedString("ShowingGrandTotals", getChart().getLocalizationResources());
            default:
                break;
            }
            return "";
        }
    }

}
