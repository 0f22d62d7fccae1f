package com.inet.report.chart.jfree.data;

import org.jfree.data.DataUtilities;
import com.inet.jfree.data.category.IntervalOHLCCategoryDataset;
import org.jfree.data.general.AbstractSeriesDataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Used to store multiple blocks of four values (intended for use with a OHLC or
 * Candle) chart.
 * 
 */
public class IntervalCategoryTable extends AbstractSeriesDataset implements IntervalOHLCCategoryDataset
{
    /**
     * Storage for the series in the dataset.
     */
    private Comparable[] seriesKeys;

    /**
     * Storage for the category keys.
     */
    private Comparable[] categoryKeys;

    /**
     * Storage for the start values.
     */
    private Number[][] startValues;

    /**
     * Storage for the end values.
     */
    private Number[][] endValues;

    /**
     * Storage for the open values. Can be null.
     */
    private Number[][] openValues;

    /**
     * Storage for the close values. Can be null.
     */
    private Number[][] closeValues;

    /**
     * Creates a dataset with the specified start, end, open and close values.
     *
     * @param seriesKeys the series keys.
     * @param categoryKeys the category keys.
     * @param startValues the start values.
     * @param endValues the end values.
     * @param openValues the open values (<code>null</code> permitted).
     * @param closeValues the close values (<code>null</code> permitted).
     */
    public IntervalCategoryTable( Comparable[] seriesKeys, Comparable[] categoryKeys,
                                  double[][] startValues, double[][] endValues, double[][] openValues,
                                  double[][] closeValues )
    {
        // Primitive arrays become Number arrays. Open and close stay null when absent, so their
        // getters then return null.
        this( seriesKeys, categoryKeys, DataUtilities.createNumberArray2D( startValues ),
              DataUtilities.createNumberArray2D( endValues ),
              openValues != null ? DataUtilities.createNumberArray2D( openValues ) : (Number[][])null,
              closeValues != null ? DataUtilities.createNumberArray2D( closeValues ) : (Number[][])null );
    }

    /**
     * Creates a dataset with the specified start and end values (the series and
     * category keys are generated automatically).
     *
     * @param startValues the start values.
     * @param endValues the end values.
     */
    public IntervalCategoryTable( Number[][] startValues, Number[][] endValues )
    {
        // Without open and close values, getOpenValue and getCloseValue always return null.
        this( startValues, endValues, (Number[][])null, (Number[][])null );
    }

    /**
     * Creates a dataset with the specified start, end, open and close values
     * (the series and category keys are generated automatically).
     *
     * @param startValues the start values.
     * @param endValues the end values.
     * @param openValues the open values (<code>null</code> permitted).
     * @param closeValues the close values (<code>null</code> permitted).
     */
    public IntervalCategoryTable( Number[][] startValues, Number[][] endValues,
                                  Number[][] openValues, Number[][] closeValues )
    {
        // Null keys make the main constructor generate default series and category keys.
        this( null, null, startValues, endValues, openValues, closeValues );
    }

    /**
     * Constructs a new dataset.
     *
     * @param seriesKeys the series keys (<code>null</code> permitted).
     * @param categoryKeys the category keys (<code>null</code> permitted).
     * @param startValues the start values array (<code>null</code> permitted).
     * @param endValues the end values array (<code>null</code> permitted).
     * @param openValues the open values array (<code>null</code> permitted).
     * @param closeValues the close values array (<code>null</code> permitted).
     */
    public IntervalCategoryTable( Comparable[] seriesKeys, Comparable[] categoryKeys,
                                  Number[][] startValues, Number[][] endValues, Number[][] openValues,
                                  Number[][] closeValues )
    {

        // The arrays are kept by reference, not copied, so later changes by the caller show in the
        // dataset.
        this.startValues = startValues;
        this.endValues = endValues;
        this.openValues = openValues;
        this.closeValues = closeValues;

        // Sizes are checked and keys set only when both start and end arrays exist.
        if( ( startValues != null ) && ( endValues != null ) )
        {

            ResourceBundle localizationResources = ResourceBundle
                            .getBundle( "org.jfree.data.resources.DataPackageResources" );

            // The outer index is the series and the inner index is the category:
            // values[series][category].
            int seriesCount = startValues.length;

            if( seriesCount != endValues.length )
            {
                throw new IllegalArgumentException(
                                                    "StockCategoryDataset: the number of series in the start value "
                                                                    + "dataset does not match the number of series in the end value "
                                                                    + "dataset." );
            }

            // With zero series, both key arrays stay null and the key lists come back empty.
            if( seriesCount > 0 )
            {

                if( seriesKeys != null )
                {
                    if( seriesKeys.length != seriesCount )
                    {
                        throw new IllegalArgumentException(
                                                            "The number of series keys does not match the number of series in "
                                                                            + "the data." );
                    }
                    this.seriesKeys = seriesKeys;
                }
                else
                {
                    // Default series keys are the localized prefix, a space and a 1-based number.
                    String prefix = localizationResources.getString( "series.default-prefix" ) + " ";
                    this.seriesKeys = generateKeys( seriesCount, prefix );
                }

                // The category count comes from the first series; every series row is expected to
                // have this length.
                int categoryCount = startValues[0].length;

                if( categoryCount != endValues[0].length )
                {
                    throw new IllegalArgumentException(
                                                        "StockCategoryDataset: the number of categories in the start "
                                                                        + "value dataset does not match the number of categories in the "
                                                                        + "end value dataset." );
                }

                if( categoryKeys != null )
                {
                    if( categoryKeys.length != categoryCount )
                    {
                        throw new IllegalArgumentException(
                                                            "The number of category keys does not match the number of "
                                                                            + "categories in the data." );
                    }
                    this.categoryKeys = categoryKeys;
                }
                else
                {
                    // Category keys follow the same pattern as series keys, with their own
                    // localized prefix.
                    String prefix = localizationResources.getString( "categories.default-prefix" ) + " ";
                    this.categoryKeys = generateKeys( categoryCount, prefix );
                }
            }
            else
            {
                this.seriesKeys = null;
                this.categoryKeys = null;
            }
        }

    }

    /**
     * Returns the number of series in the dataset.
     *
     * @return The series count.
     */
    public int getSeriesCount()
    {
        // Zero when no start values were given; otherwise the start array length.
        int result = 0;
        if( this.startValues != null )
        {
            result = this.startValues.length;
        }
        return result;
    }

    /**
     * Returns the index of the series with the specified key, or -1 if there is
     * no such series in the dataset.
     *
     * @param key the series key (<code>null</code> permitted).
     * @return The index, or -1.
     */
    public int getSeriesIndex( Comparable key )
    {
        // Returns -1 for an unknown key, and always when no series keys exist, because the empty
        // list contains nothing.
        return getSeriesKeys().indexOf( key );
    }

    /**
     * Returns the key for the specified series.
     *
     * @param series the series index (in the range <code>0</code> to
     *            <code>getSeriesCount()</code> - 1).
     * @return The key for the series.
     * @throws IllegalArgumentException if <code>series</code> is not within the
     *             specified range.
     * @see #getSeriesIndex(Comparable)
     */
    public Comparable getSeriesKey( int series )
    {

        // Out-of-range indices throw instead of returning null.
        if( ( series < getSeriesCount() ) && ( series >= 0 ) )
        {
            return this.seriesKeys[series];
        }
        else
        {
            throw new IllegalArgumentException( "No such series : " + series );
        }

    }

    // SERIES KEYS

    /**
     * Sets the keys of the series in the dataset.
     *
     * @param keys the keys.
     * @throws IllegalArgumentException if <code>keys</code> is <code>null</code>;
     *             or the number of series keys does not match the series in the
     *             dataset.
     */
    public void setSeriesKeys( Comparable[] keys )
    {
        // The new keys must match the current series count. The array is kept by reference and
        // listeners are notified.
        if( keys == null )
        {
            throw new IllegalArgumentException( "Null 'seriesKeys' argument." );
        }
        if( keys.length != getSeriesCount() )
        {
            throw new IllegalArgumentException(
                                                "StockCategoryDataset.setSeriesKeys(): the number of series keys does not "
                                                                + "match the data." );
        }
        this.seriesKeys = keys;
        fireDatasetChanged();
    }

    // CATEGORY KEYS

    /**
     * Returns the number of categories in the dataset.
     *
     * @return The category count.
     * @see #getColumnCount()
     */
    public int getCategoryCount()
    {
        int result = 0;
        // The series count check keeps startValues[0] from being read from an empty outer array.
        if( ( this.startValues != null ) && ( getSeriesCount() > 0 ) )
        {
            result = this.startValues[0].length;
        }
        return result;
    }

    /**
     * Returns the list of series in the dataset.
     * <P>
     * Note: you should not modify this list.
     *
     * @return The list of series in the dataset.
     * @see #getSeriesKey(int)
     */
    public List getSeriesKeys()
    {

        List result;

        // With no keys, a new empty list. Otherwise a read-only view of the current key array;
        // after setSeriesKeys an old view still shows the old keys.
        if( this.seriesKeys == null )
        {
            result = new ArrayList();
        }
        else
        {
            result = Collections.unmodifiableList( Arrays.asList( this.seriesKeys ) );
        }

        return result;

    }

    /**
     * Returns the list of categories for the dataset.
     * <P>
     * Note: you should not modify this list or reference it after the dataset
     * has been changed.
     *
     * @return The list of categories.
     */
    public List getCategoryKeys()
    {
        // Categories are the columns of this dataset, so both methods return the same list.
        return getColumnKeys();
    }

    /**
     * Returns the list of categories for the dataset.
     * <P>
     * Note: you should not modify this list or reference it after the dataset
     * has been changed.
     *
     * @return The list of categories.
     */
    public List getColumnKeys()
    {
        List result;
        if( this.categoryKeys == null )
        {
            result = new ArrayList();
        }
        else
        {
            result = Collections.unmodifiableList( Arrays.asList( this.categoryKeys ) );
        }
        return result;
    }

    /**
     * Sets the keys for the categories in the dataset.
     *
     * @param keys the keys (<code>null</code> not permitted).
     * @throws IllegalArgumentException if the number of category keys does not
     *             match the number of categories in the dataset.
     */
    public void setCategoryKeys( Comparable[] keys )
    {

        if( keys == null )
        {
            throw new IllegalArgumentException( "Null 'categoryKeys' argument." );
        }
        // Reads startValues[0] directly, so start values with at least one series must exist
        // before keys can be set.
        if( keys.length != this.startValues[0].length )
        {
            throw new IllegalArgumentException(
                                                "The number of categories does not match the data." );
        }
        // Every key must be non-null; the first null rejects the whole array and the old keys
        // stay.
        for( int i = 0; i < keys.length; i++ )
        {
            if( keys[i] == null )
            {
                throw new IllegalArgumentException( "StockCategoryDataset.setCategoryKeys(): "
                                + "null category not permitted." );
            }
        }
        this.categoryKeys = keys;
        fireDatasetChanged();

    }

    /**
     * Returns the value for the specified series and category keys.
     *
     * @param s the series key.
     * @param c the category key.
     * @return The value.
     * @throws IllegalArgumentException if the series or the category is not
     *             found.
     */
    public Number getValue( Comparable s, Comparable c )
    {
        // An unknown key gives index -1, which the index getter rejects with
        // IllegalArgumentException.
        return getValue( getSeriesIndex( s ), getColumnIndex( c ) );
    }

    /**
     * Returns the tick value (the upper value) for the specified series and
     * category.
     *
     * @param series the series index (in the range <code>0</code> to
     *            <code>getSeriesCount()</code> - 1).
     * @param category the category index (in the range <code>0</code> to
     *            <code>getCategoryCount()</code> - 1).
     * @return The value.
     * @throws IllegalArgumentException if <code>series</code> is not within the
     *             specified range.
     * @throws IllegalArgumentException if <code>category</code> is not within the
     *             specified range.
     */
    public Number getValue( int series, int category )
    {
        // The plain value of a cell is its end value.
        return getEndValue( series, category );
    }

    /**
     * Returns the start value for the specified series and category.
     *
     * @param series the series.
     * @param category the category.
     * @return The start value.
     * @see #getEndValue(Comparable, Comparable)
     */
    public Number getStartValue( Comparable series, Comparable category )
    {
        return getStartValue( getSeriesIndex( series ), getColumnIndex( category ) );
    }

    /**
     * Returns the start value for an item within a series.
     *
     * @param series the series index.
     * @param category the category index.
     * @return The start value.
     * @see #getEndValue(int, int)
     */
    public Number getStartValue( int series, int category )
    {

        Number result = null;

        // The series index is checked first, so a pair with both indices invalid reports the
        // series error.
        if( ( series >= 0 ) && ( series < getSeriesCount() ) )
        {
            if( ( category >= 0 ) && ( category < getCategoryCount() ) )
            {
                // A null cell is returned as null.
                result = this.startValues[series][category];
            }
            else
            {
                throw new IllegalArgumentException(
                                                    "StockCategoryDataset.getValue(): category index out of range." );
            }
        }
        else
        {
            throw new IllegalArgumentException( "StockCategoryDataset.getValue(): series index out of range." );
        }

        return result;

    }

    /**
     * Returns the end value for the specified series and category.
     *
     * @param series the series.
     * @param category the category.
     * @return The end value.
     * @see #getStartValue(Comparable, Comparable)
     */
    public Number getEndValue( Comparable series, Comparable category )
    {
        return getEndValue( getSeriesIndex( series ), getColumnIndex( category ) );
    }

    /**
     * Returns the end value for the specified series and category.
     *
     * @param series the series index.
     * @param category the category index.
     * @return The end value.
     * @see #getStartValue(int, int)
     */
    public Number getEndValue( int series, int category )
    {
        Number result = null;

        if( ( series >= 0 ) && ( series < getSeriesCount() ) )
        {
            if( ( category >= 0 ) && ( category < getCategoryCount() ) )
            {
                result = this.endValues[series][category];
            }
            else
            {
                throw new IllegalArgumentException(
                                                    "StockCategoryDataset.getValue(): category index out of range." );
            }
        }
        else
        {
            throw new IllegalArgumentException( "StockCategoryDataset.getValue(): series index out of range." );
        }

        return result;
    }

    /**
     * Returns the open value for an item within a series.
     *
     * @param series the series index.
     * @param category the category index.
     * @return The open value.
     * @see #getCloseValue(int, int)
     */
    public Number getOpenValue( int series, int category )
    {
        Number result = null;

        // Without open values, null is returned for any indices, even out-of-range ones, because
        // no bounds are checked.
        if( this.openValues == null )
        {
            result = null;
        }
        else if( ( series >= 0 ) && ( series < getSeriesCount() ) )
        {
            if( ( category >= 0 ) && ( category < getCategoryCount() ) )
            {
                result = this.openValues[series][category];
            }
            else
            {
                throw new IllegalArgumentException(
                                                    "StockCategoryDataset.getValue(): category index out of range." );
            }
        }
        else
        {
            throw new IllegalArgumentException( "StockCategoryDataset.getValue(): series index out of range." );
        }

        return result;
    }

    /**
     * Returns the open value for the specified series and category.
     *
     * @param series the series.
     * @param category the category.
     * @return The open value.
     */
    public Number getOpenValue( Comparable series, Comparable category )
    {
        // Unknown keys give -1 and throw, unless open values are absent, in which case the result
        // is null.
        return getOpenValue( getSeriesIndex( series ), getColumnIndex( category ) );
    }

    /**
     * Returns the close value for an item within a series.
     *
     * @param series the series index.
     * @param category the category index.
     * @return The close value.
     * @see #getOpenValue(int, int)
     */
    public Number getCloseValue( int series, int category )
    {
        Number result = null;
        // Without close values, null is returned for any indices before bounds are checked.
        if( this.closeValues == null )
        {
            result = null;
        }
        else if( ( series >= 0 ) && ( series < getSeriesCount() ) )
        {
            if( ( category >= 0 ) && ( category < getCategoryCount() ) )
            {
                result = this.closeValues[series][category];
            }
            else
            {
                throw new IllegalArgumentException(
                                                    "StockCategoryDataset.getValue(): category index out of range." );
            }
        }
        else
        {
            throw new IllegalArgumentException( "StockCategoryDataset.getValue(): series index out of range." );
        }
        return result;
    }

    /**
     * Returns the close value for the specified series and category.
     *
     * @param series the series.
     * @param category the category.
     * @return The close value.
     */
    public Number getCloseValue( Comparable series, Comparable category )
    {
        // Unknown keys give -1 and throw, unless close values are absent, in which case the result
        // is null.
        return getCloseValue( getSeriesIndex( series ), getColumnIndex( category ) );
    }

    /**
     * Generates a default set of keys for a data series.
     *
     * @param count the number of keys.
     * @param prefix the key prefix.
     * @return An array of strings containing the keys.
     */
    private Comparable[] generateKeys( int count, String prefix )
    {
        Comparable[] result = new Comparable[count];
        for( int i = 0; i < count; i++ )
        {
            // Numbering is 1-based: a count of 3 gives the prefix followed by 1, 2 and 3.
            result[i] = prefix + ( i + 1 );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparable getColumnKey( int column )
    {
        // No range check here; an index outside the key array throws
        // ArrayIndexOutOfBoundsException.
        return categoryKeys[column];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnIndex( Comparable key )
    {
        // Returns -1 for an unknown key or when no category keys exist.
        return getCategoryKeys().indexOf( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowIndex( Comparable key )
    {
        return getSeriesKeys().indexOf( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getRowKeys()
    {
        List result;

        if( this.seriesKeys == null )
        {
            result = new ArrayList();
        }
        else
        {
            result = Collections.unmodifiableList( Arrays.asList( this.seriesKeys ) );
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparable getRowKey( int row )
    {
        // Rows are series, so the same bounds rule as getSeriesKey applies.
        if( ( row < getRowCount() ) && ( row >= 0 ) )
        {
            return this.seriesKeys[row];
        }
        else
        {
            throw new IllegalArgumentException( "The 'row' argument is out of bounds." );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount()
    {
        int result = 0;
        // Same rule as getCategoryCount: zero without start values or series.
        if( ( this.startValues != null ) && ( getSeriesCount() > 0 ) )
        {
            result = this.startValues[0].length;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        int result = 0;
        // Same as getSeriesCount: the number of rows is the length of the start array.
        if( this.startValues != null )
        {
            result = this.startValues.length;
        }
        return result;
    }
}
