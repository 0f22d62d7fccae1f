package com.inet.report;

import java.io.Serializable;

/**
 * Serializable reference count object.
 */
public class ReferenceCount implements Serializable {

    private static final long serialVersionUID = -1286796857628567026L;

    /**
     * No bounds are applied, so decrement can go below zero.
     */
    private int value;

    /**
     * Create reference count with initial value.
     *
     * @param value initial value
     */
    public ReferenceCount( int value ) {
        this.value = value;
    }

    /**
     * Get current value.
     *
     * @return value
     */
    public int getValue() {
        return value;
    }

    /**
     * Increment the reference count value
     *
     * @return current value of value
     */
    public int increment() {
        // Returns the new value: from 1, increment gives 2 and decrement gives 0.
        return ++value;
    }

    /**
     * Decrement the reference count value
     *
     * @return current value of value
     */
    public int decrement() {
        return --value;
    }
}
