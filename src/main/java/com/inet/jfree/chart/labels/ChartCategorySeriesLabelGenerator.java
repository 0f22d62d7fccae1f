package com.inet.jfree.chart.labels;

import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * The legend label generator of category charts. A chart colored by series has one legend item per
 * series (row), labelled with the series key; a chart colored by category has one legend item per
 * category (column), and the index given is a column index, labelled with the category key.
 */
public class ChartCategorySeriesLabelGenerator extends StandardCategorySeriesLabelGenerator {

    private boolean generateBySeries = true;

    /**
     * Sets whether the labels are made from the series keys or from the category keys.
     *
     * @param generateBySeries true for the series keys, false for the category keys
     */
    public void setGenerateBySeries(boolean generateBySeries) {
        this.generateBySeries = generateBySeries;
    }

    @Override
    public String generateLabel(CategoryDataset dataset, int series) {
        if(generateBySeries) {
            return super.generateLabel(dataset, series);
        }
        if(dataset == null) {
            throw new IllegalArgumentException("Null 'dataset' argument.");
        }
        return String.valueOf(dataset.getColumnKey(series));
    }
}
