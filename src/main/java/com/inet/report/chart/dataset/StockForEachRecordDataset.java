/*
 * Stock-chart dataset that keeps all field handling, verification and reading of
 * StockForAllRecordsDataset and differs only in its type name and in the text its label provider
 * returns for label type 0.
 */
package com.inet.report.chart.dataset;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;

/**
 * Dataset for the stock chart. 
 * 
 */
public class StockForEachRecordDataset extends StockForAllRecordsDataset {

    /**
     * Shadows the parent's provider field; the getLabelProvider override below returns this
     * instance.
     */
    private LabelProvider provider = new StockForEachRecordLabelProvider();
    /**
     * Constructor
     * 
     * @param chart the chart object
     */
    public StockForEachRecordDataset( Chart2 chart ) {
        super(chart);
    }

    protected String getName() {
        return "StockForEachRecordDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    public LabelProvider getLabelProvider() {
        return provider;
    }
    
    /**
     * Labels-Provider for the StockForEachRecordDataset
     * 
     */
    private class StockForEachRecordLabelProvider implements LabelProvider {

        /**
         * {@inheritDoc}
         */
        public String getLabel( int type) {
            String result = ""; //$NON-NLS-1$
            switch (type) {
                case 0:
                    // Type 0 yields the localized "StockChart" message instead of the parent's
                    // grand-totals text; other types still yield the empty string.
                    result = ChartUtils.getMsg("StockChart",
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
            return getLabel( type);
        }
    }
}
