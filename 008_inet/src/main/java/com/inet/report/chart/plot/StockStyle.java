/*
 * Defines the fixed set of display styles for stock charts as two shared constants, each built
 * from its own name string. Each style creates a StockPlot bound to itself as its default plot and
 * offers three stock dataset kinds for a chart. Deserialization maps a read instance back onto the
 * constant it equals.
 */
package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * The display styles for 'Stock' charts.
 *
 */
public class StockStyle extends ChartStyle {

    /**
     * Stock chart with high and low values.
     */
    public static final StockStyle STOCK_HIGH_LOW = new StockStyle( "StockStyle.STOCK_HIGH_LOW" ); //$NON-NLS-1$

    /**
     * Stock chart with all (high, low, open, and close) values.
     */
    public static final StockStyle STOCK_HIGH_LOW_OPEN_CLOSE = new StockStyle( "StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE" ); //$NON-NLS-1$

    /**
     * Private, so the two constants are the only instances; the name string goes to ChartStyle.
     */
    private StockStyle( final String style ) {
        super( style );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( final Object obj ) {
        // Equal only if the base check passes, the other object is a StockStyle, and both toString
        // results match.
        final boolean equal = super.equals( obj );
        if( !equal ) {
            return false;
        }
        if( !( obj instanceof StockStyle ) ) {
            return false;
        }
        final StockStyle other = (StockStyle)obj;
        if( !this.toString().equals( other.toString() ) ) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        // The new plot keeps this style as its display style.
        return new StockPlot( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getAllowedDatasets( Chart2 chart ) {
        // Each call builds new dataset objects for the given chart, so callers get a list they can
        // change freely.
        List list = new ArrayList( 3 );
        list.add( new StockForAllRecordsDataset( chart ) );
        list.add( new StockForEachRecordDataset( chart ) );
        list.add( new StockOneGroupDataset( chart ) );
        return list;
    }

    /**
     * Replaces a deserialized copy with the matching constant, so code that compares styles with
     * == still works after serialization.
     */
    private Object readResolve() throws ObjectStreamException {
        StockStyle style = null;
        if( equals( StockStyle.STOCK_HIGH_LOW ) ) {
            style = StockStyle.STOCK_HIGH_LOW;
        } else if( equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) ) {
            style = StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE;
        }
        return style;
    }
}
