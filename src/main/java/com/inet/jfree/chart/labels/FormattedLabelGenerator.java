package com.inet.jfree.chart.labels;

import java.text.NumberFormat;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * A category item label generator whose value argument {2} is, depending on the instance, the item
 * value, its share of the category total, the running total of the category up to the item (as
 * stacked charts show it), or the share of that running total. {0} is the series key, {1} the
 * category key. A percent number format shows the shares as percentages.
 */
public class FormattedLabelGenerator extends StandardCategoryItemLabelGenerator {

    private final boolean percent;

    private final boolean cumulative;

    private FormattedLabelGenerator(String labelFormat, NumberFormat format, boolean percent, boolean cumulative) {
        super(labelFormat, format);
        this.percent = percent;
        this.cumulative = cumulative;
    }

    /**
     * Returns a generator that shows the item values.
     *
     * @param labelFormat the label pattern
     * @param format the format of the values
     * @return the generator
     */
    public static FormattedLabelGenerator getInstance(String labelFormat, NumberFormat format) {
        return new FormattedLabelGenerator(labelFormat, format, false, false);
    }

    /**
     * Returns a generator that shows the share of each item in the total of its category.
     *
     * @param labelFormat the label pattern
     * @param format the format of the shares
     * @return the generator
     */
    public static FormattedLabelGenerator getPercentInstance(String labelFormat, NumberFormat format) {
        return new FormattedLabelGenerator(labelFormat, format, true, false);
    }

    /**
     * Returns a generator that shows the total of the category from the first series up to the
     * item.
     *
     * @param labelFormat the label pattern
     * @param format the format of the totals
     * @return the generator
     */
    public static FormattedLabelGenerator getCumulativeInstance(String labelFormat, NumberFormat format) {
        return new FormattedLabelGenerator(labelFormat, format, false, true);
    }

    /**
     * Returns a generator that shows the share of the running total up to the item in the total of
     * its category.
     *
     * @param labelFormat the label pattern
     * @param format the format of the shares
     * @return the generator
     */
    public static FormattedLabelGenerator getPercentCumulativeInstance(String labelFormat, NumberFormat format) {
        return new FormattedLabelGenerator(labelFormat, format, true, true);
    }

    @Override
    protected Object[] createItemArray(CategoryDataset dataset, int row, int column) {
        Object[] result = super.createItemArray(dataset, row, column);
        if(!percent && !cumulative) {
            return result;
        }
        Number value = dataset.getValue(row, column);
        if(value == null) {
            return result;
        }
        double shown = value.doubleValue();
        if(cumulative) {
            shown = 0;
            for(int r = 0; r <= row; r++) {
                Number v = dataset.getValue(r, column);
                if(v != null) {
                    shown += v.doubleValue();
                }
            }
        }
        if(percent) {
            double total = 0;
            for(int r = 0; r < dataset.getRowCount(); r++) {
                Number v = dataset.getValue(r, column);
                if(v != null) {
                    total += v.doubleValue();
                }
            }
            shown = total == 0 ? 0 : shown / total;
        }
        result[2] = getNumberFormat().format(shown);
        return result;
    }
}
