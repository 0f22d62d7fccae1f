package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * 	Style of the stock plot. 
 */
public class StockStyle extends ChartStyle
{
    /**
     * The count of possible dataset types.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 3;

    /**
     * Stock chart showing high and low values.
     */
    public static final StockStyle STOCK_HIGH_LOW = new StockStyle( "StockStyle.STOCK_HIGH_LOW" );

    /**
     * Stock chart showing high, low, open and close values.
     */
    public static final StockStyle STOCK_HIGH_LOW_OPEN_CLOSE = new StockStyle( "StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE" );

    /**
     * Private constructor, so the only instances are the two constants and whatever
     * deserialization creates. readResolve maps the latter back to the constants.
     */
    private StockStyle( String id )
    {
        super( id );
    }

    /**
     * Compares this chart type and the given object for equality.
     * 
     * @param obj Object to be compared with.
     * @return True, if the object is equal to this type. Otherwise, false.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality first depends on the superclass check, then on an identical id string, for
        // example "StockStyle.STOCK_HIGH_LOW".
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !( obj instanceof StockStyle ) )
        {
            return false;
        }
        StockStyle other = (StockStyle)obj;
        if( !toString().equals( other.toString() ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot()
    {
        return new StockPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        // Returns a new list on each call, with one fresh instance of each of the three stock
        // dataset types bound to the given chart.
        ArrayList sets = new ArrayList( ALLOWED_DATASETS_NUMBER );
        sets.add( new StockForAllRecordsDataset( chart ) );
        sets.add( new StockForEachRecordDataset( chart ) );
        sets.add( new StockOneGroupDataset( chart ) );
        return sets;
    }

    /**
     * Provides an alternative Object to be used instead of this object during de-serialization. This
     * method ensures the compare functionality between static members also after de-serialization.
     * 
     * @return The matching static StockStyle, that acts as a replacement for this object.
     * @throws ObjectStreamException Any of the usual Input/Output exceptions.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // A deserialized id that matches neither constant resolves to null.
        StockStyle t = null;
        if( equals( STOCK_HIGH_LOW ) )
        {
            t = STOCK_HIGH_LOW;
        }
        else if( equals( STOCK_HIGH_LOW_OPEN_CLOSE ) )
        {
            t = STOCK_HIGH_LOW_OPEN_CLOSE;
        }
        return t;
    }
}
