package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;
import com.inet.report.chart.jfree.data.PercentCategoryDataset;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;

public class CategoryValueLabelGenerator extends AbstractCategoryItemLabelGenerator implements CategoryItemLabelGenerator
{

    /**
     * If <code>true</code> the value to paint is the added previous values and the current value of the series or
     * category.
     */
    private boolean cumulative = false;

    /**
     * If <code>true</code> the percent value from series or category of the current value will painted.
     */
    private boolean percent = false;

    private NumberFormat numberFormat;

    private DateFormat dateFormat;

    private NumberFormat percentFormat;

    /** The label for an empty value. */
    private final String emptyLabel = "-";

    /**
     * Creates an item label generator using the specified number formatter.
     * 
     * @param labelFormat the label format string (<code>null</code> not permitted).
     * @param formatter the number formatter (<code>null</code> not permitted).
     */
    private CategoryValueLabelGenerator( String labelFormat, NumberFormat formatter )
    {
        super( labelFormat, formatter );
        numberFormat = formatter;
        dateFormat = null;
        percentFormat = NumberFormat.getPercentInstance();
    }

    /**
     * Creates an item label generator using the supplied date formatter.
     * 
     * @param labelFormat the label format string (<code>null</code> not permitted).
     * @param formatter the date formatter (<code>null</code> not permitted).
     */
    private CategoryValueLabelGenerator( String labelFormat, DateFormat formatter )
    {
        super( labelFormat, formatter );
        numberFormat = null;
        dateFormat = formatter;
        percentFormat = NumberFormat.getPercentInstance();
    }

    /**
     * Creates a new {@link CategoryValueLabelGenerator} for cumulative values.
     * @see #create(String, Format)
     * @param formatString the label format string
     * @param format the formatter
     * @return a new {@link CategoryValueLabelGenerator} or <code>null</code> if the formatter is neither a
     *         {@link NumberFormat} nor a {@link DateFormat}.
     */
    public static CategoryItemLabelGenerator createCumulative( String formatString, Format format )
    {
        // The cast holds because create only returns this class or null.
        CategoryValueLabelGenerator result = (CategoryValueLabelGenerator)create( formatString, format );

        if( result != null )
        {
            result.cumulative = true;
        }

        return result;
    }

    /**
     * Creates a new {@link CategoryValueLabelGenerator} for cumulative percent values.
     * @see #create(String, Format)
     * @param formatString the label format string
     * @param format the formatter
     * @return a new {@link CategoryValueLabelGenerator}
     */
    public static CategoryItemLabelGenerator createCumulativePercent( String formatString, Format format )
    {
        // Building on createCumulative makes this generator both cumulative and percent.
        CategoryValueLabelGenerator generator = (CategoryValueLabelGenerator)createCumulative( formatString, format );
        if( generator != null )
        {
            generator.percent = true;
        }
        return generator;
    }

    /**
     * Creates a new {@link CategoryValueLabelGenerator} for percent values.
     * @see #create(String, Format)
     * @param formatString the label format string
     * @param format the formatter
     * @return a new {@link CategoryValueLabelGenerator}
     */
    public static CategoryItemLabelGenerator createPercent( String formatString, Format format )
    {
        CategoryValueLabelGenerator generator = (CategoryValueLabelGenerator)create( formatString, format );
        if( generator != null )
        {
            generator.percent = true;
        }
        return generator;
    }

    /**
     * Creates a new {@link CategoryValueLabelGenerator} from the formatString and format. If format is a
     * NumberFormat or a DateFormat a generator using that formatter is created. Other implementations will return
     * <code>null</code>.
     * 
     * @param formatString the label format string
     * @param format the formatter
     * @return a new {@link CategoryValueLabelGenerator} or <code>null</code>
     */
    public static CategoryItemLabelGenerator create( String formatString, Format format )
    {
        CategoryValueLabelGenerator result = null;

        if( format instanceof NumberFormat )
        {
            result = new CategoryValueLabelGenerator( formatString, (NumberFormat)format );
        }
        else if( format instanceof DateFormat )
        {
            result = new CategoryValueLabelGenerator( formatString, (DateFormat)format );
        }
        return result;
    }

    @Override
    protected Object[] createItemArray( CategoryDataset dataset, int series, int category )
    {
        // Slots for the label format: {0} row key, {1} column key, {2} formatted value, {3}
        // percent.
        Object[] result = new Object[4];
        result[0] = dataset.getRowKey( series ).toString();
        result[1] = dataset.getColumnKey( category ).toString();
        Number value = resolveValue( dataset, series, category );

        if( value != null )
        {
            if( numberFormat != null )
            {
                result[2] = numberFormat.format( value );
            }
            else if( dateFormat != null )
            {
                result[2] = dateFormat.format( value );
            }
        }
        else
        {
            result[2] = emptyLabel;
        }

        if( value != null && percentFormat != null )
        {
            double total = DataUtilities.calculateColumnTotal( dataset, category );
            double percent = 0.0;
            // Zero and negative values give 0 percent, which also avoids dividing by a zero total.
            if( value.doubleValue() > 0.0 )
            {
                percent = value.doubleValue() / total;
            }

            result[3] = percentFormat.format( percent );
        }
        else
        {
            result[3] = emptyLabel;
        }
        return result;
    }

    /**
     * @return the value
     */
    private Number resolveValue( CategoryDataset dataset, int series, int category )
    {
        Number result = null;
        // The percent dataset supplies precomputed values, so the cumulative and percent flags
        // only pick which of its getters is used.
        if( dataset instanceof PercentCategoryDataset )
        {
            result = resolveReportValue( (PercentCategoryDataset)dataset, series, category );
        }
        else
        {
            if( cumulative )
            {
                result = cumulativeValue( dataset, series, category );
            }
            else
            {
                result = dataset.getValue( series, category );
            }

            if( result != null && percent )
            {
                // A column summing to zero yields infinity or NaN here.
                result = new Double( result.doubleValue() / sumColumn( dataset, category ) );
            }
        }
        return result;
    }

    /**
     * @return value from the data set
     */
    private Number resolveReportValue( PercentCategoryDataset dataset, int series, int category )
    {
        Number result = null;
        if( cumulative )
        {
            if( percent )
            {
                // When both flags are set, the plain value is taken.
                result = dataset.getValue( series, category );
            }
            else
            {
                result = dataset.getCumulativeValue( series, category );
            }
        }
        else
        {
            if( percent )
            {
                result = dataset.getPercentValue( series, category );
            }
            else
            {
                result = dataset.getAbsoluteValue( series, category );
            }
        }
        return result;
    }

    /**
     * @return the sum of all values in the column. All <code>null</code> values are ignored (no NullPointerException)
     */
    private static double sumColumn( CategoryDataset dataset, int column )
    {
        double total = 0.0d;
        int rowCount = dataset.getRowCount();
        for( int i = 0; i < rowCount; i++ )
        {
            Number value = dataset.getValue( i, column );
            if( value != null )
            {
                total += value.doubleValue();
            }
        }

        return total;
    }

    /**
     * @return the summary of the series all values above and the current one
     */
    private Number cumulativeValue( CategoryDataset dataset, int series, int category )
    {
        double sum = 0.0d;
        // Sums rows 0 through series in this category with nulls skipped, e.g. values 2, null, 5
        // give 7 for series 2.
        for( int index = 0; index <= series; index++ )
        {
            if( dataset.getValue( index, category ) != null )
            {
                sum += dataset.getValue( index, category ).doubleValue();
            }
        }
        return new Double( sum );
    }

    @Override
    public String generateLabel( CategoryDataset dataset, int row, int column )
    {
        return generateLabelString( dataset, row, column );
    }

    @Override
    public String generateColumnLabel( CategoryDataset dataset, int column )
    {
        String label = null;
        // Only a plain value generator using exactly "{2}" gives a column label; all others return
        // null.
        if( !cumulative && !percent && getLabelFormat().equals( "{2}" ) )
        {
            // The flag is switched on for a single call so the last row reports the column total;
            // the shared field means this is not thread safe for concurrent use.
            cumulative = true;
            label = generateLabel( dataset, dataset.getRowCount() - 1, column );
            cumulative = false;
        }

        return label;
    }
}
