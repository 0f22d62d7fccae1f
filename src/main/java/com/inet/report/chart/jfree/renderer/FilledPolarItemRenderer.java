/*
 * Polar-plot renderer whose fill setting can be forced on or off for every series at once.
 */
package com.inet.report.chart.jfree.renderer;

import org.jfree.chart.renderer.DefaultPolarItemRenderer;

public class FilledPolarItemRenderer extends DefaultPolarItemRenderer {

    private Boolean seriesFilled = new Boolean(false);

    public void setSeriesFilled(Boolean seriesFilled) {
        this.seriesFilled = seriesFilled;
    }

    @Override
    public boolean isSeriesFilled(int series) {
        // Null defers to the superclass per-series setting.
        if (seriesFilled != null) {
            return seriesFilled.booleanValue();
        }
        return super.isSeriesFilled(series);
    }
}
