package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;

/**
 * Dataset for stock plots. This dataset type produce a StockDataItem for each
 * record.
 */
@PublicApi
public class StockForEachRecordDataset extends StockForAllRecordsDataset {

    /**
     * Shadows the parent's provider so getLabelProvider returns the per-record text instead of the
     * grand-totals text.
     */
    private LabelProvider labelProvider;

    /**
     * Constructor.
     *
     * @param chart - chart with which this dataset is associated
     */
    public StockForEachRecordDataset(Chart2 chart) {
        super(chart);
        // Assigned after super(chart), so it is null while the parent constructor runs.
        labelProvider = new StockLabelProvider();
    }

    /**
     * Returns xml tag name
     */
    @Override
    protected String getName() {
        return "StockForEachRecordDataset"; //$NON-NLS-1$	
    }

    /**
     * Returns label provider that can generate dataset description.
     *
     * @return label provider
     */
    @Override
    public LabelProvider getLabelProvider() {
        return labelProvider;
    }

    private class StockLabelProvider implements LabelProvider {

        /**
         * Generates dataset description default text.
         *
         * @see LabelProvider#getLabel
         */
        @Override
        public String getLabel(int lang) {
            // Only label kind 0 is localized; all other kinds return an empty string.
            switch (lang) {
                case 0:
                    return ChartUtils.getLocalizedText("StockChart", getChart().getLocalizationResources()); //$NON-NLS-1$		
                default:
                    return ""; //$NON-NLS-1$
            }
        }
    }
}
