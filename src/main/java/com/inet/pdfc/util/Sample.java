package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This is a value that contains informations about the elements from which it has been sampled.
 */
@InternalApi
public class Sample<T> extends Number {

    /**
     * A comparator to sort by the mean value.
     */
    public static final Comparator<Sample<?>> SORT_BY_VALUE = ( o1, o2 ) -> Double.compare( o1.mean, o2.mean );

    /**
     * A comparator to sort by the number of occurrences.
     */
    public static final Comparator<Sample<?>> SORT_BY_OCCURENCES = ( o1, o2 ) -> {
        // Only the same list instance falls back to comparing means. Otherwise the sizes decide,
        // and equal sizes compare as 0.
        if( o1.getOccurrences() == o2.getOccurrences() ) {
            return Double.compare( o1.mean, o2.mean );
        }
        return o1.getOccurrences().size() - o2.getOccurrences().size();
    };


    /**
     * An accessor interface.
     *
     */
    @InternalApi
    @FunctionalInterface
    public static interface ValueFunction<T> {

        /**
         * Get the value for the element
         *
         * @param t the object
         * @return the value;
         */
        public double getValue( T t );


    }


    private double mean;

    private double minValue = Double.MAX_VALUE;

    private double maxValue = -Double.MAX_VALUE;

    private double variance = 0;

    private List<T> occurrences = new ArrayList<>();


    /**
     * Create the sample
     *
     * @param elements the elements to calculate the values from
     * @param assignment the value creation function
     */
    public Sample( List<T> elements, ValueFunction<T> assignment ) {
        // Population statistics: the variance divides by n, so values 1 and 3 give mean 2 and
        // variance 1. An empty list gives NaN mean and variance, with min and max left at their
        // start values.
        double sum = 0;
        for( T t : elements ) {
            sum += assignment.getValue( t );
        }
        mean = sum / elements.size();
        for( T t : elements ) {
            double val = assignment.getValue( t );
            variance += Math.pow( mean - val, 2 );
            if( val < minValue ) {
                minValue = val;
            }
            if( val > maxValue ) {
                maxValue = val;
            }
        }
        variance /= elements.size();
        // The given list itself is kept, not copied.
        occurrences = elements;
    }

    /**
     * Add an occurence
     * 
     * @param occurrence the occurence
     */
    public void addOccurrence( T occurrence ) {
        // Only the list changes; mean, min, max and variance keep their values from construction.
        occurrences.add( occurrence );
    }


    /**
     * Get the source objects for this sample.
     *
     * @return the occurrences, never null;
     */
    public List<T> getOccurrences() {
        return occurrences;
    }

    /**
     * Get the number of occurrences.
     *
     * @return the occurrences.size()
     */
    public int getCount() {
        return occurrences.size();
    }

    /**
     * @return the minValue
     */
    public double getMin() {
        return minValue;
    }

    /**
     * @return the maxValue
     */
    public double getMax() {
        return maxValue;
    }

    /**
     * Get the variance
     *
     * @return the variance
     */
    public double getVariance() {
        return variance;
    }

    /* (non-Javadoc)
     * @see java.lang.Number#intValue()
     */
    @Override
    public int intValue() {
        // Rounds half up instead of truncating, so 2.5 gives 3.
        return (int)Math.round( mean );
    }

    /* (non-Javadoc)
     * @see java.lang.Number#longValue()
     */
    @Override
    public long longValue() {
        return Math.round( mean );
    }

    /* (non-Javadoc)
     * @see java.lang.Number#floatValue()
     */
    @Override
    public float floatValue() {
        return (float)mean;
    }

    /* (non-Javadoc)
     * @see java.lang.Number#doubleValue()
     */
    @Override
    public double doubleValue() {
        return mean;
    }
}
