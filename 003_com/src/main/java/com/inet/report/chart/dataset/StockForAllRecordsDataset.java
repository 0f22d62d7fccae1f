package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.ChartUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * A StockForAllRecordsDataset object uses {@link SummaryField
 * summary fields} provided by a {@link com.inet.report.Chart2 Chart} to
 * populate a chart dataset.
 */
public class StockForAllRecordsDataset extends BaseChartDataset implements StockDataset {

    /**
     * Grand-total state; StockForEachRecordDataset overrides getSumState() to 1.
     */
    private static final int SUM_STATE = 0;

    /**
     * Slots LOW_FIELD to CLOSE_FIELD, which are 0 to 3; unset slots stay null.
     */
    protected static final int FIELDS_COUNT = 4;

    private Chart2 chart;

    private final SummaryField fields[];

    private LabelProvider labelProvider = new StockGrandTotalsLabelProvider();

    private static final int LOW_FIELD = 0;
    private static final int HIGH_FIELD = 1;
    private static final int OPEN_FIELD = 2;
    private static final int CLOSE_FIELD = 3;

    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this {@code StockForAllRecordsDataset}
     *            instance will belong
     */
    public StockForAllRecordsDataset(Chart2 chart) {
        if (chart == null) {
            throw ChartUtils.nullArgumentException("chart");
        }
        this.chart = chart;
        fields = new SummaryField[FIELDS_COUNT];
    }

    public Chart2 getChart() {
        return this.chart;
    }

    /**
     * Searches all four slots, skipping null slots and null names; returns null when nothing
     * matches.
     */
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ChartUtils.nullArgumentException("name");
        }
        for (int i = 0; i < FIELDS_COUNT; ++i) {
            if (getDataField(i) != null && getDataField(i).getName() != null && getDataField(i).getName().equals(name)) {
                return getDataField(i);
            }
        }
        return null;
    }

    /**
     * Fixed-size view that may hold nulls; add and remove throw.
     */
    public List getDataFields() {
        return Arrays.asList(fields);
    }

    protected int getSumState() {
        return SUM_STATE;
    }

    /**
     * @see ForAllRecordsDataset#getCategoryGroup()
     */
    protected Group getCategoryGroup() {
        return null;
    }

    /**
     * Returns the SummaryField that provides the low values to be
     * displayed on the chart.
     * 
     * @return the field
     */
    public SummaryField getLowField() {
        return getDataField(LOW_FIELD);
    }

    /**
     * Defines the summary field that provides the low values of the chart.
     * 
     * @param globalAreaIndex
     *            the global area index
     * @param summariedField
     *            the field to summarize
     * @param groupField
     *            the group field to summarize
     * @param summaryOperation
     *            the summary operation to apply to the field
     */
    public void setLowField(int globalAreaIndex, Field summariedField, Field groupField, int summaryOperation) {
        setFieldAt(LOW_FIELD, globalAreaIndex, summariedField, groupField, summaryOperation);
    }

    /**
     * Returns the SummaryField that provides the high values to be
     * displayed on the chart.
     * 
     * @return the field
     */
    public SummaryField getHighField() {
        return getDataField(HIGH_FIELD);
    }

    /**
     * Defines the summary field that provides the high values of the chart.
     * 
     * @param globalAreaIndex
     *            the global area index
     * @param summariedField
     *            the field to summarize
     * @param groupField
     *            the group field to summarize
     * @param summaryOperation
     *            the summary operation to apply to the field
     */
    public void setHighField(int globalAreaIndex, Field summariedField, Field groupField, int summaryOperation) {
        setFieldAt(HIGH_FIELD, globalAreaIndex, summariedField, groupField, summaryOperation);
    }

    /**
     * Returns the SummaryField that provides the open values to be
     * displayed on the chart.
     * 
     * @return the field
     */
    public SummaryField getOpenField() {
        return getDataField(OPEN_FIELD);
    }

    /**
     * Defines the summary field that provides the open values of the chart.
     * 
     * @param globalAreaIndex
     *            the global area index
     * @param summariedField
     *            the field to summarize
     * @param groupField
     *            the group field to summarize
     * @param summaryOperation
     *            the summary operation to apply to the field
     */
    public void setOpenField(int globalAreaIndex, Field summariedField, Field groupField, int summaryOperation) {
        setFieldAt(OPEN_FIELD, globalAreaIndex, summariedField, groupField, summaryOperation);
    }

    /**
     * Returns the SummaryField that provides the close values to be
     * displayed on the chart.
     * 
     * @return the field
     */
    public SummaryField getCloseField() {
        return getDataField(CLOSE_FIELD);
    }

    /**
     * Defines the summary field that provides the close values of the chart.
     * 
     * @param globalAreaIndex
     *            the global area index
     * @param summariedField
     *            the field to summarize
     * @param groupField
     *            the group field to summarize
     * @param summaryOperation
     *            the summary operation to apply to the field
     */
    public void setCloseField(int globalAreaIndex, Field summariedField, Field groupField, int summaryOperation) {
        setFieldAt(CLOSE_FIELD, globalAreaIndex, summariedField, groupField, summaryOperation);
    }

    /**
     * Unlike the Gantt version, every slot is created with the last flag false. Setting a slot
     * replaces the previous field and refreshes references.
     */
    private void setFieldAt(int position, int globalAreaIndex, Field summariedField, Field groupField,
            int summaryOperation) {

        SummaryField summaryField = null;

        summaryField = ChartUtils.createSummaryField(this, globalAreaIndex, summariedField, groupField, summaryOperation, false);

        ChartUtils.initSummaryField(this, summaryField, getSumState());
        // Always null in this class, so stock fields are ungrouped.
        summaryField.setGroup(getCategoryGroup());
        this.fields[position] = summaryField;
        updateReferences();
    }

    protected SummaryField getDataField(int idx) {
        return this.fields[idx];
    }

    /**
     * Low and high are always required, and the messages reuse the Start and End wording. Open and
     * close are required only for STOCK_HIGH_LOW_OPEN_CLOSE. The style must not be null, because
     * style.equals is called on it.
     */
    public String verify(ChartStyle style) {
        StringBuffer retVal = new StringBuffer();
        if (getDataField(LOW_FIELD) == null) {
            retVal.append("Start field is null. ");
        }
        if (getDataField(HIGH_FIELD) == null) {
            retVal.append("End field is null. ");
        }
        if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
            if (getDataField(OPEN_FIELD) == null) {
                retVal.append("Open field is null. ");
            }
            if (getDataField(CLOSE_FIELD) == null) {
                retVal.append("Close field is null. ");
            }
        }
        return retVal.toString();
    }

    public void updateReferences() {
        chart.updateReferences();
    }

    @Override
    void loadFromXml(NodeList children) {
        DatasetUtils.readDataFields(children, this, chart);
    }

    @Override
    protected String getName() {
        return "StockForAllRecordsDataset";
    }

    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class StockGrandTotalsLabelProvider implements LabelProvider {

        /**
         * Only label type 0 has text; other types give an empty string.
         */
        public String getLabel(int labelType) {
            String retVal = "";
            switch (labelType) {
                case 0:
                    retVal = ChartUtils.getMsg("ShowingGrandTotals", getChart().getLocalizationResources());
                    break;
                default:
                    break;
            }
            return retVal;
        }

        public String getLabel(int labelType, String categoryAxisName, String dataAxisFormula, String dataAxisName,
                String graphicRotatedName) {
            return getLabel(labelType);
        }
    }

}
