package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.renderer.DefaultPolarItemRenderer;

public class SeriesFillPolarRenderer extends DefaultPolarItemRenderer {

    /**
     * Starts as false, so every series is unfilled until the override is changed; only null hands
     * the decision back to the per-series setting.
     */
    private Boolean filledOverride = new Boolean(false);

    public void setFilledOverride(Boolean filledOverride) {
        this.filledOverride = filledOverride;
    }

    /**
     * Returns the override value if one is set, otherwise the fill setting of the series.
     *
     * @param series the series index (zero-based).
     * @return <code>true</code> if the series is filled, and <code>false</code> otherwise.
     */
    @Override
    public boolean isSeriesFilled(int series) {
        // A non-null override applies to every series and ignores the per-series fill flag.
        return filledOverride != null ? filledOverride : super.isSeriesFilled(series);
    }

}
