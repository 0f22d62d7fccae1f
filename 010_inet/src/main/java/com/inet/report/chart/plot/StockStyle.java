/*
 * Defines the two fixed stock plot styles as shared instances. The constructor is private, so this
 * class creates only these two. Equality is decided by ChartStyle.equals and then by matching
 * toString text. readResolve maps a deserialized copy back to the matching shared instance, so
 * identity comparisons keep working after serialization. getDefaultPlot creates a StockPlot bound
 * to the style, and getAllowedDatasets lists three stock dataset kinds.
 */
package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class extends {@link ChartStyle} providing styles for stock plot.
 *
 */
@PublicApi
public class StockStyle extends ChartStyle
{

    /**
     * High-low chart style.
     */
    public static final StockStyle STOCK_HIGH_LOW = new StockStyle( "StockStyle.STOCK_HIGH_LOW" );

    /**
     * High-low-open-close chart style.
     */
    public static final StockStyle STOCK_HIGH_LOW_OPEN_CLOSE = new StockStyle( "StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE" );


    /**
     * Private constructor to prevent direct creation of new styles.
     */
    private StockStyle( String styleName )
    {
        super( styleName );
    }

    /**
     * Check if two styles are the same.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !(obj instanceof StockStyle) )
        {
            return false;
        }
        StockStyle style = (StockStyle) obj;
        // Two StockStyle objects with the same toString text count as equal even when they are
        // different instances.
        if( !toString().equals( style.toString() ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot()
    {
        // Each call returns a new plot that uses this style.
        return new StockPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        // Each call builds new dataset instances bound to the given chart.
        List result = new ArrayList<>( 3 );
        result.add( new StockForAllRecordsDataset( chart ) );
        result.add( new StockForEachRecordDataset( chart ) );
        result.add( new StockOneGroupDataset( chart ) );
        return result;
    }

    /**
     * Pseudo-constructor for this class used by the serialization mechanism.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // If the deserialized style matches neither constant, null is returned.
        StockStyle result = null;
        if( equals( STOCK_HIGH_LOW ) )
        {
            result = STOCK_HIGH_LOW;
        }
        else if( equals( STOCK_HIGH_LOW_OPEN_CLOSE ) )
        {
            result = STOCK_HIGH_LOW_OPEN_CLOSE;
        }
        return result;
    }

}
