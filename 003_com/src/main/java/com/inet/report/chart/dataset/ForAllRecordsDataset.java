package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.ChartUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

/**
 * A ForAllRecordsDataset object uses {@link SummaryField summary fields} 
 * provided by a {@link com.inet.report.Chart2 Chart} to populate a 
 * chart dataset.
 */
public class ForAllRecordsDataset extends BaseChartDataset implements PieDataset, StandardDataset {
  
    /**
     * Sum state handed to every new summary field through getSumState(); subclasses override the
     * method rather than this constant, because a private static field is not overridden.
     */
    private static final int SUM_STATE = 0;
  
    private final Chart2 chart;
  
    private ArrayList<SummaryField> dataFields;
    
    /**
     * Not final and not overridden by field hiding: subclasses supply their own provider by
     * overriding getLabelProvider().
     */
    private LabelProvider labelProvider = new GrandTotalsLabelProvider();

    
    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this {@code ForAllRecordsDataset} instance 
     *            will belong
     */
    public ForAllRecordsDataset(Chart2 chart) {
        if (chart == null) {
            throw ChartUtils.nullArgumentException("chart");
        }
        this.chart = chart;
        this.dataFields = new ArrayList<SummaryField>();
    }


    public Chart2 getChart() {
        return this.chart;
    }

    /**
     * Builds the summary field, initialises it with this dataset's sum state, appends it and
     * refreshes the chart's references. Returns the result of ArrayList.add, which is always true,
     * so duplicates are accepted.
     */
    public boolean addDataField(int globalAreaIndex, Field summariedField, Field associateField, int summaryOperation) {
        SummaryField summaryField = ChartUtils.createSummaryField(this, globalAreaIndex, summariedField, associateField, summaryOperation, false);
        ChartUtils.initSummaryField(this, summaryField, getSumState());
        boolean added = dataFields.add(summaryField);
        updateReferences();
        return added;
    }

    public SummaryField getDataField(int idx) {
        return dataFields.get(idx);
    }

    /**
     * Linear search by name; fields whose name is null are skipped. Returns null when nothing
     * matches, and the first match when names repeat.
     */
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ChartUtils.nullArgumentException("name");
        }
        for (int i = 0; i < getDataFieldsCount(); ++i) {
            if (getDataField(i).getName() != null && getDataField(i).getName().equals(name)) {
                return getDataField(i);
            }
        }
        return null;
    }

    /**
     * Returns the live backing list, so changes made through it skip updateReferences().
     */
    public List getDataFields() {
        return this.dataFields;
    }

    public void removeDataField(int idx) {
        dataFields.remove(idx);
        updateReferences();
    }
    
    /**
     * Removes from the end backwards so earlier indexes stay valid. Each removal calls
     * updateReferences() once, so n fields cause n refreshes.
     */
    public void removeAllDataFields() {
        for (int i = getDataFieldsCount() - 1; i >= 0; i--) {
            removeDataField( i );
        }
    }

    /**
     * Returns the total number of {@link SummaryField summary fields}
     * managed by the {@code ForAllRecordsDataset} instance.
     * 
     * @return An int representing the {@link SummaryField summary field}
     *         count
     */
    public int getDataFieldsCount() {
        return dataFields.size();
    }


    /**
     * Returns the {@link com.inet.report.Group chart-category group} of this
     * dataset. This dataset has none.
     * 
     * @return The chart category group
     */
    protected Group getCategoryGroup() {
        // Grand totals have no category, so fields created here get no group.
        return null;
    }
    
    protected int getSumState() {
        return SUM_STATE;
    }

    /**
     * Returns an empty string when the dataset is usable, otherwise one or more problem sentences
     * each ending in a space.
     */
    public String verify(ChartStyle style) {
        StringBuffer retVal = new StringBuffer();
        if (dataFields.isEmpty()) {
            retVal.append("Data fields list is empty. "); 
        }
        return retVal.toString();
    }

    
    /** 
     * @see Chart2#updateReferences()
     */
    public void updateReferences() {
        chart.updateReferences();
    }

    
    @Override
    void loadFromXml(NodeList nodelist) {
    	DatasetUtils.readDataFields(nodelist, this, chart);
    }


    @Override
    protected String getName() {
      return "ForAllRecordsDataset";
    }
    
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }
    
    private class GrandTotalsLabelProvider implements LabelProvider {
        
        /**
         * Only label type 0 has text; every other type yields an empty string, never null.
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
        
        /**
         * The axis names are ignored because a grand-totals label does not depend on them.
         */
        public String getLabel(int labelType, String categoryAxisName, String dataAxisFormula, String dataAxisName, String graphicRotatedName) {
            return getLabel(labelType);
        }
    }

}
