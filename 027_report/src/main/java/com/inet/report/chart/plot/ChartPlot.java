package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;

/**
 *
 * Common interface for all plot types
 *
 */
public interface ChartPlot extends Serializable {

    /**
     * set automatic the title axis of the subclasses states
     *
     * @param chart the chart which uses the plot
     */
    void refreshAutoTitles(ChartExtended chart);

    /**
     * save the properties
     *
     * @param pw a PrintWriter instance
     * @param indentLevel the indent value
     */
    void saveProperties(final PrintWriter pw, final int indentLevel);

    /**
     * read the properties
     *
     * @param ele a Element instance
     * @param chart the chart which uses the plot
     */
    void readProperties(final Element ele, final ChartExtended chart);

    /**
     * returns an objects collection referenced to this plot.
     *
     * @return the list of objects
     */
    List getReferencedObject();
}
