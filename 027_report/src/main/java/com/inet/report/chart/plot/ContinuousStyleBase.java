/*
 * Abstract base for chart styles with a continuous default axis. Subclasses supply the default
 * plot and the allowed datasets, and getDefaultAxis picks a date or a number axis from the ending
 * of the style's toString().
 */
package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.chart.axis.ChartAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import java.util.List;

abstract class ContinuousStyleBase extends ChartStyle
{

    protected ContinuousStyleBase( String name )
    {
        super( name );
    }

    /**
     * {@inheritDoc}
     */
    public ChartAxis getDefaultAxis()
    {
        if( toString().endsWith( "_DATE" ) ) //$NON-NLS-1$
        {
            return new ContinuousDateAxis();
        }
        if( toString().endsWith( "_NUMBER" ) ) //$NON-NLS-1$
        {
            return new ContinuousNumberAxis();
        }
        // Any other ending yields no axis, so callers must handle null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public abstract AbstractPlot getDefaultPlot();

    /**
     * {@inheritDoc}
     */
    public abstract List getAllowedDatasets( ChartExtended chart );
}
