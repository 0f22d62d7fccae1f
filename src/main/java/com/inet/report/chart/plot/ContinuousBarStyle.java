/*
 * Defines the two bar styles for plots with a continuous X axis and links each one to a
 * ContinuousBarPlot through getDefaultPlot. The private constructor means the only instances are
 * the two constants. readResolve maps deserialized copies back onto those constants, so equality
 * and style checks in the plot classes keep working after a round trip.
 */
package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the possible bar drawings. Both are drawn in a coordinate system with a continuous X-axis (number or date).
 */
public class ContinuousBarStyle extends ContinuousStyle {

    /**
     * Bar on number axis
     */
    public static final ContinuousBarStyle BAR_NUMBER =
            new ContinuousBarStyle("ContinuousBarStyle.BAR_NUMBER");

    /**
     * Bar on a date axis
     */
    public static final ContinuousBarStyle BAR_DATE =
            new ContinuousBarStyle("ContinuousBarStyle.BAR_DATE");

    /**
     * Initial capacity for the list in getAllowedDatasets, which adds exactly four datasets.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 4;

    private ContinuousBarStyle( String string ) {
        super( string );
    }

    @Override
    public boolean equals( Object o )
    {
        // The base class check must hold first; after that, only a bar style with the same
        // toString() counts as equal.
        if ( !super.equals( o ) ) {
            return false;
        }

        if ( !( o instanceof ContinuousBarStyle ) )
            return false;

        ContinuousBarStyle cest = (ContinuousBarStyle) o;

        // check same name
        if ( !toString().equals( cest.toString() ) ) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractPlot getDefaultPlot()
    {
        // BAR_DATE yields a plot with a ContinuousDateAxis as its group axis and BAR_NUMBER one
        // with a ContinuousNumberAxis, as chosen by getDefaultAxis.
        return new ContinuousBarPlot( this );
    }

    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        // New dataset objects are created on every call, each bound to the given chart.
        List list = new ArrayList( ALLOWED_DATASETS_NUMBER );
        list.add( new ForAllRecordsDataset( chart ) );
        list.add( new ForEachRecordDataset( chart ) );
        list.add( new OneGroupDataset( chart ) );
        list.add( new TwoGroupsDataset( chart ) );
        return list;
    }

    /**
     * Serialization hook that swaps the read object for BAR_DATE or BAR_NUMBER by equals, and
     * returns null when neither matches.
     */
    private Object readResolve() throws ObjectStreamException {
        ContinuousBarStyle cas = null;
        if (equals(BAR_DATE)) {
            cas = BAR_DATE;
        } else if (equals(BAR_NUMBER)) {
            cas = BAR_NUMBER;
        }
        return cas;
    }

}
