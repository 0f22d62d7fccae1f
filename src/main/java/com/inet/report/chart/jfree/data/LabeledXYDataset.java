package com.inet.report.chart.jfree.data;

import org.jfree.chart.axis.NumberTick;
import org.jfree.data.xy.XYSeriesCollection;

import java.util.ArrayList;
import java.util.List;

import org.jfree.ui.TextAnchor;

/**
 * Dataset extension for values with labels on the axis
 */
public class LabeledXYDataset extends XYSeriesCollection
{
    /**
     * if cumulated
     */
    private final boolean cumulative;

    /** List off ticks */
    private List ticks;

    /**
     * Constructor
     * 
     * @param cumulative <code>true</code> if the y-values are cumulated
     */
    public LabeledXYDataset( boolean cumulative )
    {
        super();

        this.cumulative = cumulative;

        // Ticks accumulate: each createTicks call appends to this list, and getTicks returns this
        // same list.
        ticks = new ArrayList();
    }

    /**
     * Creates a tick
     * 
     * @param value the label
     * @param angle angle, used as the tick position
     * @return generated tick
     */
    private static NumberTick createTick( String value, double angle )
    {
        // The angle is the tick value, both anchors are centered, and the rotation is 0.
        return new NumberTick( new Double( angle ), value, TextAnchor.CENTER, TextAnchor.CENTER, 0 );
    }

    /**
     * Returns the ticks
     * 
     * @return ticks
     */
    public List getTicks()
    {
        return ticks;
    }

    /**
     * {@inheritDoc}
     */
    public Number getY( int series, int item )
    {
        // Always a Double: a null y becomes 0, and values are stacked when the dataset is
        // cumulative.
        return new Double( getYValue( series, item ) );
    }

    /**
     * Returns the y-value of the item, or 0 if it is <code>null</code>.
     *
     * @param series the series index.
     * @param item the item index.
     * @return The y-value.
     */
    private double getRawY( int series, int item )
    {
        double result = 0;
        Number y = super.getY( series, item );
        if( y != null )
        {
            result = y.doubleValue();
        }
        return result;
    }

    /**
     * Returns the y-value for the series. If cumulative, the y-values of all
     * previous series whose item at the same index has the same x-value are
     * added.
     *
     * @param series the series index.
     * @param item the item index.
     * @return The y-value.
     */
    public double getYValue( int series, int item )
    {
        double result = 0.0;
        double y0;
        if( this.cumulative )
        {
            double x = super.getXValue( series, item );
            y0 = getRawY( series, item );
            // Stacks onto every earlier series whose item at the same index has the same x.
            // Example: y 2 in series 0 and y 3 in series 1, both at x 5, give 5 for series 1.
            for( int i = series - 1; i >= 0; i-- )
            {
                // Exact double comparison, so an x that differs only by rounding is not added.
                if( super.getXValue( i, item ) == x )
                {
                    y0 += getRawY( i, item );
                }
            }

            result = y0;
        }
        else
        {
            y0 = getRawY( series, item );
            result = y0;
        }

        return result;
    }

    /**
     * Creates one tick for each category, spread evenly over 360 degrees.
     * 
     * @param categories categories
     */
    public void createTicks( String[] categories )
    {
        if( categories == null )
        {
            throw new IllegalArgumentException( "Null 'names' argument." );
        }

        double angle, offset;

        // Each category gets an equal share of 360 degrees: 4 categories give ticks at 0, 90, 180
        // and 270. An empty array adds no ticks.
        offset = 360.0 / categories.length;
        angle = 0.0;

        for( int i = 0; i < categories.length; i++ )
        {
            ticks.add( createTick( categories[i], angle ) );

            angle += offset;
        }
    }
}
