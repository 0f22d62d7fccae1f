package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@InternalApi
public class FrequencyOfOccurrence<T> extends Number
{

    /**
     * Compare by mean value
     */
    public static final Comparator<FrequencyOfOccurrence<?>> SORT_BY_VALUE = ( o1, o2 ) -> Double.compare( o1.mean, o2.mean );

    /**
     * Compare by number of occurences. If the number of occurences is the same, the mean value is used.
     */
    public static final Comparator<FrequencyOfOccurrence<?>> SORT_BY_OCCURENCES = ( o1, o2 ) -> {
        if( o1.getOccurrences().size() == o2.getOccurrences().size() )
        {
            return Double.compare( o1.mean, o2.mean );
        }
        // Orders ascending by the number of occurrences.
        return o1.getOccurrences().size() - o2.getOccurrences().size();
    };

    private double mean;

    /**
     * The start values let the first sample always replace them. They remain only when there are
     * no samples.
     */
    private double min = Double.MAX_VALUE;

    private double max = -Double.MAX_VALUE;

    /**
     *  Variance of value
     */
    private double variance = 0;

    private List<T> occurrences = new ArrayList<>();

    /**
     * Get the assigned numbers of some object.
     */
    @FunctionalInterface
    @InternalApi
    public interface ValueFunction<T>
    {
        /**
         * Get the assigned value.
         * @param object the object
         * @return assigned value of object.
         */
        double getValue( T object );
    }

    /**
     * Create an occurence
     * @param samples the occurrences
     * @param assignment a function to map from T to a double
     */
    public FrequencyOfOccurrence( List<T> samples, ValueFunction<T> assignment )
    {
        double sum = 0;
        for( T t : samples )
        {
            sum += assignment.getValue( t );
        }
        // An empty list gives 0/0, so the mean is NaN, while min and max keep their start values.
        mean = sum / samples.size();
        for( T t : samples )
        {
            double x = assignment.getValue( t );
            // Population variance, divided by n rather than n-1. For the values 2 and 4, the mean
            // is 3 and the variance is (1+1)/2 = 1.
            variance += Math.pow( mean - x, 2 );
            if( x < min )
            {
                min = x;
            }
            if( x > max )
            {
                max = x;
            }
        }
        variance = variance / samples.size();
        // The given list itself is kept, so later changes to it, or calls to addOccurrence, alter
        // getOccurrences but not mean, min, max or variance.
        this.occurrences = samples;
    }

    /**
     * Add a occurrence
     * @param value the occurrence
     */
    public void addOccurrence( T value )
    {
        // The statistics are not recomputed here. They describe only the samples given to the
        // constructor.
        occurrences.add( value );
    }

    /**
     * Get all occurrences
     * @return the value
     */
    public List<T> getOccurrences()
    {
        return occurrences;
    }

    /**
     * Get the count of occurrences -&gt; getOccurrences().size()
     * @return int
     */
    public int getCount()
    {
        return occurrences.size();
    }

    /**
     * Get minimum value of occurence
     * @return the min
     */
    public double getMin()
    {
        return min;
    }

    /**
     * Get maximum value of occurence
     * @return the max
     */
    public double getMax()
    {
        return max;
    }

    /**
     * Get variance value of occurence
     * @return the variance
     */
    public double getVariance()
    {
        return variance;
    }

    /* (non-Javadoc)
     * @see java.lang.Number#intValue()
     */
    @Override
    public int intValue()
    {
        // Rounds half up, so a mean of 2.5 gives 3. A NaN mean gives 0.
        return (int)Math.round( mean );
    }

    /* (non-Javadoc)
     * @see java.lang.Number#longValue()
     */
    @Override
    public long longValue()
    {
        return Math.round( mean );
    }

    /* (non-Javadoc)
     * @see java.lang.Number#floatValue()
     */
    @Override
    public float floatValue()
    {
        return (float)mean;
    }

    /* (non-Javadoc)
     * @see java.lang.Number#doubleValue()
     */
    @Override
    public double doubleValue()
    {
        return mean;
    }

}
