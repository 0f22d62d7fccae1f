package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.renderer.DefaultPolarItemRenderer;

/**
 * Polar renderer whose fill setting can be set for all series at once.
 */
public final class PolarRenderer extends DefaultPolarItemRenderer
{
    /**
     * The default false overrides every per-series setting. Set null to defer to the superclass
     * per series.
     */
    private Boolean seriesFilled = new Boolean( false );

    /**
     * Sets the filled attribute
     * @param b true if it should be filled, null to use the default behavior
     */
    public final void setSeriesFilled( Boolean b )
    {
        seriesFilled = b;
    }

    /**
     * Returns the fill setting if one is set, otherwise the default behavior.
     * @param series the series
     * @return true if the series should be filled otherwise false
     */
    public final boolean isSeriesFilled( int series )
    {
        return seriesFilled != null ? seriesFilled.booleanValue() : super.isSeriesFilled( series );
    }
}
