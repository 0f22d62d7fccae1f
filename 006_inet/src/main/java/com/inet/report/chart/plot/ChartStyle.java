package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Is the abstract class for various chart styles.
 *
 */
@PublicApi
public abstract class ChartStyle implements Serializable {

    /* instance variables: */

    private final String name;

    /**
     * @param name The name of this style that is also being serialized.
     */
    protected ChartStyle(String name) {
        // The name is the identity of the style: equals, hashCode and serialization all use only
        // this value.
        this.name = name;
    }

    /**
     * Returns the chart style name.
     *
     * @return The name.
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The returned name is what buildStyleAttribute writes, so it must be the text the style
        // parser reads back.
        return this.name;
    }

    /**
     * Returns true if the given ChartStyle object is equal to
     * this ChartStyle instance.
     *
     * @param obj The ChartStyle instance to compare with.
     * @return boolean True if obj is a ChartStyle and equal to this ChartStyle.
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChartStyle)) {
            return false;
        }
        // Equality depends only on the name, so two different subclasses with the same name
        // compare equal.
        return Objects.equals(name, ((ChartStyle)obj).name);
    }

    /**
     * Returns a default plot for a current ChartStyle instance.
     *
     * @return The plot.
     */
    public abstract AbstractPlot getDefaultPlot();

    /**
     * Returns a list of the dataset selections that are allowed for this chart style.
     *
     * @param chart The chart.
     * @return A list with the allowed group selections.
     */
    public abstract List getAllowedDatasets(Chart2 chart);

    /**
    * Returns the style written into a string.
    *
    * @return the style.
    */
    StringBuilder buildStyleAttribute() {
        // The capacity is only an estimate; StringBuilder grows as needed.
        StringBuilder buffer = new StringBuilder("style".length() + this.toString().length() + 2);
        buffer.append("style");
        buffer.append('=');
        buffer.append('"');
        buffer.append(this.toString());
        buffer.append('"');
        // The trailing space lets further attributes be appended right after, e.g. style="X"
        // followed by the next attribute.
        buffer.append(' ');
        return buffer;
    }

    /**
     * Returns a hash code for this ChartStyle.
     *
     * @return The hash code.
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Matches equals, which also depends only on the name; a null name throws here.
        return name.hashCode();
    }
}
