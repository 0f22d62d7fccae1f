package com.inet.report.chart.dataset;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.SummaryField;
import com.inet.report.chart.plot.ChartStyle;

import java.io.Serializable;
import java.util.List;

/**
 * Each chart must reference a {@code BaseDataset}. The dataset of a chart is responsible for
 * passing all data to the chart.
 * 
 */
@PublicApi
public interface BaseDataset extends Serializable {
    /** name for the base Dataset elements */
    public static final String TOKEN_DATASET = "Dataset";

    /**
     * Returns the label provider of this dataset.
     * 
     * @return the LabelProvider
     */
    public LabelProvider getLabelProvider();

    /**
     * Gets the data-field with the given name. If no field was found, {@code null} is returned.
     * 
     * @param name
     *            The name of the requested data-field.
     * @return The field with the given name.
     * @see com.inet.report.SummaryField
     */
    public SummaryField getDataField(String name);

    /**
     * Gets the list of {@link SummaryField summary fields} of this dataset.
     * 
     * @return the list of summary fields
     */
    public List getDataFields();

    /**
     * Gets the chart that is using this dataset.
     * 
     * @return chart
     */
    public Chart2 getChart();

    /**
     * Check for missing data, fields etc.
     * 
     * @param chartType
     *            the chart type
     * @return the error String, i.e. the concatenation of all error messages of the found problems
     */
    public String verify(ChartStyle chartType);

    /**
     * Gets the objects which are referenced by this dataset.
     * 
     * @return The list which contains the objects which are referenced by this dataset.
     */
    public List getReferencedObject();

    /**
     * Re-calculates all references to Field objects in this dataset.
     */
    public void updateReferences();
}
