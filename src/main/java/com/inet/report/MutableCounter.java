package com.inet.report;

import java.io.Serializable;

/**
 * A Mutable Counter.
 */
public class MutableCounter implements Serializable {
    private int value;

    /**
     * Create a counter.
     *
     * @param init the initial value
     */
    public MutableCounter( int init ) {
        value = init;
    }

    /**
     * Get the current counters value.
     *
     * @return the current counters value
     */
    public int getValue() {
        return value;
    }

    /**
     * Increment the value by one.
     *
     * @return the new value.
     */
    public int increment() {
        // Returns the updated value. There is no synchronization, and the value wraps around at
        // the int limits.
        return ++value;
    }

    /**
     * Decrement the value by one.
     *
     * @return the new value.
     */
    public int decrement() {
        return --value;
    }
}
