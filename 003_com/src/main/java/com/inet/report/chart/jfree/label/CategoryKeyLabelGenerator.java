/*
 * Series label generator that fills the label pattern with one value: the row key when
 * generateBySeries is set, otherwise the column key at the same index. The flag starts false, so
 * column keys are used until setGenerateBySeries(true) is called.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

public class CategoryKeyLabelGenerator extends StandardCategorySeriesLabelGenerator
{
    private boolean generateBySeries;

    @Override
    public boolean isGenerateBySeries()
    {
        return this.generateBySeries;
    }

    public void setGenerateBySeries(boolean generateBySeries)
    {
        this.generateBySeries = generateBySeries;
    }

    @Override
    protected Object[] createItemArray(CategoryDataset dataset, int index)
    {
        Object[] result = new Object[1];
        // The same index is read as a row or as a column depending on the flag, so it must be in
        // range for whichever axis is chosen.
        if (this.generateBySeries)
        {
            result[0] = dataset.getRowKey(index).toString();
        }
        else
        {
            result[0] = dataset.getColumnKey(index).toString();
        }
        return result;
    }
}
