package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * The style of continuous line.
 *
 */
public class ContinuousLineStyle extends ContinuousStyleBase {

    /**
     * Creates number chart.
     */
    public static final ContinuousLineStyle LINE_NUMBER = new ContinuousLineStyle( "ContinuousLineStyle.LINE_NUMBER" );

    /**
     * Creates date chart.
     */
    public static final ContinuousLineStyle LINE_DATE = new ContinuousLineStyle( "ContinuousLineStyle.LINE_DATE" );


    /**
     * @param name the name of the style
     */
    private ContinuousLineStyle( String name ) {
        super( name );
    }



    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {
        // Equality needs the base check, the class and the same name.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof ContinuousLineStyle ) ) {
            return false;
        }
        ContinuousLineStyle other = (ContinuousLineStyle)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }

        return true;
    }

    /**
     * Creates default plot.
     *
     * @return {@link ContinuousLinePlot}
     */
    public AbstractPlot getDefaultPlot() {
        // Returns a new plot that uses this style.
        return new ContinuousLinePlot( this );
    }

    /**
     * @param ext The extension data.
     * @return the list of allowed datasets - <code>Forallrecords</code>, <code>Foreachrecord</code>,
     *         <code>OneGroup</code> and <code>TwoGroups</code> datasets.
     */
    public List getAllowedDatasets( ChartExtended ext ) {
        // Builds a new list each time, in a fixed order.
        List datasets = new ArrayList( 4 );
        datasets.add( new ForAllRecordsDataset( ext ) );
        datasets.add( new ForEachRecordDataset( ext ) );
        datasets.add( new OneGroupDataset( ext ) );
        datasets.add( new TwoGroupsDataset( ext ) );
        return datasets;
    }

}
