/*
 * Reuses the inherited x, y and size summary fields unchanged and differs from its parent only in
 * the name it reports and in a label provider built from those fields' names instead of a fixed
 * grand-totals message. The one-argument getLabel reads the current field names and passes them to
 * the five-argument form, which picks one by label type.
 */
package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.SummaryField;

/**
 * A dataset for xy styles. The dataset is used if all records should shown in the xy charts.
 * 
 */
@PublicApi
public class XYForEachRecordDataset extends XYForAllRecordsDataset
{
    /**
     * Label provider
     *
     */
    private class XYLabelProvider implements LabelProvider 
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type)
        {
            String grp1 = "";
            SummaryField x = getXField();
            if(x!=null)
            {
                grp1 = x.getName();
            }
            String sumfield = "";
            SummaryField y = getYField();
            if(y!=null)
            {
                sumfield = y.getName();
            }
            String size = "";
            if(getSizeField()!=null)
            {
                size = getSizeField().getName();
            }
            // The x name travels in the category slot and the size name in the second value slot;
            // series is always null here.
            return getLabel(type,grp1,null,sumfield,size);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getLabel(int type, String x, String series, String y, String size)
        {
            String xField = ChartHelper.emptyIfNull(x);
            String yField = ChartHelper.emptyIfNull(y);
            String sizeField = ChartHelper.emptyIfNull(size);
            
            // Type 0 has no case and falls through to an empty string; for example, type 2 with an
            // x field named "Sales" returns "Sales", while type 3 returns "".
            switch(type)
            {
                case 1:
                    return sizeField;
                case 2:
                    return xField;
                case 4:
                    return yField;
            }
            return "";
        }        
    }
    
    /**
     * This field hides the parent's provider field of the same name, so the getLabelProvider
     * override below is what makes this provider the one returned.
     */
    private LabelProvider labelProvider = new XYLabelProvider();
    
    /**
     * Creates an xy dataset without any grouping.
     * 
     * @param chart the chart to use
     */
    public XYForEachRecordDataset(Chart2 chart)
    {
        super(chart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getName()
    {
        return "XYForEachRecordDataset";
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
