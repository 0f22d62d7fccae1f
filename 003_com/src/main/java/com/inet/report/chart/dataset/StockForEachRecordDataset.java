package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;

/**
 * A StockForEachRecordDataset object uses summary fields provided by a
 * {@link com.inet.report.Chart2 Chart} to populate a chart dataset. The
 * difference between the StockForAllRecordsDataset and
 * StockForEachRecordDataset is that the former enables summary information
 * about all records, whereas the latter enables summary information about each
 * of the records.
 */
public class StockForEachRecordDataset extends StockForAllRecordsDataset {

    /**
     * Per-record sum state, returned by the getSumState() override; the private constant alone
     * would not affect the inherited setters.
     */
    private static final int SUM_STATE = 1;

    /**
     * Hides the superclass provider; only reachable through the getLabelProvider() override below.
     */
    private LabelProvider labelProvider = new StockLabelProvider();

    /**
     * Creates a new instance with {@code chart} specified as its owner.
     * 
     * @param chart
     *            The {@code Chart} to which this {@code StockForEachRecordDataset}
     *            instance belongs
     */
    public StockForEachRecordDataset(Chart2 chart) {
        super(chart);
    }

    @Override
    protected int getSumState() {
        return SUM_STATE;
    }

    @Override
    protected String getName() {
        return "StockForEachRecordDataset";
    }

    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class StockLabelProvider implements LabelProvider {

        /**
         * Label type 0 gives the localised stock chart title; other types give an empty string.
         */
        public String getLabel(int labelType) {
            String retVal = "";
            switch (labelType) {
                case 0:
                    retVal = ChartUtils.getMsg("StockChart", getChart().getLocalizationResources());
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
