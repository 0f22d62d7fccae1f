package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;

import java.io.Serializable;
import java.util.List;

/**
 * Base class for chart styles
 */
public abstract class ChartStyle implements Serializable {

    private final String label;

    /**
     * Create a chart style with label
     * @param label String, the name of the style
     */
    protected ChartStyle(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Any two ChartStyle objects are equal at this level; subclasses must add their own type and
     * label check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ChartStyle == false) {
            return false;
        }
        return true;
    }

    /**
     * Create a default plot object for this style.
     * @return the plot object
     */
    public abstract AbstractPlot getDefaultPlot();

    /**
     * Gets an list with the allowed dataset.
     * @param chart the chart where this plot is used
     * @return the list of allowed dataset
     */
    public abstract List getAllowedDatasets(ChartExtended chart);

    /**
     * Builds the attribute text with a trailing space so further attributes can follow; for
     * AREA2D_STACKED it gives style="AreaStyle.AREA2D_STACKED" followed by a space.
     */
    final StringBuffer toAttributeString() {
        final String attributeName = "style";
        // The capacity estimate leaves out the quotes and trailing space, so the buffer may grow
        // once, which is harmless.
        StringBuffer buf = new StringBuffer(attributeName.length() + toString().length() + 2);
        buf.append(attributeName).append('=');
        buf.append('"').append(toString()).append('"').append(' ');
        return buf;
    }

}
