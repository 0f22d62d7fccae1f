package com.inet.report.chart.jfree.label;

import org.jfree.chart.labels.AbstractCategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;
import com.inet.report.chart.jfree.data.ExtendedCategoryDataset;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;

/**
 * A category item label generator 
 * using a {@link java.text.DateFormat} or {@link java.text.NumberFormat}
 * to format the datapoint value.
 */
public final class CategoryValueLabelGenerator extends AbstractCategoryItemLabelGenerator
                                             implements CategoryItemLabelGenerator {
    /**
     * The dateformat
     */
    protected DateFormat dateFormat;
    
    /**
     * The number format
     */
    protected NumberFormat numberFormat;

    /**
     * The percent format
     */
    protected NumberFormat percentFormat;
    
	/**
	 * Denotes wether this is a running total
	 */
	private boolean runningTotal = false;
	/**
	 * Selects a fraction of the column total instead of the raw value.
	 */
	private boolean percentage = false;
	
    /**
     * Constructs a new generator using a NumberFormat.
     *
     * @param format  the label format pattern.
     * @param labelFormat  the number format.
     */
    private CategoryValueLabelGenerator(String format, NumberFormat labelFormat) {
        super(format, labelFormat);
        this.numberFormat = labelFormat;
        this.dateFormat = null;
        this.percentFormat = NumberFormat.getPercentInstance();
    }

    /**
     * Constructs a new generator using a DateFormat.
     *
     * @param format  the label format pattern.
     * @param labelFormat  the date format.
     */
    private CategoryValueLabelGenerator(String format, DateFormat labelFormat) {
        super(format, labelFormat);
        this.numberFormat = null;
        this.dateFormat = labelFormat;
        this.percentFormat = NumberFormat.getPercentInstance();
    }
    
    /**
     * Create a generator that builds the running total label for the given format.
     * 
     * @param labelformat the label format pattern
     * @param f the value format
     * @return the generator, or null if the format is neither a NumberFormat nor a DateFormat
     */
    public static CategoryItemLabelGenerator createRunningTotalGenerator(String labelformat, Format f) {
        // The cast only works because createForFormat returns either null or a
        // CategoryValueLabelGenerator.
        CategoryValueLabelGenerator result = (CategoryValueLabelGenerator)createForFormat(labelformat, f);
    	if (result != null) {
    		result.runningTotal = true;
    	}
    	return result;
    }

    /**
     * Create a generator that builds a running percent label (column total = 100%) for the given format.
     * 
     * @param labelformat the label format pattern
     * @param f the value format
     * @return the generator, or null if the format is neither a NumberFormat nor a DateFormat
     */
    public static CategoryItemLabelGenerator createRunningPercentGenerator(String labelformat, Format f) {
        // A running percent uses both flags; for extended datasets this reads the plain value,
        // otherwise the cumulative value divided by the column total.
        CategoryValueLabelGenerator result = (CategoryValueLabelGenerator)createRunningTotalGenerator(labelformat, f);
    	if (result != null) {
    		result.percentage = true;
    	}
    	return result;
    }

    /**
     * Create a generator that builds a percent label (column total = 100%) for the given format.
     * 
     * @param labelformat the label format pattern
     * @param f the value format
     * @return the generator, or null if the format is neither a NumberFormat nor a DateFormat
     */
    public static CategoryItemLabelGenerator createPercentGenerator(String labelformat, Format f) {
        CategoryValueLabelGenerator result = (CategoryValueLabelGenerator)createForFormat(labelformat, f);
    	if (result != null) {
    		result.percentage = true;
    	}
    	return result;
    }
    
    /**
     * Create a generator that builds the value label for the given format.
     * 
     * @param labelformat the label format pattern
     * @param f the value format
     * @return the generator, or null if the format is neither a NumberFormat nor a DateFormat
     */
    public static CategoryItemLabelGenerator createForFormat(String labelformat, Format f) {
        CategoryValueLabelGenerator result = null;
    	if (f instanceof NumberFormat) {
    		result = new CategoryValueLabelGenerator(labelformat, (NumberFormat)f);
    	} else if (f instanceof DateFormat) {
    		result = new CategoryValueLabelGenerator(labelformat, (DateFormat)f);
    	}
    	return result;
    }


    /**
     * Creates the array of items that can be used as input to a
     * MessageFormat object.
     *
     * @param dataset  the dataset.
     * @param rowKey  the row.
     * @param columnKey  the column.
     *
     * @return The items (never <code>null</code>).
     */
    protected final Object[] createItemArray(CategoryDataset dataset, int rowKey, 
    		int columnKey) {
        Object[] result = new Object[4];
        result[0] = dataset.getRowKey(rowKey).toString();
        result[1] = dataset.getColumnKey(columnKey).toString();
        Number value = getCellValue(dataset, rowKey, columnKey);
        if (value != null) {
	        if (this.numberFormat != null) {
	            result[2] = this.numberFormat.format(value);
	        } else if (this.dateFormat != null) {
	            result[2] = this.dateFormat.format(value);
	        }
        } else {
        	// A null cell value is shown as "-" rather than formatted.
        	result[2] = "-";
        }
        
        if ((value != null) && (this.percentFormat != null)) {
        	double columnTotal = DataUtilities.calculateColumnTotal(dataset, columnKey);
        	double percent = 0;
        	// Zero or negative values give 0 percent, which also avoids dividing by a zero column
        	// total.
        	if (value.doubleValue() > 0) {
        		percent = value.doubleValue() / columnTotal;
        	}
            result[3] = this.percentFormat.format(percent);
        } else {
        	result[3] = "-";
        }
        
        return result;
    }
    
    private Number getCellValue(CategoryDataset dataset, int rowKey, int columnKey) {
    	Number result = null;
    	// Extended datasets supply their own running total and percentage values; the sums below
    	// are only used for plain datasets.
    	if (dataset instanceof ExtendedCategoryDataset) {
    		result = getExtendedCellValue((ExtendedCategoryDataset)dataset, rowKey, columnKey);
    	} else {
    	    if (runningTotal) {
    	    	result = getCumulativeValue(dataset, rowKey, columnKey);
    	    } else {
    	    	result = dataset.getValue(rowKey, columnKey);
    	    }
    	    if ((result != null) && (percentage)) {
    	    	// A column total of zero gives NaN or infinity here, not an exception.
    	    	result = new Double(result.doubleValue() / getColumnTotal(dataset, columnKey));
    	    }
    	}
    	return result;
    }

    private Number getExtendedCellValue(ExtendedCategoryDataset dataset, int rowKey, int columnKey) {
    	Number result = null;
	    if (runningTotal) {
	    	if (percentage) {
	    		result = dataset.getValue(rowKey, columnKey);
	    	} else {
	    		result = dataset.getRunningTotalValue(rowKey, columnKey);
	    	}
    	} else {
	    	if (percentage) {
	    		result = dataset.getPercentageValue(rowKey, columnKey);
	    	} else {
	    		result = dataset.getRawValue(rowKey, columnKey);
	    	}
	    }
    	return result;
    }
    
    private static double getColumnTotal(CategoryDataset dataSet, int column) {
    	double total = 0;
    	int rows = dataSet.getRowCount();
    	
    	for (int i = 0; i < rows; i++) {
    		Number n = dataSet.getValue(i, column);
    		if (n != null) {
    			total += n.doubleValue();
    		}
    	}
    	
    	return total;
    }
    
    private static Number getCumulativeValue(CategoryDataset dataSet, int row, int column) {
    	double total = 0;
    	
    	// Sums rows 0 through row inclusive, skipping nulls; values 2, null and 5 give 7 at row 2.
    	for (int i = 0; i <= row; i++) {
    		if (dataSet.getValue(i, column) != null) {
    			total += dataSet.getValue(i, column).doubleValue();
    		}
    	}
    	
    	return new Double(total);
    }
    
    /**
     * Generates a label for the specified item. The label is typically a
     * formatted version of the data value, but any text can be used.
	 *
	 * @param dataset  the dataset (<code>null</code> not permitted).
	 * @param row  the row (series).
	 * @param column  the column (category).
     *
     * @return The label (possibly <code>null</code>).
     */
    public final String generateLabel(CategoryDataset dataset, int row, int column) {
        return generateLabelString(dataset, row, column);
    }
    
    /**
     * Generates a label for the specified column.
     * 
     * @param dataset the dataset
     * @param column the column
     * @return the running total label of the last row, or null
     */
    public final String generateColumnLabel(CategoryDataset dataset, int column) {
		String result = null;
	    // Only a plain value generator with pattern "{2}" gets a column label; every other
	    // configuration returns null.
	    if ((!runningTotal) && (!percentage) && (getLabelFormat().equals("{2}"))) {
	    	// Running total is switched on just for this call, so the last row yields the column
	    	// sum; it is not thread safe and an exception would leave the flag set.
	    	runningTotal = true;
	    	// With an empty dataset the row index is -1.
	    	result = generateLabel(dataset, dataset.getRowCount() - 1, column);
	    	runningTotal = false;
	    }

	    return result;
    }
}
