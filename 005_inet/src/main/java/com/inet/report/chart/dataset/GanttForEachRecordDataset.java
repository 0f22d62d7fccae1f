package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * GanttDataset, which displays for each database record one single entry - containing the range (start and end date)
 * and a progress value
 * 
 */
@PublicApi
public class GanttForEachRecordDataset extends AbstractDataset implements GanttDataset {

    private Chart2 chart;

    /**
     * Fixed slots: 0 start, 1 end, 2 progress. Each slot is null until set.
     */
    private final SummaryField[] fields;
    
    /**
     * {@link LabelProvider}
     */
    private final LabelProvider labelProvider;

    /**
     * Creates a new instance of this class.
     * 
     * @param chart
     *            The chart, which will display the data of this dataset
     */
    public GanttForEachRecordDataset(Chart2 chart) {
        super();
        if (chart == null) {
            throw ChartUtils.nullArgumentException("chart");
        }
        this.chart = chart;
        this.fields = new SummaryField[3];
        this.labelProvider = new GanttRecordLabelProvider();
    }

    @Override
    public Chart2 getChart() {
        return this.chart;
    }

    /**
     * Gets the category group of this dataset; this dataset has none.
     * 
     * @return {@code null}
     */
    protected Group getCategoryGroup() {
        // Returns null, so fields created by setField get no group unless a subclass overrides
        // this.
        return null;
    }

    /**
     * Gets the data field with the given name
     * 
     * @param name
     *            the name
     * @return the Field or {@code null}, if there is no field with this name
     */
    @Override
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ChartUtils.nullArgumentException("name");
        }

        // Scans all three slots, skipping unset ones. The first name match wins.
        for (int i = 0; i < 3; i++) {
            SummaryField df = getDataField(i);
            if (df != null && df.getName() != null && df.getName().equals(name)) {
                return df;
            }
        }

        return null;
    }

    @Override
    public List getDataFields() {
        // Fixed-size view backed by the array: unset slots appear as null, add and remove throw
        // UnsupportedOperationException, and set writes through to the slots.
        return Arrays.asList(fields);
    }

    /**
     * @see com.inet.report.chart.dataset.GanttDataset#getStartField()
     */
    @Override
    public SummaryField getStartField() {
        return this.getDataField(0);
    }

    /**
     * @see com.inet.report.chart.dataset.GanttDataset#setStartField(int, Field,
     *      Field, int)
     */
    @Override
    public void setStartField(int kind, Field field, Field on, int tier) {

        this.setField(0, kind, field, on, tier);
    }

    /**
     * @see com.inet.report.chart.dataset.GanttDataset#getEndField()
     */
    @Override
    public SummaryField getEndField() {
        return this.getDataField(1);
    }

    /**
     * @see com.inet.report.chart.dataset.GanttDataset#setEndField(int, Field,
     *      Field, int)
     */
    @Override
    public void setEndField(int kind, Field field, Field on, int tier) {
        this.setField(1, kind, field, on, tier);
    }

    /**
     * @see com.inet.report.chart.dataset.GanttDataset#getProgressField()
     */
    @Override
    public SummaryField getProgressField() {
        return this.getDataField(2);
    }

    /**
     * @see com.inet.report.chart.dataset.GanttDataset#setProgressField(int,
     *      Field, Field, int)
     */
    @Override
    public void setProgressField(int kind, Field field, Field on, int tier) {
        this.setField(2, kind, field, on, tier);
    }
    
    private void setField(int index, int kind, Field field, Field on, int tier) {
        SummaryField sumField;
        // The progress field passes false as the final flag; start and end pass true.
        if (index == 2) {
            sumField = ChartUtils.createSummaryField(this, kind, field, on, tier, false);
        }
        else {
            sumField = ChartUtils.createSummaryField(this, kind, field, on, tier, true);
        }
        ChartUtils.initSummaryField(this, sumField);
        // The field takes the category group (the series group on a two-groups dataset) current at
        // this moment; later group changes reach it only through applyGroup.
        sumField.setGroup(this instanceof GanttTwoGroupsDataset ? ((GanttTwoGroupsDataset) this).getSeriesGroup() : getCategoryGroup());

        // Replaces any field already in the slot.
        this.fields[index] = sumField;
        updateReferences();
    }

    /**
     * Gets the data field with the given index
     * 
     * @param index
     *            the index
     * @return SummaryField
     */
    protected SummaryField getDataField(int index) {
        // Indices outside 0..2 throw ArrayIndexOutOfBoundsException.
        return this.fields[index];
    }

    /**
     * @see com.inet.report.chart.dataset.BaseDataset#verify(ChartStyle)
     */
    @Override
    public String verify(ChartStyle chartType) {
        StringBuilder error = new StringBuilder();

        // Only start and end are required; an unset progress field is not reported.
        if (getDataField(0) == null) {
            error.append("Start field is null. ");
        }
        if (getDataField(1) == null) {
            error.append("End field is null. ");
        }

        return error.toString();
    }

    /**
     * @see BaseDataset#getLabelProvider()
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    /**
     * @see BaseDataset#updateReferences()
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
        return "GanttForEachRecordDataset";
    }

    /**
     * @see com.inet.report.chart.dataset.LabelProvider
     */
    private class GanttRecordLabelProvider implements LabelProvider {

        /**
         * @see com.inet.report.chart.dataset.LabelProvider#getLabel(int)
         */
        @Override
        public String getLabel(int level) {
            // Only level 0 has a label; all other levels are empty.
            switch (level) {
            case 0:
                return ChartUtils.getLocalizedString("GanttChart", getChart().getLocalizationResources());
            default:
                return "";
            }
        }

    }

}
