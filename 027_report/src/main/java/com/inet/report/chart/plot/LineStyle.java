package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * The style of line chart.
 * 
 */
public class LineStyle extends ChartStyle {

    /**
     * Creates line chart.
     */
    public static final LineStyle LINE              = new LineStyle( "LineStyle.LINE" );

    /**
     * Creates line chart.
     */
    public static final LineStyle LINE_STACKED      = new LineStyle( "LineStyle.LINE_STACKED" );

    /**
     * Creates line chart.
     */
    public static final LineStyle LINE_PERCENT      = new LineStyle( "LineStyle.LINE_PERCENT" );
    
    /**
     * Creates line chart.
     */
    public static final LineStyle LINE_MARKER   = new LineStyle( "LineStyle.LINE_MARKER" );
    
    /**
     * Creates line chart.
     */
    public static final LineStyle LINE_MARKER_STACKED       = new LineStyle( "LineStyle.LINE_MARKER_STACKED" );

    /**
     * Creates line chart.
     */
    public static final LineStyle LINE_MARKER_PERCENT       = new LineStyle( "LineStyle.LINE_MARKER_PERCENT" );
    
    /**
     * @param name the name of the style
     */
    private LineStyle( String name ) {
        // Private constructor: the six constants are the only instances.
        super( name );
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {
        // Equal only for another LineStyle with the same name that the base check also accepts.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof LineStyle ) ) {
            return false;
        }
        LineStyle other = (LineStyle)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }
        return true;
    }

    /**
     * @see com.inet.report.chart.plot.ChartStyle#getDefaultPlot()
     */
    public AbstractPlot getDefaultPlot() {
        // Returns a new plot bound to this style on each call.
        return new LinePlot( this );
    }

    /** 
     * @param ext The extension data.
     * @return the list of allowed datasets - <code>Forallrecords</code>, <code>Foreachrecord</code>, 
     *         <code>OneGroup</code> and <code>TwoGroups</code> datasets. 
     */
    public List getAllowedDatasets( ChartExtended ext ) {
        // A new list on each call, in a fixed order.
        List datasets = new ArrayList( 4 );
        datasets.add( new ForAllRecordsDataset( ext ) );
        datasets.add( new ForEachRecordDataset( ext ) );
        datasets.add( new OneGroupDataset( ext ) );
        datasets.add( new TwoGroupsDataset( ext ) );
        return datasets;
    }

}
