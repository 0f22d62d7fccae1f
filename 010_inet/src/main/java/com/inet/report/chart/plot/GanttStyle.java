package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Style for the Gantt chart plot.
 */
@PublicApi
public class GanttStyle extends ChartStyle
{
    /**
     * The single style of this chart.
     */
    public static final GanttStyle GANTT = new GanttStyle( "GanttStyle.GANTT" );

    /**
     * The constructor.
     *
     * @param name The name of the style.
     */
    private GanttStyle( String name )
    {
        super( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object object )
    {
        // Equality is decided by the base class, then by type and then by the style name from
        // toString.
        if( !super.equals( object ) )
        {
            return false;
        }
        if( !( object instanceof GanttStyle ) )
        {
            return false;
        }
        GanttStyle other = (GanttStyle)object;

        if( !( toString().equals( other.toString() ) ) )
        {
            return false;
        }

        return true;
    }

    /**
     * The method creates the instance of the plot for this style. <br>
     * This plot will be used as the default plot of a new Chart object.
     *
     * @return the new plot
     */
    @Override
    public AbstractPlot getDefaultPlot()
    {
        return new GanttPlot( this );
    }

    /**
     * Gets the list of datasets that are compatible with this chart style.
     *
     * @param chart the chart the datasets are created for
     * @return a list of Dataset instances
     */
    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        // Every call returns new dataset instances bound to the given chart, in a fixed order.
        List ret = new ArrayList( 3 );
        ret.add( new GanttForEachRecordDataset( chart ) );
        ret.add( new GanttOneGroupDataset( chart ) );
        ret.add( new GanttTwoGroupsDataset( chart ) );

        return ret;
    }

    /**
     * Deserialisation maps a matching instance back to the GANTT constant so identity comparisons
     * keep working; anything else resolves to null.
     */
    private Object readResolve() throws ObjectStreamException
    {
        GanttStyle ret = null;

        if( this.equals( GANTT ) )
        {
            ret = GANTT;
        }

        return ret;
    }
}
