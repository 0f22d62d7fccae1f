/*
 * Holds the summary fields of a Gantt chart in three fixed slots: start, end and progress. Each
 * setter funnels into setFieldAt. That method creates the field through ChartUtils, initialises it
 * with the state from getSumState (1 here, overridden in GanttOneGroupDataset), assigns a group
 * and then runs the owning chart's reference update. Lookups by index or name read the array
 * directly and tolerate empty slots. verify reports only a missing start or end field.
 */
package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.ChartUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * A GanttForEachRecordDataset object uses {@link SummaryField summary fields} 
 * provided by a {@link com.inet.report.Chart2 Chart} to populate a 
 * chart dataset.
 */
public class GanttForEachRecordDataset extends BaseChartDataset implements GanttDataset {
  
    private static final int SUM_STATE = 1;
  
    private Chart2 chart;
   
    /**
     * Indexed by START_FIELD, END_FIELD and PROGRESS_FIELD; each slot stays null until its setter
     * is called.
     */
    private final SummaryField fields[];
    
    private final LabelProvider labelProvider = new GanttLabelProvider();
    
    /**
     * Protected so subclasses can loop over every slot, as GanttOneGroupDataset does when applying
     * groups.
     */
    protected static final int FIELDS_COUNT = 3;
    private static final int START_FIELD = 0;
    private static final int END_FIELD = 1;
    private static final int PROGRESS_FIELD = 2;
    
    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this 
     *            {@code GanttForEachRecordDataset} instance will belong
     */
    public GanttForEachRecordDataset(Chart2 chart) {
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
     * Read by setFieldAt when initialising a new field; GanttOneGroupDataset overrides it to
     * return 2.
     */
    protected int getSumState() {
        return SUM_STATE;
    }
    
    /**
     * @see ForAllRecordsDataset#getCategoryGroup()
     */
    protected Group getCategoryGroup() {
      // No grouping at this level, so setFieldAt gives new fields a null group unless a subclass
      // overrides this method.
      return null;
  }
    
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ChartUtils.nullArgumentException("name");
        }
        // Checks slots in the order start, end, progress and returns the first name match; empty
        // slots and unnamed fields are skipped, and no match returns null.
        for (int i = 0; i < FIELDS_COUNT; ++i) {
            if (getDataField(i) != null && getDataField(i).getName() != null && getDataField(i).getName().equals(name)) {
                return getDataField(i);
            }
        }
        return null;
    }

    public List getDataFields() {
        // Arrays.asList gives a fixed-size list backed by the array. It always has three entries,
        // with null for unset slots, and later setter calls show through it.
        return Arrays.asList(fields);
    }
  
    public SummaryField getStartField() {
        return getDataField(START_FIELD);
    }

    public void setStartField(int globalAreaIndex, Field summariedField, Field associateField, int summaryOperation) {
        setFieldAt(START_FIELD, globalAreaIndex, summariedField, associateField, summaryOperation);
    }

    public SummaryField getEndField() {
        return getDataField(END_FIELD);
    }

    public void setEndField(int globalAreaIndex, Field summariedField, Field associateField, int summaryOperation) {
        setFieldAt(END_FIELD, globalAreaIndex, summariedField, associateField, summaryOperation);
    }

    public SummaryField getProgressField() {
        return getDataField(PROGRESS_FIELD);
    }

    public void setProgressField(int globalAreaIndex, Field summariedField, Field associateField, int summaryOperation) {
        setFieldAt(PROGRESS_FIELD, globalAreaIndex, summariedField, associateField, summaryOperation);
    }

    /**
     * Replaces whatever was in the slot. Start and end fields are created with the last flag true,
     * the progress field with false. The group is set to the current category group (the series
     * group on a two-groups dataset) so a replaced field keeps the dataset's grouping.
     */
    private void setFieldAt(int position, int globalAreaIndex, Field summariedField, Field associateField, int summaryOperation) {
        
        SummaryField summaryField = null;
        if (position == PROGRESS_FIELD) {
            summaryField = ChartUtils.createSummaryField(this, globalAreaIndex, summariedField, associateField, summaryOperation, false);
        } else {
            summaryField = ChartUtils.createSummaryField(this, globalAreaIndex, summariedField, associateField, summaryOperation, true);
        }
  
        // The state comes from getSumState, so the same setter yields state 1 here and 2 in the
        // grouped subclasses.
        ChartUtils.initSummaryField(this, summaryField, getSumState());
        // The instanceof test uses the runtime class, so on a two-groups dataset the series group
        // is used even when a category group is also set.
        summaryField.setGroup(this instanceof GanttTwoGroupsDataset ? ((GanttTwoGroupsDataset) this).getSeriesGroup() : getCategoryGroup());
        this.fields[position] = summaryField; 
        // The reference update runs after the slot is stored, so it sees the new field.
        updateReferences();
    }

    protected SummaryField getDataField(int idx) {
      // Indices outside 0 to 2 throw ArrayIndexOutOfBoundsException; unset slots return null.
      return this.fields[idx];
    }  
    
    public String verify(ChartStyle style) {
        StringBuffer retVal = new StringBuffer();
        // Progress is optional. With both start and end missing the result is "Start field is
        // null. End field is null. ", and it is an empty string when both are set.
        if (getDataField(START_FIELD) == null) {
          retVal.append("Start field is null. ");
        }
        if (getDataField(END_FIELD) == null) {
          retVal.append("End field is null. ");
        }
        return retVal.toString();
    }
    
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    public void updateReferences() {
        chart.updateReferences();
    }

    @Override
    void loadFromXml(NodeList children) {
        // Delegates to DatasetUtils.readDataFields with the owning chart; group elements are read
        // by the GanttOneGroupDataset override.
        DatasetUtils.readDataFields(children, this, chart);
    }


    @Override
    protected String getName() {
      return "GanttForEachRecordDataset";
    }
    
    private class GanttLabelProvider implements LabelProvider {
        
        public String getLabel(int labelType) {
            String retVal = "";
            // Only label type 0 yields text, the localized GanttChart message; every other type
            // gives an empty string.
            switch (labelType) {
            case 0:
                retVal = ChartUtils.getMsg("GanttChart", getChart().getLocalizationResources());
                break;
            default:
                break;
            }
            return retVal;
        }

        public String getLabel(int labelType, String categoryAxisName, String dataAxisFormula, String dataAxisName, String graphicRotatedName) {
            // Axis names and formula are ignored, so the result depends only on the label type.
            return getLabel(labelType);
        }
    }
}
