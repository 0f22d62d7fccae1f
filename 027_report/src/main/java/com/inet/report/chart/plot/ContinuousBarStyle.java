package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * The style of continuous bars.
 *
 */
public class ContinuousBarStyle extends ContinuousStyleBase {

    /**
     * Creates number chart.
     */
    public static final ContinuousBarStyle BAR_NUMBER = new ContinuousBarStyle( "ContinuousBarStyle.BAR_NUMBER" );

    /**
     * Creates date chart.
     */
    public static final ContinuousBarStyle BAR_DATE = new ContinuousBarStyle( "ContinuousBarStyle.BAR_DATE" );

    /**
     * @param name the name of the style
     */
    private ContinuousBarStyle( String name ) {
        super( name );
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {
        // Both the base check and the name must match, so a bar style is never equal to a line
        // style that shares its base class.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof ContinuousBarStyle ) ) {
            return false;
        }
        ContinuousBarStyle other = (ContinuousBarStyle)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }
        return true;
    }

    /**
     * Creates default plot.
     *
     * @return {@link ContinuousBarPlot}
     */
    public AbstractPlot getDefaultPlot() {
        // Each call builds a new plot bound to this style.
        return new ContinuousBarPlot( this );
    }

    /**
     * @param ext The extension data.
     * @return the list of allowed datasets - <code>Forallrecords</code>, <code>Foreachrecord</code>,
     *         <code>OneGroup</code> and <code>TwoGroups</code> datasets.
     */
    public List getAllowedDatasets( ChartExtended ext ) {
        // A new list on each call, in a fixed order, so callers may change it freely.
        List datasets = new ArrayList( 4 );
        datasets.add( new ForAllRecordsDataset( ext ) );
        datasets.add( new ForEachRecordDataset( ext ) );
        datasets.add( new OneGroupDataset( ext ) );
        datasets.add( new TwoGroupsDataset( ext ) );
        return datasets;
    }

}
