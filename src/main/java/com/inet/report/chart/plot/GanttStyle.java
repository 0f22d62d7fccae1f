package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a specialized type-safe enumeration, which contains constants for gantt plots.
 */
public class GanttStyle
    extends ChartStyle
{

    /**
     * Capacity hint matching the three datasets added in getAllowedDatasets.
     */
    private static final int ALLOWED_DATASETS_NUMBER = 3;

    /**
     * The Gantt style.
     */
    public static final GanttStyle GANTT = new GanttStyle( "GanttStyle.GANTT" );


    /**
     * Private constructor for the ChartStyle.
     * 
     * @param id the id of the ChartStyle.
     */
    private GanttStyle( String id )
    {
        // Private, so GANTT is the only instance created in code; readResolve keeps
        // deserialization to that instance.
        super( id );
    }


    @Override
    public boolean equals( Object obj )
    {
        // Two styles are equal only if the superclass agrees, both are GanttStyle, and their id
        // strings match.
        if( !super.equals( obj ) )
        {
            return false;
        }

        if( !( obj instanceof GanttStyle ) )
        {
            return false;
        }
        GanttStyle gs = (GanttStyle)obj;
        if( !toString().equals( gs.toString() ) )
        {
            return false;
        }
        return true;
    }


    /**
     * Returns a default GanttPlot for this GanttStyle.
     * 
     * @return a default GanttPlot for this GanttStyle.
     */
    @Override
    public AbstractPlot getDefaultPlot()
    {
        // Each call returns a new plot tied to this style.
        return new GanttPlot( this );
    }


    /**
     * Creates and returns an <code>ArrayList</code> which contains all allowed <code>Dataset</code>s for this
     * <code>GanttStyle</code>.
     * 
     * @param chart the <code>Chart2</code> object
     * @return the list of allowed <code>Dataset</code>s.
     */
    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        // A new list is built on each call, so callers may change it. The order is: per record,
        // one group, two groups.
        List datasets = new ArrayList( ALLOWED_DATASETS_NUMBER );
        datasets.add( new GanttForEachRecordDataset( chart ) );
        datasets.add( new GanttOneGroupDataset( chart ) );
        datasets.add( new GanttTwoGroupsDataset( chart ) );
        return datasets;
    }


    /**
     * Returns the preset instance of the ChartStyle.
     * 
     * @return the preset instance of the ChartStyle.
     * @throws ObjectStreamException cause overwritten singleton
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        GanttStyle dds = null;
        // Maps a deserialized copy back to the GANTT constant so identity checks keep working. Any
        // other id resolves to null.
        if( equals( GANTT ) )
        {
            dds = GANTT;
        }
        return dds;
    }

}
