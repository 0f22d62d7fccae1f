package com.inet.report.chart.plot;

import com.inet.report.Chart2;

import java.io.Serializable;
import java.util.List;

/**
 * A style is identified by its name alone. toString, hashCode, the subclass equals and the XML
 * attribute all use it.
 */
public abstract class ChartStyle implements Serializable {
    private final String name;

    /**
     * The ChartStyle represents the different ChartStyles of a chart
     *
     * @param name the name of the ChartStyle
     */
    protected ChartStyle(String name) {
        this.name = name;
    }

    /**
     * The name of the ChartStyle
     *
     * @return the name of the ChartStyle
     */
    public String toString() {
        return this.name;
    }

    /**
     * Returns <code>true</code> if the given object is a <code>ChartStyle</code>;
     * subclasses refine the comparison.
     *
     * @param obj the object to compare
     * @return <code>true</code> if the given object is a <code>ChartStyle</code>
     */
    public boolean equals(Object obj) {
        // For any ChartStyle this base check returns true. Subclasses add a name comparison so
        // that equality agrees with the name-based hashCode.
        if (this == obj)
            return true;

        if (!(obj instanceof ChartStyle))
            return false;

        return true;
    }

    /**
     * Get the hash code of the name of this <code>ChartStyle</code>
     *
     * @return the hash code of the name of this <code>ChartStyle</code>
     */
    public int hashCode() {
        return this.name.hashCode();
    }

    /**
     * Return the default plot instance for this style
     *
     * @return the default plot instance
     */
    public abstract AbstractPlot getDefaultPlot();

    /**
     * Returns the list of allowed datasets
     *
     * @param chart The chart is needed to allow the creation of the required dataset.
     * @return the list of allowed datasets
     */
    public abstract List getAllowedDatasets(Chart2 chart);

    /**
     * For BAR2D this gives style="BarStyle.BAR2D" followed by a space, which lets further
     * attributes be appended directly. The capacity is only a starting size, and the builder grows
     * as needed.
     */
    StringBuilder getXMLAttributes() {
        StringBuilder buffer = new StringBuilder("style".length() + toString().length()
                + 2);
        buffer.append("style");
        buffer.append('=');
        buffer.append('"');
        buffer.append(this.toString());
        buffer.append('"');
        buffer.append(' ');
        return buffer;
    }
}
