/*
 * Supplies the single substitution argument for a category series label: the row key when
 * generateBySeries is set, otherwise the column key at the same index.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

public class SeriesKeyLabelGenerator extends StandardCategorySeriesLabelGenerator
{

    private boolean generateBySeries;

    /**
     * @return the {@link #generateBySeries}.
     */
    public boolean isGenerateBySeries()
    {
        return generateBySeries;
    }

    /**
     * @param generateBySeries the generateBySeries to set
     */
    public void setGenerateBySeries( boolean generateBySeries )
    {
        this.generateBySeries = generateBySeries;
    }

    @Override
    protected Object[] createItemArray( CategoryDataset dataset, int series )
    {
        Object[] result = new Object[1];
        // generateBySeries starts false, so by default the series argument is read as a column
        // index into the dataset.
        if( generateBySeries )
        {
            result[0] = dataset.getRowKey( series ).toString();
        }
        else
        {
            result[0] = dataset.getColumnKey( series ).toString();
        }
        return result;
    }
}
