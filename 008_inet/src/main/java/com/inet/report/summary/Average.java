/*
 * Keeps a running sum and count of the numeric values added and reports their arithmetic mean; a
 * non-numeric value is skipped.
 */
package com.inet.report.summary;

/**
 * This Summary calculates the average.
 */
public class Average extends Summary {

    private int count = 0;
    private double sum = 0;

    void add( Object value, Object value2 ) {
        if ( value instanceof Number ) {
            double dvalue1 = ( ( Number )value ).doubleValue();
            sum += dvalue1;
            count++;
        }
    }

    Object getValue() {
        // Null until a number arrives; for example, 2 and 5 give 3.5.
        return count == 0 ? null : Double.valueOf( sum / count );
    }

    void clear() {
        count = 0;
        sum = 0;
    }
}
