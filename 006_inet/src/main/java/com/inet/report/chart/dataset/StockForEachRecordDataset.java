package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;

/**
 * A dataset for stock styles. The dataset is used if all records should shown in the stock charts.
 * 
 */
@PublicApi
public class StockForEachRecordDataset extends StockForAllRecordsDataset
{
    /**
     * Label provider
     *
     */
    private class StockLabelProvider implements LabelProvider 
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type)
        {
            // Only type 0 gets a text, the localized "StockChart" message; other types yield an
            // empty string.
            switch(type)
            {
                case 0:
                    return ChartHelper.getMsg("StockChart",getChart().getLocalizationResources());
                default:
                    return "";
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type, String category, String series, String val1, String val2)
        {
            // The data arguments are ignored, so the label is the same for every type 0 request.
            return getLabel(type);
        }        
    }
       
    /**
     * Shadows the parent's private field; the getLabelProvider override below is what makes this
     * provider visible.
     */
    private LabelProvider labelProvider = new StockLabelProvider();

    /**
     * Creates a stock dataset without any grouping.
     * 
     * @param chart the chart to use
     */
    public StockForEachRecordDataset(Chart2 chart)
    {
        super(chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName()
    {
        return "StockForEachRecordDataset";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public LabelProvider getLabelProvider()
    {
        return labelProvider;
    }    
}
