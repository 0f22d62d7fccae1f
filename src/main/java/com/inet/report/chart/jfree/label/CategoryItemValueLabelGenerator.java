/*
 * Builds item labels for category charts from a pattern whose placeholders pick the row key, the
 * column key, the formatted value or that value's share of the column total. Instances come only
 * from the static factories, which choose the number or date constructor by the formatter's type
 * and then set the cumulative and percentOfColumn flags. For each item, createItemArray asks
 * resolveValue for the number to show and formats it. resolveValue either reads a
 * PercentCategoryDataset's own getters or builds running sums and column fractions.
 * generateColumnLabel reuses the same path with cumulative briefly turned on.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;
import com.inet.report.chart.jfree.data.PercentCategoryDataset;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;

public class CategoryItemValueLabelGenerator extends AbstractCategoryItemLabelGenerator implements CategoryItemLabelGenerator
{
    /**
     * These two flags are set only by the factories and choose which number resolveValue returns;
     * generateColumnLabel flips cumulative for the length of one call.
     */
    private boolean cumulative = false;
    private boolean percentOfColumn = false;
    private final String nullValueText = "-";
    /**
     * Exactly one of numberFormat and dateFormat is non-null, chosen by the constructor;
     * percentFormat is the default-locale percent instance in both constructors.
     */
    private NumberFormat numberFormat;
    private DateFormat dateFormat;
    private NumberFormat percentFormat;
    /**
     * The placeholder numbers index the array built by createItemArray: 0 row key, 1 column key, 2
     * formatted value, 3 percent of column total. No constant uses {1}.
     */
    public static final String PATTERN_LABEL = "{0}";
    public static final String PATTERN_VALUE = "{2}";
    public static final String PATTERN_PERCENT = "{3}";
    public static final String PATTERN_LABEL_VALUE = "{0} {2}";
    public static final String PATTERN_LABEL_PERCENT = "{0} {3}";

    private CategoryItemValueLabelGenerator(String pattern, NumberFormat formatter)
    {
        super(pattern, formatter);
        this.numberFormat = formatter;
        this.dateFormat = null;
        this.percentFormat = NumberFormat.getPercentInstance();
    }

    private CategoryItemValueLabelGenerator(String pattern, DateFormat formatter)
    {
        super(pattern, formatter);
        this.numberFormat = null;
        this.dateFormat = formatter;
        this.percentFormat = NumberFormat.getPercentInstance();
    }

    public static CategoryItemLabelGenerator createCumulative(String pattern, Format formatter)
    {
        CategoryItemValueLabelGenerator gen = (CategoryItemValueLabelGenerator)createGenerator(pattern, formatter);
        if (gen != null)
        {
            gen.cumulative = true;
        }
        return gen;
    }

    /**
     * Sets both flags, so for a plain dataset the running sum is divided by the column sum: with
     * column values 2, 3 and 5, row 1 gives 5 / 10 = 0.5.
     */
    public static CategoryItemLabelGenerator createCumulativePercent(String pattern, Format formatter)
    {
        CategoryItemValueLabelGenerator gen = (CategoryItemValueLabelGenerator)createCumulative(pattern, formatter);
        if (gen != null)
        {
            gen.percentOfColumn = true;
        }
        return gen;
    }

    public static CategoryItemLabelGenerator createPercent(String pattern, Format formatter)
    {
        CategoryItemValueLabelGenerator gen = (CategoryItemValueLabelGenerator)createGenerator(pattern, formatter);
        if (gen != null)
        {
            gen.percentOfColumn = true;
        }
        return gen;
    }

    /**
     * A formatter that is neither a NumberFormat nor a DateFormat, including null, yields null,
     * and each other factory passes that null through unchanged.
     */
    public static CategoryItemLabelGenerator createGenerator(String pattern, Format formatter)
    {
        CategoryItemValueLabelGenerator gen = null;
        if ((formatter instanceof NumberFormat))
        {
            gen = new CategoryItemValueLabelGenerator(pattern, (NumberFormat)formatter);
        }
        else if ((formatter instanceof DateFormat))
        {
            gen = new CategoryItemValueLabelGenerator(pattern, (DateFormat)formatter);
        }
        return gen;
    }

    /**
     * Slot 3 divides the resolved value, which may already be a running sum or a fraction, by
     * DataUtilities' column total; zero or negative values give 0 percent. Example: with column
     * values 2, 3 and 5 and cumulative set, row 1 resolves to 5, so {2} shows 5 and {3} shows 50%.
     * A null value puts "-" in both slots.
     */
    @Override
    protected Object[] createItemArray(CategoryDataset dataset, int series, int item)
    {
        Object[] result = new Object[4];
        result[0] = dataset.getRowKey(series).toString();
        result[1] = dataset.getColumnKey(item).toString();
        Number value = resolveValue(dataset, series, item);

        if (value != null)
        {
            if (this.numberFormat != null)
            {
                result[2] = this.numberFormat.format(value);
            }
            else if (this.dateFormat != null)
            {
                result[2] = this.dateFormat.format(value);
            }
        }
        else
        {
            result[2] = "-";
        }

        if ((value != null) && (this.percentFormat != null))
        {
            double total = DataUtilities.calculateColumnTotal(dataset, item);
            double percent = 0.0D;
            if (value.doubleValue() > 0.0D)
            {
                percent = value.doubleValue() / total;
            }
            result[3] = this.percentFormat.format(percent);
        }
        else
        {
            result[3] = "-";
        }

        return result;
    }

    /**
     * For a plain dataset with percentOfColumn set, a column sum of zero makes the double division
     * return NaN or infinity rather than throw.
     */
    private Number resolveValue(CategoryDataset dataset, int series, int item)
    {
        Number value = null;
        if ((dataset instanceof PercentCategoryDataset))
        {
            value = resolveDatasetValue((PercentCategoryDataset)dataset, series, item);
        }
        else
        {
            if (this.cumulative)
            {
                value = cumulativeValue(dataset, series, item);
            }
            else
            {
                value = dataset.getValue(series, item);
            }
            if ((value != null) && (this.percentOfColumn))
            {
                value = new Double(value.doubleValue() / calculateColumnSum(dataset, item));
            }
        }

        return value;
    }

    /**
     * Chooses one of four getters for the four flag combinations; with both flags set, plain
     * getValue is used.
     */
    private Number resolveDatasetValue(PercentCategoryDataset dataset, int series, int item)
    {
        Number value = null;
        if (this.cumulative)
        {
            if (this.percentOfColumn)
            {
                value = dataset.getValue(series, item);
            }
            else
            {
                value = dataset.getCumulativeValue(series, item);
            }
        }
        else if (this.percentOfColumn)
        {
            value = dataset.getPercentValue(series, item);
        }
        else
        {
            value = dataset.getRawValue(series, item);
        }
        return value;
    }

    /**
     * Null cells are skipped, so a column of nulls sums to 0.
     */
    private static double calculateColumnSum(CategoryDataset dataset, int column)
    {
        double sum = 0.0D;
        int rowCount = dataset.getRowCount();
        for (int r = 0; r < rowCount; r++)
        {
            Number n = dataset.getValue(r, column);
            if (n != null)
            {
                sum += n.doubleValue();
            }
        }
        return sum;
    }

    /**
     * Never returns null: null cells add nothing, so a column that is null from row 0 through
     * series gives 0.0.
     */
    private Number cumulativeValue(CategoryDataset dataset, int series, int item)
    {
        double total = 0.0D;
        for (int i = 0; i <= series; i++)
        {
            if (dataset.getValue(i, item) != null)
            {
                total += dataset.getValue(i, item).doubleValue();
            }
        }
        return new Double(total);
    }

    /**
     * Public route to the base class's generateLabelString, which fills the pattern from
     * createItemArray.
     */
    public String generateLabel(CategoryDataset dataset, int series, int category)
    {
        return generateLabelString(dataset, series, category);
    }

    /**
     * Only a generator with neither flag and a pattern exactly equal to "{2}" gets a column label;
     * "{0} {2}" and every factory-flagged generator return null, which callers must handle.
     */
    @Override
    public String generateColumnLabel(CategoryDataset dataset, int category)
    {
        if ((!this.cumulative) && (!this.percentOfColumn))
        {
            if (getLabelFormat().equals("{2}"))
            {
                // the cumulative value of the last row is the column total
                this.cumulative = true;
                String result = generateLabel(dataset, dataset.getRowCount() - 1, category);
                this.cumulative = false;
                return result;
            }
        }
        return null;
    }
}
