package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.chart.dataset.BaseDataset;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Interface for every charts
 */
public interface ChartPlot extends Serializable
{
    /**
     * Update any maintained titles with the values from the dataset
     *
     * @param chart Chart which will be refreshed
     */
    public void refreshAutoTitles(Chart2 chart);

    /**
     * Saves all plot settings to the provided XML output stream.
     */
    public void saveProperties(PrintWriter pw, int spaceCount);

    /**
     * Restores the plot and its properties from XML DOM element.
     */
    public void readProperties(Element e, Chart2 chart);

    /**
     * Returns a list of referenced objects.
     */
    public List getReferencedObject();

    /**
     * The dataset used for this plot.
     */
    public BaseDataset getDataset();
}
