package com.inet.report.chart.jfree.data;

import org.jfree.data.xy.XYSeries;

/**
 * Series for a bubble chart
 * 
 */
public class BubbleSeries extends XYSeries
{
    /**
     * Constructor
     *
     * @param c the series key (<code>null</code> not permitted).
     */
    public BubbleSeries( Comparable c )
    {
        // Key, auto-sort by x, and duplicate x values allowed, in the order of the XYSeries
        // constructor.
        super( c, true, true );
    }

    /**
     * Adds a value to the series at the given x,y and z - values.
     *
     * @param x the x-value.
     * @param y the y-value.
     * @param z the z-value.
     */
    public void addZValue( double x, double y, double z )
    {
        addZValue( new Double( x ), new Double( y ), new Double( z ), true );
    }

    /**
     * Adds a data item to the series.
     *
     * @param x the x-value (<code>null</code> not permitted).
     * @param y the y-value (<code>null</code> permitted).
     * @param z the z value (<code>null</code> permitted).
     */
    public void addZValue( Number x, Number y, Number z )
    {
        addZValue( x, y, z, true );
    }

    /**
     * Adds a z value to the series and, if requested, sends a
     * {@link SeriesChangeEvent} to all registered listeners.
     *
     * @param x the x-value (<code>null</code> not permitted).
     * @param y the y-value (<code>null</code> permitted).
     * @param z the z-value (<code>null</code> permitted);
     * @param notify forwarded to the superclass.
     */
    public void addZValue( Number x, Number y, Number z, boolean notify )
    {

        // Checked here so that a null x fails before a ZDataItem is built.
        if( x == null )
        {
            throw new IllegalArgumentException( "Null 'x' argument." );
        }

        // Items are stored as ZDataItem so that BubbleDataset.getZ can cast them and read z.
        add( new ZDataItem( x, y, z ), notify );
    }
}
