package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * The style of gantt chart.
 *
 */
public class GanttStyle extends ChartStyle {

    /**
    * Creates gantt chart.
    */
    public static final GanttStyle GANTT = new GanttStyle( "GanttStyle.GANTT" );

    /**
     * @param name the name of the style
     */
    private GanttStyle( String name ) {
        // The constructor is private, so GANTT is the only instance.
        super( name );
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object o ) {
        // Needs the base check, the class and the same name.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof GanttStyle ) ) {
            return false;
        }
        GanttStyle other = (GanttStyle)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }
        return true;
    }

    /**
     * @see com.inet.report.chart.plot.ChartStyle#getDefaultPlot()
     */
    @Override
    public AbstractPlot getDefaultPlot() {
        // Each call returns a new plot bound to this style.
        return new GanttPlot( this );
    }

    /**
     * @param ext The extension data.
     * @return the list of allowed datasets - <code>Foreachrecord</code>,<code>OneGroup</code> and <code>TwoGroups</code> datasets.
     */
    public List getAllowedDatasets( ChartExtended ext ) {
        // Only the Gantt datasets are offered, in a fixed order, in a new list each call.
        List datasets = new ArrayList( 3 );
        datasets.add( new GanttForEachRecordDataset( ext ) );
        datasets.add( new GanttOneGroupDataset( ext ) );
        datasets.add( new GanttTwoGroupsDataset( ext ) );
        return datasets;
    }
}
