package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Class defines static fields for stock chart styles. Each plot object has a
 * member style that is set from one of static fields of this class.
 */
public class StockStyle extends ChartStyle
{

    /**
     * A stock-style chart, that has for each category ( time in case of
     * candle-stick and ohlc ) only high and low values.
     */
    public static final StockStyle STOCK_HIGH_LOW            = new StockStyle( "StockStyle.STOCK_HIGH_LOW" ); //$NON-NLS-1$

    /**
     * A stock-style chart, that has for each category ( time in case of
     * candle-stick and ohlc ) high, low, open and close values.
     */
    public static final StockStyle STOCK_HIGH_LOW_OPEN_CLOSE = new StockStyle( "StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE" ); //$NON-NLS-1$

    /**
     * The constructor is private, so STOCK_HIGH_LOW and STOCK_HIGH_LOW_OPEN_CLOSE are the only
     * instances.
     */
    private StockStyle( String name )
    {
        super( name );
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object obj )
    {
        // Equal only if the superclass check passes, the other object is a StockStyle and both
        // names match.
        if( !super.equals( obj ) )
        {
            return false;
        }

        if( !( obj instanceof StockStyle ) )
        {
            return false;
        }

        StockStyle other = (StockStyle)obj;
        if( !( this.toString().equals( other.toString() ) ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public AbstractPlot getDefaultPlot()
    {
        // Each call returns a new plot that carries this style.
        return new StockPlot( this );
    }

    /**
     * {@inheritDoc}
     */
    public List getAllowedDatasets( ChartExtended chart )
    {
        // Builds new dataset instances bound to the given chart on every call. The order is all
        // records, each record, one group.
        List allowedDatasets = new ArrayList( 3 );
        allowedDatasets.add( new StockForAllRecordsDataset( chart ) );
        allowedDatasets.add( new StockForEachRecordDataset( chart ) );
        allowedDatasets.add( new StockOneGroupDataset( chart ) );
        return allowedDatasets;
    }
}
