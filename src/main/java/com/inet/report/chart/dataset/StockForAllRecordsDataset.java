/*
 * Holds the four summary fields of a stock chart in one fixed array slot per role (low, high,
 * open, close) and exposes them through paired getters and setters. Every setter goes through
 * setDataField, which creates the summary field, gives it the category group and then asks the
 * chart to refresh its references. verify collects the missing fields into one message string. The
 * inner label provider supplies a localized text for label type 0 only.
 */
package com.inet.report.chart.dataset;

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
 * Dataset for the stock chart. This dataset has four summary fields: the low, high,
 * open and close field. This dataset has no groups.
 * 
 */
public class StockForAllRecordsDataset extends AbstractDataset implements StockDataset {

    /**
     * Owning chart, set once in the constructor and never null; used for reference updates,
     * reading and localized messages.
     */
    private Chart2 chart;
    /**
     * One slot per role, indexed by the *_FIELD constants; a slot stays null until its setter has
     * been called.
     */
    private final SummaryField[] dataFields;
    
    /**
     * Not final; StockForEachRecordDataset declares its own provider field and getLabelProvider,
     * so its labels come from that provider instead.
     */
    private LabelProvider provider = new StockForAllRecordsLabelProvider();
    
    /**
     * Number of data fields.
     */
    protected final static int FIELDS_COUNT = 4;

    /**
     * Slot indexes into dataFields; each must stay below FIELDS_COUNT.
     */
    private final static int LOW_FIELD = 0;
    private final static int HIGH_FIELD = 1;
    private final static int OPEN_FIELD = 2;
    private final static int CLOSE_FIELD = 3;

    /**
     * Constructor
     * 
     * @param chart the chart object
     */
    public StockForAllRecordsDataset( Chart2 chart ) {
        if (chart == null) {
            throw ChartUtils.createNullParameterException("chart"); //$NON-NLS-1$
        }

        this.chart = chart;
        dataFields = new SummaryField[FIELDS_COUNT];
    }

    /**
     * {@inheritDoc}
     */
    public Chart2 getChart() {
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getDataField( String name ) {
        if (name == null) {
            throw ChartUtils.createNullParameterException("name"); //$NON-NLS-1$            
        }

        // Linear scan of all four slots, skipping unset slots and fields without a name; the first
        // match wins, so if two roles share a name the lower index (low before high) is returned.
        for (int i = 0; i < FIELDS_COUNT; i++) {
            if (getDataField(i) != null && getDataField(i).getName() != null && getDataField(i).getName().equals(name)) {
                return getDataField(i);
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List getDataFields() {
        // Arrays.asList gives a fixed-size view over the array, so the list always has four
        // elements and unset roles appear as null entries.
        return Arrays.asList(dataFields);
    }

    /**
     * Returns the category group. If there is no category group defined, then this method
     * returns null.
     * 
     * @return a group or null
     */
    protected Group getCategoryGroup() {
        // Always null here, so setDataField leaves new fields without a group; a subclass
        // overriding it changes the group new fields receive.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getLowField() {
        return getDataField(LOW_FIELD);
    }

    /**
     * {@inheritDoc}
     */
    public void setLowField(int summaryType, Field field1, Field field2, int formattingStyle) {
        setDataField(LOW_FIELD, summaryType, field1, field2, formattingStyle);
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getHighField() {
        return getDataField(HIGH_FIELD);
    }

    /**
     * {@inheritDoc}
     */
    public void setHighField(int summaryType, Field field1, Field field2, int formattingStyle) {
        setDataField(HIGH_FIELD, summaryType, field1, field2, formattingStyle);
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getOpenField() {
        return getDataField(OPEN_FIELD);
    }

    /**
     * {@inheritDoc}
     */
    public void setOpenField(int summaryType, Field field1, Field field2, int formattingStyle) {
        setDataField(OPEN_FIELD, summaryType, field1, field2, formattingStyle);
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getCloseField() {
        return getDataField(CLOSE_FIELD);
    }

    /**
     * {@inheritDoc}
     */
    public void setCloseField(int summaryType, Field field1, Field field2, int formattingStyle) {
        setDataField(CLOSE_FIELD, summaryType, field1, field2, formattingStyle);
    }

    private void setDataField(int index, int summaryType,  Field field1, Field field2, int formattingStyle) {
        
        SummaryField sf;
        sf = ChartUtils.createChartSummaryField(this, summaryType,  field1, field2, formattingStyle, false);
        
        ChartUtils.initializeDefaultProperties(this, sf);
        // The group comes from getCategoryGroup, which is null in this class.
        sf.setGroup(getCategoryGroup());
        dataFields[index] = sf;
        // Replacing a slot discards the earlier field; the chart is then told to recompute what it
        // references.
        updateReferences();
    }

    /**
     * Returns the SummaryField at the given index.
     * 
     * @param index the index of the SummaryField to return
     * @return the SummaryField at the given index.
     */
    protected SummaryField getDataField( int index ) {
        return dataFields[index];
    }

    /**
     * {@inheritDoc}
     */
    public String verify( ChartStyle style) {
        // Low and high are always required, open and close only for the high-low-open-close style;
        // style must not be null since equals is called on it. An empty result means nothing is
        // missing, while with only low set under that style the result is "End field is null. Open
        // field is null. Close field is null. ".
        StringBuilder sb = new StringBuilder();
        if (getDataField(LOW_FIELD) == null) {
            sb.append("Start field is null. "); //$NON-NLS-1$
        }
        if (getDataField(HIGH_FIELD) == null) {
            sb.append("End field is null. "); //$NON-NLS-1$
        }
        if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
            if (getDataField(OPEN_FIELD) == null) {
                sb.append("Open field is null. "); //$NON-NLS-1$
            }
            if (getDataField(CLOSE_FIELD) == null) {
                sb.append("Close field is null. "); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public void updateReferences() {
        chart.updateReferences();
    }

    /**
     * See {@link AbstractDataset#readProperties(NodeList)}.
     */
    void readProperties(NodeList childNodes) {
        // Reading is delegated to DatasetUtilities together with this dataset and its chart.
        DatasetUtilities.readProperties(childNodes, this, chart);
    }

    protected String getName() {
        return "StockForAllRecordsDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    public LabelProvider getLabelProvider() {
        return provider;
    }
    
    private class StockForAllRecordsLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int type) {
            String result = ""; //$NON-NLS-1$
            switch (type) {
                // Only type 0 has text, the localized "ShowingGrandTotals" message; every other
                // type yields the empty string.
                case 0:
                    result = ChartUtils.getMsg("ShowingGrandTotals",
                                               getChart().getLocalizationResources());
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        public String getLabel( int type, String categoryName, String seriesName, String dataName, String labelField) {
            // The name arguments are ignored, so the label depends on the type alone.
            return getLabel( type);
        }
        
    }
}
