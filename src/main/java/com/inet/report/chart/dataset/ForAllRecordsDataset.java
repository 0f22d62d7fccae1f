package com.inet.report.chart.dataset;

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
 * Instances of this class are contains data of the following form to represent
 * in chart:
 * <P>
 * <TABLE CELLPADDING='1' CELLSPACING='1'>
 * <TR>
 * <TD ALIGN='CENTER'>ABC Foods Min</TD>
 * <TD ALIGN='CENTER'>ABC Foods Max</TD>
 * <TD ALIGN='CENTER'>XYZ Bakery Min</TD>
 * <TD ALIGN='CENTER'>XYZ Bakery Max</TD>
 * </TR>
 * <TR>
 * <TD BGCOLOR='BLUE'>1</TD>
 * <TD BGCOLOR='BLUE'>2</TD>
 * <TD BGCOLOR='BLUE'>3</TD>
 * <TD BGCOLOR='BLUE'>4</TD>
 * </TR>
 * <TR>
 * <TD BGCOLOR='HOT'>[summary 1 for 1st group]</TD>
 * <TD BGCOLOR='HOT'>[summary 2 for 1st group]</TD>
 * <TD BGCOLOR='HOT'>[summary 1 for 2nd group]</TD>
 * <TD BGCOLOR='HOT'>[summary 2 for 2nd group]</TD>
 * </TR>
 * </TABLE> </P>
 *
 *
 */
public class ForAllRecordsDataset extends AbstractDataset implements StandardDataset,
                                                             PieDataset {

    private final Chart2 chart;

    private ArrayList<SummaryField> dataFields;

    /**
     * The provider reads the chart only when getLabel is called, never while this field is
     * initialised.
     */
    private LabelProvider provider = new ForAllRecordsLabelProvider();

    private class ForAllRecordsLabelProvider implements LabelProvider {

        @Override
        public String getLabel(int code) {
            // Only code 0 has a label, the localized grand-totals text. Every other code gives an
            // empty string.
            switch(code) {
                case 0:
                    return ChartUtils.getMsg("ShowingGrandTotals", getChart().getLocalizationResources());
                default:
                    return "";
            }
        }

        public String getLabel(int code, String xTitle, String yTitle, String zTitle, String serieName) {
            // The titles and series name are ignored.
            return getLabel(code);
        }
    }

    /**
     * Creates the new instance of ForAllRecordsDataset.
     *
     * @param chart the chart for which creates dataset.
     * @exception IllegalArgumentException if <code>chart == null</code>.
     */
    public ForAllRecordsDataset(Chart2 chart) {
        if (chart == null) {
            throw ChartUtils.createNullParameterException("chart");
        }
        this.chart = chart;
        dataFields = new ArrayList<SummaryField>();
    }

    /**
     * Returns the chart for which this dataset was created.
     *
     * @return The chart.
     */
    @Override
    public Chart2 getChart() {
        return chart;
    }

    /**
     * Every add or remove refreshes the chart's references. ArrayList.add always returns true, so
     * res is always true.
     */
    public boolean addDataField(int summaryType, Field field, Field correlateField, int percentOfType) {
        SummaryField sum = ChartUtils.createChartSummaryField(this, summaryType, field, correlateField, percentOfType, false);
        ChartUtils.initializeDefaultProperties(this, sum);
        boolean res = dataFields.add(sum);
        updateReferences();
        return res;
    }

    public SummaryField getDataField(int index) {
        // An out-of-range index throws IndexOutOfBoundsException.
        return dataFields.get(index);
    }

    @Override
    public SummaryField getDataField(String name) {
        if (name == null) {
            throw ChartUtils.createNullParameterException("name");
        }
        // Returns the first field with that name. Fields with a null name never match, and a null
        // argument throws.
        for(int a = 0; a < getDataFieldsCount(); a++) {
            if (getDataField(a).getName() != null && getDataField(a).getName().equals(name)) {
                return getDataField(a);
            }
        }
        return null;
    }

    @Override
    public List getDataFields() {
        // This is the live list, so changes made through it skip updateReferences.
        return dataFields;
    }

    public void removeDataField(int index) {
        this.dataFields.remove(index);
        updateReferences();
    }

    public void removeAllDataFields() {
        // remove from the end so that no index is skipped
        for(int a = getDataFieldsCount() - 1; a >= 0; a--) {
            // Each removal refreshes references, so n fields cause n refreshes.
            removeDataField(a);
        }
    }

    public int getDataFieldsCount() {
        return dataFields.size();
    }

    /**
     * Returns the category group. This dataset has no category group.
     *
     * @return always <code>null</code>.
     */
    protected Group getCategoryGroup() {
        return null;
    }

    @Override
    public String verify(ChartStyle style) {
        StringBuilder errorMessage = new StringBuilder();
        // An empty string means the dataset is valid. The style is not used.
        if (dataFields.isEmpty()) {
            errorMessage.append("Data fields list is empty. ");
        }
        return errorMessage.toString();
    }

    @Override
    public void updateReferences() {
        chart.updateReferences();
    }

    @Override
    void readProperties(NodeList nl) {
        DatasetUtilities.readProperties(nl, this, chart);
    }
    @Override
    protected String getName() {
        // Must match the name DatasetUtilities.getDataset checks, or saved charts cannot be read
        // back.
        return "ForAllRecordsDataset";
    }

    @Override
    public LabelProvider getLabelProvider() {
        return provider;
    }

}
