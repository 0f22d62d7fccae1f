/*
 * Counts every non-null value, whatever its type, and getResult returns the count as an Integer;
 * reset sets it back to zero so one instance can count group after group.
 */
package com.inet.report.summary;

public class CountSummary extends Summary {

    private int counter;

    public CountSummary() {
        counter = 0;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    void accumulate(Object val, Object context) {
        if (val != null) {
            counter++;
        }
    }

    /**
     *
     * @return an Integer
     */
    @Override
    Object getResult() {
        return Integer.valueOf(counter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        counter = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getEmptyValue() {
        // The empty value is a Long 0, while getResult returns an Integer.
        return Long.valueOf(0L);
    }

}
