package com.inet.report.chart.dataset;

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
 * Dataset for the gantt chart. This dataset has three summary fields. The start field,
 * end field and an optional field that shows the progress in percentage. This dataset has
 * no groups.
 * 
 */
public class GanttForEachRecordDataset extends AbstractDataset implements GanttDataset {

    /**
     * Set once in the constructor and never null, since the constructor rejects null.
     */
    private Chart2 chart;
    /**
     * Fixed slots indexed by START_FIELD, END_FIELD and PROGRESS_FIELD; an empty slot holds null.
     */
    private final SummaryField[] dataFields;
    
    private final LabelProvider provider = new GanttLabelProvider();
    
    /**
     * Number of data fields.
     */
    protected final static int FIELDS_COUNT = 3;

    private final static int START_FIELD = 0;
    private final static int END_FIELD = 1;
    private final static int PROGRESS_FIELD = 2;

    /**
     * Constructor
     * 
     * @param chart the chart object
     */
    public GanttForEachRecordDataset( Chart2 chart ) {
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
     * Returns the category group. If there is no category group defined, then this method
     * returns null.
     * 
     * @return a group or null
     */
    protected Group getCategoryGroup() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getDataField( String name ) {
        if (name == null) {
            throw ChartUtils.createNullParameterException("name"); //$NON-NLS-1$            
        }

        // Empty slots and fields without a name are skipped; if several fields share a name, the
        // lowest slot wins.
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
        // The list is backed by the array and has fixed size three, including null slots.
        return Arrays.asList(dataFields);
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getStartField() {
        return getDataField(START_FIELD);
    }

    /**
     * {@inheritDoc}
     */
    public void setStartField(int summaryType, Field field1, Field field2, int formattingStyle) {
        setDataField(START_FIELD, summaryType, field1, field2, formattingStyle);
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getEndField() {
        return getDataField(END_FIELD);
    }

    /**
     * {@inheritDoc}
     */
    public void setEndField(int summaryType, Field field1, Field field2, int formattingStyle) {
        setDataField(END_FIELD, summaryType, field1, field2, formattingStyle);
    }

    /**
     * {@inheritDoc}
     */
    public SummaryField getProgressField() {
        return getDataField(PROGRESS_FIELD);
    }

    /**
     * {@inheritDoc}
     */
    public void setProgressField(int summaryType, Field field1, Field field2, int formattingStyle) {
        setDataField(PROGRESS_FIELD, summaryType, field1, field2, formattingStyle);
    }

    /**
     * The progress field is created with false for the last flag and start and end with true, so
     * it is handled differently from the date fields.
     */
    private void setDataField(int index, int summaryType,  Field field1, Field field2, int formattingStyle) {
        
        SummaryField sf;
        if (index == PROGRESS_FIELD) {
            sf = ChartUtils.createChartSummaryField(this, summaryType,  field1, field2, formattingStyle, false);
        } else {
            sf = ChartUtils.createChartSummaryField(this, summaryType,  field1, field2, formattingStyle, true);
        }
        ChartUtils.initializeDefaultProperties(this, sf);
        // The new field takes the current category group, or the series group of a two-groups
        // dataset, so it matches fields that were already regrouped.
        sf.setGroup(this instanceof GanttTwoGroupsDataset ? ((GanttTwoGroupsDataset)this).getSeriesGroup() : getCategoryGroup());
        dataFields[index] = sf;
        // Called after the slot is filled so the chart sees the new field.
        updateReferences();
    }

    /**
     * Returns the SummaryField at the given index.
     * 
     * @param index the index of the SummaryField to return
     * @return the SummaryField at the given index.
     */
    protected SummaryField getDataField( int index ) {
        // Indexes outside 0 to 2 throw ArrayIndexOutOfBoundsException.
        return dataFields[index];
    }

    /**
     * {@inheritDoc}
     */
    public String verify( ChartStyle style) {
        // Start and end are required and progress is optional; an empty string means no problem
        // was found.
        StringBuilder sb = new StringBuilder();
        if (getDataField(START_FIELD) == null) {
            sb.append("Start field is null. "); //$NON-NLS-1$
        }
        if (getDataField(END_FIELD) == null) {
            sb.append("End field is null. "); //$NON-NLS-1$
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public LabelProvider getLabelProvider() {
        return provider;
    }

    /**
     * {@inheritDoc}
     */
    public void updateReferences() {
        // Changes are passed to the chart, which owns the reference bookkeeping.
        chart.updateReferences();
    }

    /**
     * See {@link AbstractDataset#readProperties(NodeList)}.
     */
    void readProperties(NodeList childNodes) {
        DatasetUtilities.readProperties(childNodes, this, chart);
    }

    protected String getName() {
        return "GanttForEachRecordDataset";
    }
    
    private class GanttLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int type, String categoryName, String seriesName, String dataName, String dataLabel) {
            return getLabel(type);
        }
        
        /**
         * {@inheritDoc}
         */
        public String getLabel( int type ) {
            // Only label type 0 gives text, the localized Gantt title; the other getLabel ignores
            // its name arguments.
            String result = ""; //$NON-NLS-1$
            switch (type) {
                case 0:
                    result = ChartUtils.getMsg("GanttChart", getChart().getLocalizationResources());
                    break;
                default:
                    break;
            }
            return result;
        }
        
    }
}
